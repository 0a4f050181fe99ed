package com.torbedor.iReader.module.idriver.uiLib;

/**
 * Audio card view made by the UI library module (IUiLibBinder).
 */
public interface IAudioCardView {
}
