package com.torbedor.iReader.View.box.listener;

import android.view.View;

import com.torbedor.iReader.View.box.Aliquot;

/**
 * Told when an item of a Line_Aliquots row is tapped; view is the item's frame.
 */
public interface ListenerAliquot {

    void onAliquot(View view, Aliquot aliquot);
}
