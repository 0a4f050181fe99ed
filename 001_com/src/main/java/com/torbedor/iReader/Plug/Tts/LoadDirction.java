package com.torbedor.iReader.Plug.Tts;

/**
 * Direction of a text load. The ordinal is the engine's direction code (core.TTS_DIRECTION_*):
 * pre reads back from the segment before a position, next from the one after it, next_here from
 * the one holding it.
 */
public enum LoadDirction {
    pre,
    next,
    next_here
}
