package com.torbedor.iReader.JNI.controler;

/**
 * One page of the book view, as the engine names it to the draw callback when it places an ad
 * on the page.
 */
public class PageView {
}
