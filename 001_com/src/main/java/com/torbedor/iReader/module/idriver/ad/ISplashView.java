package com.torbedor.iReader.module.idriver.ad;

/**
 * Splash ad view made by the ad module.
 */
public interface ISplashView {
}
