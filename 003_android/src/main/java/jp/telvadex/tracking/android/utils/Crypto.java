/*
 * Turns strings into MD5 or SHA digests written as lowercase hex, or into AES ciphertext made with
 * the class's fixed key. Each public method returns null for null or empty input before it reaches
 * the private encrypt overloads. Those overloads pass the enum constant's name to MessageDigest or
 * Cipher as the algorithm name, and rethrow any provider failure as an unchecked RuntimeException.
 */
package jp.telvadex.tracking.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ユーティリティー
 */
public final class Crypto {
    /**
     * コンストラクタ
     */
    private Crypto() {
    }

    /**
     * 暗号化アルゴリズムはMD5.
     * @param text 暗号化する文字列
     * @return 暗号化された文字
     */
    public static String encryptMd5(String text) {
        // Because of this guard, a caller that passes a missing value gets null back instead of
        // the digest of zero bytes.
        if (text == null || text.length() == 0)
            return null;

        return encrypt(Algorithm.MD5, text);
    }

    /**
     * 暗号化アルゴリズムはSHA.
     * @param text 暗号化する文字列
     * @return 暗号化された文字
     */
    public static String encryptSha(String text) {
        if (text == null || text.length() == 0)
            return null;

        return encrypt(Algorithm.SHA, text);
    }

    /**
     * Returns the raw cipher bytes, and the text's bytes come from the platform default charset,
     * as on the digest path.
     */
    public static byte[] encryptAes(String text) {
        if (text == null || text.length() == 0)
            return null;

        return encrypt(Algorithm.AES, AES_KEY, text);
    }
    public static String encryptAesWithBase64(String text) {
        if (text == null || text.length() == 0)
            return null;

        // Makes the same cipher call as encryptAes, then hands the bytes to Base64.encode so the
        // result can be carried as a string.
        byte[] byt = encrypt(Algorithm.AES, AES_KEY, text); 
        return Base64.encode(byt);
    }
    /**
     * 暗号化
     * @param algo アルゴリズムの種類
     * @param text 暗号化する文字列
     * @return 暗号化された文字
     */
    private static String encrypt(Algorithm algo, String text) {
        byte[] value = text.getBytes();
        MessageDigest sha = null;
        try {
            // The enum name is used directly as the algorithm name, so the constants must keep
            // names that a provider recognises.
            sha = MessageDigest.getInstance(algo.name());
            sha.update(value);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return hashByte2String(sha.digest());
    }

    /**
     * 暗号化
     * @param algo アルゴリズムの種類
     * @param text 暗号化する文字列
     * @return 暗号化された文字
     */
    private static byte[] encrypt(Algorithm algo, String key, String text) {
        try {
            SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), algo.name());
            Cipher cipher = Cipher.getInstance(algo.name());
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
            return cipher.doFinal(text.getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * ハッシュのバイト列を16進文字列に変換する
     * @param hash ハッシュのバイト列
     * @return 16進文字列
     */
    private static String hashByte2String(byte[] hash) {
        final char dle = 0x10;
        final char ff = 0x00ff;
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff reads each byte as 0 to 255, and values under 16 get a leading
            // zero so every byte gives two hex digits. For example, byte -1 becomes "ff" and byte
            // 5 becomes "05", which gives 32 characters for a 16-byte MD5 digest.
            if ((ff & hash[i]) < dle) {
                hexString.append("0" + Integer.toHexString(ff & hash[i]));
            } else {
                hexString.append(Integer.toHexString(ff & hash[i]));
            }
        }
        return hexString.toString();
    }

    /**
     * アルゴリズムの種類
     */
    public enum Algorithm {
        /** MD5 */
        MD5,
        /** SHA */
        SHA,
        /** AES */
        AES
    }
    
    /** AES暗号化キー */
    private static final String AES_KEY = "AES_KEY_PLACEHOLDER_0000";
}
