package app.util;

import com.torbedor.iReader.tools.BASE64;

import java.security.MessageDigest;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA helpers named as the account and web code call them. Encryption and private-key signing
 * are RsaUtil's; signing with a public key encrypts the SHA-1 digest of the data.
 */
public class RsaCrypto {

    /**
     * Base64 of data encrypted with the Base64 X.509 public key; null on failure.
     */
    public static String encrypt(String data, String publicKey) {
        return RsaUtil.encryptWithPublicKey(data, publicKey);
    }

    /**
     * Base64 SHA1withRSA signature of data with the Base64 PKCS#8 private key; null on failure.
     */
    public static String signWithPrivateKey(String data, String privateKey) {
        return RsaUtil.signWithPrivateKey(data, privateKey);
    }

    /**
     * Base64 of the SHA-1 digest of data, encrypted with the Base64 X.509 public key, for a
     * client that holds no private key yet; only the key owner can read it back. Null on failure.
     */
    public static String signWithPublicKey(String data, String publicKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes(RsaUtil.CHARSET_NAME));
            PublicKey key = RsaUtil.loadPublicKey(RsaUtil.KEY_ALGORITHM, publicKey);
            Cipher cipher = Cipher.getInstance(RsaUtil.CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return BASE64.encode(cipher.doFinal(digest));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
