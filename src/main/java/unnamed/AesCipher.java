/*
 * Derives an AES key and IV from passphrases and decrypts CBC/PKCS5-padded ciphertext, given as
 * raw bytes or Base64, into a UTF-8 string. The constructor picks the key digest: SHA-256 gives a
 * 32-byte key when keyLength is 256, and MD5 gives a 16-byte key for any other value. The IV is
 * the 16-byte MD5 of ivPassphrase, or all zeros when that passphrase is null. One Cipher is
 * created at construction and re-initialised on every decrypt call. Every checked failure comes
 * back as a RuntimeException that carries only the original message.
 */
package unnamed;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Key key;
    private IvParameterSpec iv;
    /**
     * Shared by all decrypt calls on this object, and Cipher instances are not thread-safe, so one
     * AesCipher should not decrypt on two threads at once.
     */
    private Cipher cipher;

    private static final IvParameterSpec zeroIv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0});

    public AesCipher(String passphrase, int keyLength, String ivPassphrase) {
        // Any other keyLength, such as 128 or 192, falls through to the 16-byte MD5 key, which
        // gives AES-128.
        if (keyLength == 256) {
            key = new SecretKeySpec(digest("SHA-256", passphrase), "AES");
        } else {
            key = new SecretKeySpec(digest("MD5", passphrase), "AES");
        }

        if (ivPassphrase != null) {
            iv = new IvParameterSpec(digest("MD5", ivPassphrase));
        } else {
            iv = zeroIv;
        }
        initCipher();
    }

    private static byte[] digest(String algorithm, String s) {
        try {
            return digestBytes(algorithm, s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] digestBytes(String algorithm, byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(input);
            return digest.digest();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private void initCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String decryptBase64(String base64Input) {
        try {
            byte[] bytesInput = Base64.decode(base64Input, Base64.DEFAULT);
            return decrypt(bytesInput);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String decrypt(byte[] encrypted) {
        try {
            // Initialising before each doFinal resets the cipher to the stored key and IV, so each
            // call decrypts independently of earlier ones.
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] output = cipher.doFinal(encrypted);
            return new String(output, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
