package com.torbedor.iReader.read.Tts.bean;

/**
 * Base of the rows of the player page's list. The holder type is the key PlayerRecyclerAdapter
 * maps to a view type.
 */
public abstract class HolderBean {

    public abstract String getHolderType();
}
