/*
 * AES helpers for strings, byte arrays and files, with keys passed around as Base64 text. Each CBC
 * path decodes the Base64 key, wraps it with toAesKey and passes the same raw key bytes as the IV.
 * Because of this, anything encryptBytes, encryptString or encryptFile produces is reversed by
 * decryptBytesCbc, decryptBase64 or decryptFile given the same key. generateKey and hashToBase64
 * produce Base64 keys in the form the other methods accept.
 */
package app.util;

import com.torbedor.iReader.tools.BASE64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    public static final String ALGORITHM = "AES";

    /**
     * Shared by every CBC path, so ciphertext made by one method decrypts with its counterpart.
     */
    public static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    /**
     * Measured in bits, so generateKey yields 16-byte keys. That is also the only length the CBC
     * paths accept, since the key bytes double as the IV, which AES requires to be 16 bytes.
     */
    public static final int KEY_SIZE = 128;
    /**
     * Chunk size for the file streams; the cipher streams handle block alignment, so any size
     * works.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Counterpart of encryptString: Base64 ciphertext in, text out, decoded with the platform
     * default charset. Unlike the other decrypt methods, it catches every failure, including a
     * wrong key or bad padding, prints it and returns null.
     */
    public static String decryptBase64(String input, String base64Key) throws Exception {

        try {
            byte[] encryptData = BASE64.decode(input);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] iv = BASE64.decode(base64Key);
            SecretKey key = new SecretKeySpec(iv, ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] decryptData = cipher.doFinal(encryptData);

            return new String(decryptData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Uses bare "AES" with no IV, leaving mode and padding to the provider's default. It therefore
     * reads data produced that way, not the output of encryptBytes.
     */
    public static byte[] decryptBytes(byte[] encryptBytes, String base64Key) throws Exception {
        Key key = toAesKey(BASE64.decode(base64Key));
        byte[] iv = key.getEncoded();
        SecretKey secretKey = new SecretKeySpec(iv, ALGORITHM);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        return cipher.doFinal(encryptBytes);
    }

    /**
     * Byte-level inverse of encryptBytes. A wrong key normally surfaces as a padding exception
     * from doFinal, which is thrown to the caller.
     */
    public static byte[] decryptBytesCbc(byte[] encryptBytes, String base64Key) throws Exception {
        Key key = toAesKey(BASE64.decode(base64Key));
        byte[] iv = key.getEncoded();
        SecretKey secretKey = new SecretKeySpec(iv, ALGORITHM);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

        return cipher.doFinal(encryptBytes);
    }

    /**
     * Returns false for a missing or non-regular source, and also, after printing the error, for
     * any failure while decrypting. On failure the destination may already exist and hold partial
     * output.
     */
    public static boolean decryptFile(String base64Key, String srcPath, String distPath) {
        File snFile = new File(srcPath);
        File saveFile = new File(distPath);

        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            if (!snFile.exists() || !snFile.isFile()){
                return false;
            }

            if (!saveFile.getParentFile().exists()) {
                saveFile.getParentFile().mkdirs();
            }

            saveFile.createNewFile();

            is = new FileInputStream(snFile);
            os = new FileOutputStream(saveFile);
            Key key = toAesKey(BASE64.decode(base64Key));
            byte[] iv = key.getEncoded();
            SecretKey secretKey = new SecretKeySpec(iv, ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The stream decrypts on the way to os, so plaintext is written as ciphertext arrives.
            CipherOutputStream cipherOutputStream = new CipherOutputStream(os, cipher);

            byte[] cache = new byte[BUFFER_SIZE];
            int nRead = 0;
            while ((nRead = is.read(cache)) != -1) {
                cipherOutputStream.write(cache, 0, nRead);
                cipherOutputStream.flush();
            }
            // Closing the cipher stream runs doFinal, which checks and strips the padding of the
            // last block and writes the last plaintext bytes. Without it the output would be
            // truncated.
            cipherOutputStream.close();
            os.close();
            is.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * UTF-8 bytes in, Base64 ciphertext out; decryptBase64 with the same key reverses it.
     */
    public static String encryptString(String plainText, String base64Key) throws Exception{
        byte[] plainBytes = plainText.getBytes("UTF-8");

        byte[] cipherBytes = encryptBytes(plainBytes, base64Key);

        return BASE64.encode(cipherBytes);
    }

    /**
     * PKCS padding always adds 1 to 16 bytes, so the output length is the input length raised to
     * the next multiple of 16: 20 bytes become 32, and 32 become 48.
     */
    public static byte[] encryptBytes(byte[] plainBytes, String base64Key) throws Exception {
        Key key = toAesKey(BASE64.decode(base64Key));
        byte[] iv = key.getEncoded();
        SecretKey secretKey = new SecretKeySpec(iv, ALGORITHM);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);

        return cipher.doFinal(plainBytes);
    }

    /**
     * Returns false only when the source is missing or not a regular file. Unlike decryptFile, it
     * throws any later failure to the caller.
     */
    public static boolean encryptFile(String base64Key, String srcPath, String saveEncryPath) throws Exception {
        File snFile = new File(srcPath);
        File saveFile = new File(saveEncryPath);
        if (!snFile.exists() || !snFile.isFile()){
            return false;
        }

        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }

        saveFile.createNewFile();

        InputStream is = new FileInputStream(snFile);
        OutputStream os = null;
        try {
            os = new FileOutputStream(saveFile);
            Key key = toAesKey(BASE64.decode(base64Key));
            byte[] iv = key.getEncoded();
            SecretKey secretKey = new SecretKeySpec(iv, ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // The stream encrypts the source as it is read. read returns -1 only after the final
            // padded block has been delivered.
            CipherInputStream cipherInputStream = new CipherInputStream(is, cipher);

            byte[] cache = new byte[BUFFER_SIZE];
            int nRead = 0;
            while ((nRead = cipherInputStream.read(cache)) != -1) {
                os.write(cache, 0, nRead);
                os.flush();
            }
            os.close();
            cipherInputStream.close();
            is.close();

            return true;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } finally {
                is.close();
            }
        }
    }

    /**
     * Returns a fresh random 128-bit key as Base64: 16 bytes, 24 characters with padding.
     */
    public static String generateKey() {
        KeyGenerator keyGen = null;
        try {
            keyGen = KeyGenerator.getInstance(ALGORITHM);
            keyGen.init(KEY_SIZE);
            SecretKey key = keyGen.generateKey();
            return BASE64.encode(key.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return hashToBase64("dddddddd");
        }
    }

    /**
     * Asks HashUtil.deriveKey for length 16 from the word's default-charset bytes and returns the
     * result as Base64; returns null when derivation throws.
     */
    public static String hashToBase64(String keyWord) {
        try {
            byte[] digest = HashUtil.deriveKey(keyWord.getBytes(), 16);
            return BASE64.encode(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nothing checks the length here; a key that is not 16, 24 or 32 bytes fails later, at
     * Cipher.init.
     */
    public static Key toAesKey(byte[] key) throws Exception{
        return new SecretKeySpec(key, ALGORITHM);
    }
}
