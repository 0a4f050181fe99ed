package app.util;

import com.torbedor.iReader.tools.BASE64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES decryption of Base64 text, the older counterpart of AesCrypto.decryptBase64.
 */
public class DesUtil {
    public static final String ALGORITHM = "DES";
    public static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

    /**
     * Decrypts the Base64 input with the key's first 8 UTF-8 bytes, which also serve as the IV.
     * Returns the UTF-8 text, or null when the key or input is unusable.
     */
    public static String decrypt(String input, String key) {
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(keySpec.getKey(), 0, 8));
            return new String(cipher.doFinal(BASE64.decode(input)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
