package com.torbedor.iReader.View.box.listener;

/**
 * Follows the value of a Line_Aliquots_Seek row. onAdjustSeek is called on every step,
 * onAliquot_Seek once the steps have settled.
 */
public interface ListenerAliquot_Seek {

    void onAdjustSeek(int maxValue, int minValue, int currentValue);

    void onAliquot_Seek(int maxValue, int minValue, int currentValue);
}
