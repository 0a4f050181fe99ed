/*
 * RSA helpers that work on base64 strings. Private keys are PKCS#8 and public keys X.509, both
 * base64-encoded. Encryption and decryption use RSA/ECB/PKCS1Padding, signatures use SHA1withRSA,
 * and all text is converted as UTF-8. Every public method except loadPublicKey catches any
 * exception, prints it, and returns null, or false for verifySignature.
 */
package app.util;

import com.torbedor.iReader.tools.BASE64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {
	public static final String SIGN_ALGORITHM = "SHA1WithRSA";
	public static final String KEY_ALGORITHM = "RSA";
	public static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	public static final String CHARSET_NAME = "UTF-8";

	/**
	 * 解密数据
	 * @param encryptedData 加密后的数据
	 * @param privateKey RSA私钥
	 * @return decoded data
	 */
	public static String decryptWithPrivateKey(String encryptedData, String privateKey) {
		try {
			// The ciphertext is base64 text here. doFinal handles one RSA block, so data longer
			// than the key's modulus in bytes fails and returns null.
			byte[] data = BASE64.decode(encryptedData);

			//base64编码的私钥
			byte[] decoded = BASE64.decode(privateKey);
			PrivateKey priKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(decoded));
			//RSA解密
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, priKey);
			return new String(cipher.doFinal(data), CHARSET_NAME);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解密数据
	 * @param encryptedData 加密后的数据
	 * @param publicKey RSA公钥
	 * @return 解密后的数据
	 */
	public static String decryptWithPublicKey(byte[] encryptedData, String publicKey) {
		// Unlike decryptWithPrivateKey, this takes raw ciphertext bytes, not base64.
		try {
			PublicKey publicKeyObj = loadPublicKey(KEY_ALGORITHM, publicKey);

			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, publicKeyObj);
			return new String(cipher.doFinal(encryptedData), CHARSET_NAME);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 校验签名
	 * @param data 原始数据
	 * @param signatureBase64 base64编码的签名
	 * @param publicKey RSA公钥
	 * @return true -- 签名正确；false -- 签名错误
	 */
	public static boolean verifySignature(String data, String signatureBase64, String publicKey) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

			//base64编码的公钥
			byte[] decoded =  BASE64.decode(publicKey);
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(decoded));

			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initVerify(pubKey);
			signature.update(data.getBytes(CHARSET_NAME));
			// The signature is base64-decoded before checking. Malformed base64 or key text ends
			// in the catch and returns false.
			return signature.verify(BASE64.decode(signatureBase64));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 加密数据
	 * @param data 待加密的数据
	 * @param publicKey RSA公钥
	 * @return 加密后的数据
	 */
	public static String encryptWithPublicKey(String data, String publicKey) {
		// With PKCS#1 padding, the UTF-8 plaintext must fit in the key size minus 11 bytes. For a
		// 2048-bit key that is 256 − 11 = 245 bytes; longer input throws and returns null.
		try {
			PublicKey publicKeyObj = loadPublicKey(KEY_ALGORITHM, publicKey);

			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, publicKeyObj);
			return new String(BASE64.encode(cipher.doFinal(data.getBytes(CHARSET_NAME))));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Exceptions propagate to the caller here; both callers wrap this in their own try.
	 */
	public static PublicKey loadPublicKey(String algorithm, String publicKeyStr) throws Exception {
		byte[] buffer = BASE64.decode(publicKeyStr);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		return keyFactory.generatePublic(keySpec);
	}

	/**
	 * 用私钥对数据签名
	 * @param data 原始数据
	 * @param privateKey RSA私钥
	 * @return 签名后数据
	 */
	public static String signWithPrivateKey(String data, String privateKey) {
		try {
			byte[] prikey =  BASE64.decode(privateKey);

			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			PrivateKey signKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(prikey));

			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(signKey);
			signature.update(data.getBytes(CHARSET_NAME));
			// The raw signature bytes are returned base64-encoded, the same form verifySignature
			// expects.
			return BASE64.encode(signature.sign());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
