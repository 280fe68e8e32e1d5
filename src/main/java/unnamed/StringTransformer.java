package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The reversible encoding of values kept in the prefs (seeds 11, 17, 19): the UTF-8 bytes are XORed with a
 * key stream made from the seed and written as Base64. decode(encode(s, seed), seed) == s.
 */
public final class StringTransformer {

    /** The stored value read back: the same as decode. */
    public static String transform(String value, int seed) {
        return decode(value, seed);
    }

    /** null for null. */
    public static String encode(String value, int seed) {
        if (value == null) return null;
        byte[] bytes = mask(value.getBytes(StandardCharsets.UTF_8), seed);
        // NO_WRAP keeps the stored value on one line; decode must use the same flag.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** null for null or for a value that encode did not make. */
    public static String decode(String value, int seed) {
        if (value == null) return null;
        try {
            byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
            return new String(mask(bytes, seed), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that is not Base64 gives null.
            return null;
        }
    }

    /**
     * Works in place: the array passed in is changed and then returned.
     */
    static byte[] mask(byte[] bytes, int seed) {
        // The key stream depends only on seed and index, so XORing twice restores the bytes. Int
        // overflow is part of the stream, and any change here makes stored values unreadable.
        int k = seed * 0x9E3779B1;
        for (int i = 0; i < bytes.length; i++) {
            k = k * 1103515245 + 12345;
            bytes[i] ^= (byte) (k >>> 16);
        }
        return bytes;
    }
}
