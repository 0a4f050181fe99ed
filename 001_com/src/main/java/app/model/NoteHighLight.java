package app.model;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

/**
 * 笔记
 */

public class NoteHighLight extends BookHighLight {

}
