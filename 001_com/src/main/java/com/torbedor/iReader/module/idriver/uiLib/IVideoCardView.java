package com.torbedor.iReader.module.idriver.uiLib;

/**
 * Video card view made by the UI library module (IUiLibBinder).
 */
public interface IVideoCardView {
}
