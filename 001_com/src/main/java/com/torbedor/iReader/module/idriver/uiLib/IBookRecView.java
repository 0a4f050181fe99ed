package com.torbedor.iReader.module.idriver.uiLib;

/**
 * Book recommendation view made by the UI library module (IUiLibBinder).
 */
public interface IBookRecView {
}
