/*
 * Produces a text value for a string by preparing an RSA KeyFactory and a SHA1WithRSA Signature,
 * handing them with the value's UTF-8 bytes and the argument 3 to the native JNISecurity.hash2,
 * and passing its bytes to BASE64.encode.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.util.JNISecurity;
import com.torbedor.iReader.tools.BASE64;

import java.security.KeyFactory;
import java.security.Signature;

public class Security {
	
	public static final String ALGORITHM = "RSA";
	public static final String SIGN_ALGORITHMS = "SHA1WithRSA";	
	public static String hash(String value){
		KeyFactory kf;
		try {
			kf = KeyFactory.getInstance(ALGORITHM);
			Signature sig = Signature.getInstance(SIGN_ALGORITHMS);
			final byte[] data = value.getBytes("utf-8");
			byte[] ret = JNISecurity.hash2(3, sig, kf, data);
			return BASE64.encode(ret);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;

	}
	
	
	
}
