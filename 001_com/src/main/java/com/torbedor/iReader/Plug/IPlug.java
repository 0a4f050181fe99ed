package com.torbedor.iReader.Plug;

/**
 * Main class of a plugin that works through the host platform (the tts plugin); the host hands it
 * the platform before anything else.
 */
public interface IPlug {
    void setPlatform(IPlatform platform);
}
