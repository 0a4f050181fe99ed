package com.torbedor.iReader.JNI.engine;

/**
 * The error the engine reports for its last operation: a code (0 for none) and a message.
 */
public class ZLError {

	public int code;
	public String msg;

	@Override
	public String toString() {
		return "ZLError{code=" + code + ", msg=" + msg + "}";
	}
}
