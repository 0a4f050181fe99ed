package net.jalvovia;

/**
 * The same events as HttpEventListener, without the request that sent them.
 */
public interface HttpEventListener2 {

    void onHttpEvent(int event, Object data);
}
