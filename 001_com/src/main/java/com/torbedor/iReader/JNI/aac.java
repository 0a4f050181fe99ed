package com.torbedor.iReader.JNI;

import com.torbedor.iReader.JNI.engine.ZLError;

public class aac {

	public static final int PARSER_ERROR_INVALID_TOKEN = 405;
	public static final int PARSER_ERROR_TOKEN_EXPIRE = 407;
	public static final int PARSER_ERROR_INVALID_SERVER_TIME = 406;
	public static final int PARSER_ERROR_INFO_CHECK_FAIL = 417;
	public static final int PARSER_ERROR_TOKEN_OPEN_FAIL = 416;
	public static final int PARSER_ERROR_INVALID_AAC = 418;

	/**
	 * Each instance holds one native handle from create(), and every instance method passes it to
	 * the static natives. The static block below loads the library before any instance can exist.
	 */
	public long mPtr = aac.create();

	// The native decoder library (tingReader) is not part of the project: its decoding methods
	// stay native and fail when called; the decoder's clock below is kept in Java.

	@Override
	protected void finalize() throws Throwable {
		finalized();
	}

	public void finalized() throws Throwable {
		aac.delete(mPtr);
		super.finalize();
	}

	public static native long create();

	public static native int init(long ptr, String path, String ankey);

	public static native void release(long ptr);

	public static native int readData(long ptr, byte[] key, int offset, int len);

	public static native int getErrType(long ptr);

	public static native int getAacInfo(String path, byte[] key, int simType);

	public static native int initStream(long ptr, byte[] info, int simType, byte[] key, int len);

	/** Sets the decoder's clock from the phone's time in seconds, when no server time can be had. */
	public static synchronized boolean setPhoneCurtTime(long seconds) {
		sTime = seconds * 1000L;
		return seconds > 0;
	}

	/** Decoder clock in ms, checked against the expiry of audio tokens; 0 until it is set. */
	public static long sTime;

	public static native void delete(long ptr);

	/**
	 * Locks on the class, so two callers never run setMemTime at the same time.
	 */
	public static synchronized void setMemTimeUtil(String time) {
		setMemTime(time);
	};

	public static synchronized void setMemTime(String time) {
		try {
			long value = Long.parseLong(time.trim());
			sTime = value < 100000000000L ? value * 1000L : value;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getErrType() {
		return aac.getErrType(mPtr);
	}

	private native void getOperateError(long ptr, ZLError obj);

	public ZLError getOpenError() {
		// A new ZLError goes to the native call and is returned, so each call gives its caller its
		// own object.
		ZLError obj = new ZLError();
		getOperateError(mPtr, obj);
		return obj;
	}

	public int initStream(byte[] info, int simType, byte[] key, int len) {
		return aac.initStream(mPtr, info, simType, key, len);
	}

	public int readStream(byte[] key, int inReadOffset, byte[] data, int dataReadOffset, int outLength) {
		return aac.readStream(mPtr, key, inReadOffset, data, dataReadOffset, outLength);
	}

	public static native int getHeaderLength(byte[] key, int offset);

	public static native int readStream(long mPtr2, byte[] key, int inReadOffset, byte[] data, int dataReadOffset,
			int outLength);

}
