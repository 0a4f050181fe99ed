package com.torbedor.iReader.JNI;
public interface JNIHandler { android.os.Handler getHandler(); }
