/*
 * Base RecyclerView adapter for the TTS screens that adds one hook, setData, for handing over an
 * item list of element type T.
 */
package com.torbedor.iReader.read.Tts.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class AbsAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract void setData(List<T> data);
}
