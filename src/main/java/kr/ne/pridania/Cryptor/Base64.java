package kr.ne.pridania.Cryptor;

/**
 * Standard Base64 text (with padding, no line breaks) for PBEStringEncryptor.
 */
public class Base64 {
    public static String encode(byte[] data) {
        // Uses java.util.Base64, which needs Android API 26 or later. decode throws
        // IllegalArgumentException on malformed text.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
