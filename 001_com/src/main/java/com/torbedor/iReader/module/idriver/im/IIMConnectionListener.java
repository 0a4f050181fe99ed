/*
 * Callbacks for IM connection changes; a disconnect carries an integer code.
 */
package com.torbedor.iReader.module.idriver.im;

public interface IIMConnectionListener {

    public void onConnected();

    public void onDisconnected(int code);

}
