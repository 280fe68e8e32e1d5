package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashes for the login protocol: hash = SHA-256 of the UTF-8 text as lowercase hex (the server hashes the same way).
 */
public final class StringHasher {

    /** null for null. */
    public static String hash(String text) {
        if (text == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return encodeBytes(md.digest(text.getBytes(StandardCharsets.UTF_8)), true);
        } catch (Exception e) {
            // A missing SHA-256 also gives null, the same as a null text.
            return null;
        }
    }

    /** The bytes as hex, in lower case when lowerCase is set, else in upper case. */
    public static String encodeBytes(byte[] bytes, boolean lowerCase) {
        final char[] digits = (lowerCase ? "0123456789abcdef" : "0123456789ABCDEF").toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xF drops the sign extension of a negative byte: 0xA5 (-91) gives "a5". A
            // SHA-256 hash is 64 characters.
            sb.append(digits[(b >> 4) & 0xF]).append(digits[b & 0xF]);
        }
        return sb.toString();
    }
}
