package com.torbedor.iReader.Plug;

/**
 * Follows the life cycle of an ActivityBase or BaseFragment, which passes itself as owner.
 */
public interface ILifeCycle {

    void onCreate(Object owner);

    void onStart(Object owner);

    void onResume(Object owner);

    void onPause(Object owner);

    void onStop(Object owner);

    void onDestory(Object owner);
}
