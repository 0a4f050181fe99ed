// Stand-in for the security part of the native engine library, which is not part of the project
// and can't be had. The native side signs request parameters with a private key it holds; that
// key is not available, so no signature can be made and every call fails.
package com.torbedor.iReader.JNI.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;

public class JNISecurity {

	/**
	 * Would sign data with the engine's private key (of the given key kind) using sig, building
	 * the key with kf. Always throws: the key lives only in the missing library.
	 */
	public static byte[] hash2(int keyKind, Signature sig, KeyFactory kf, byte[] data) throws GeneralSecurityException {
		throw new GeneralSecurityException("the signing key of the native library is not available");
	}
}
