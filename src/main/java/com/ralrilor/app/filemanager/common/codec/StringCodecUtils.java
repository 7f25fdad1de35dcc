package com.ralrilor.app.filemanager.common.codec;

import java.nio.charset.StandardCharsets;

import java.nio.charset.Charset;

/**
 * 
 * <p>
 * Conversions between strings and byte arrays.
 */
public class StringCodecUtils {

    /**
     * <p>
     * Converts a <code>byte[]</code> to a String using the default charset of this codec.
     * </p>
     * 
     * @param bytes
     *            the byte array to read from, may be null
     * @return a new String, <code>null</code> if null byte array input
     */
    public static String toString(final byte[] bytes) {
        // Null input gives null.
        return toStringWithCharset(bytes, StandardCharsets.UTF_8);
    }

    /**
     * <p>
     * Converts a <code>byte[]</code> to a String using the specified character encoding.
     * </p>
     * 
     * @param bytes
     *            the byte array to read from
     * @param charset
     *            the encoding to use
     * @return a new String
     */
    private static String toStringWithCharset(final byte[] bytes, final Charset charset) {
        return bytes == null ? null : new String(bytes, charset);
    }


    /**
     * <p>
     * Compares two CharSequences.
     * </p>
     *
     * <p>
     * This library provides the same functionality as
     * {@link String#equals(Object)}.
     * </p>
     *
     * <pre>
     * StringCodecUtils.equals(null, null)   = true
     * StringCodecUtils.equals(null, "abc")  = false
     * StringCodecUtils.equals("abc", null)  = false
     * StringCodecUtils.equals("abc", "abc") = true
     * StringCodecUtils.equals("abc", "ABC") = false
     * </pre>
     * 
     * <p>
     * Case applied.
     * </p>
     *
     * @param cs1
     *            the first CharSequence, may be null
     * @param cs2
     *            the second CharSequence, may be null
     * @return {@code true} if the CharSequences are equal (case-sensitive), or both {@code null}
     * @see Object#equals(Object)
     */
    public static boolean equals(final CharSequence cs1, final CharSequence cs2) {
        boolean result = false;
        // Also covers both being null.
        if (cs1 == cs2) {
            result = true;
        } else if (cs1 == null || cs2 == null) {
            result = false;
        } else if (cs1 instanceof String && cs2 instanceof String) {
            result = cs1.equals(cs2);
        } else {
            result = CharSequenceUtils.regionMatches(cs1, false, 0, cs2, 0, Math.max(cs1.length(), cs2.length()));
        }
        return result;
    }

    /**
     * <p>
     * Encodes the given string content using the default charset of this codec.
     * </p>
     * 
     * @param string
     *            the string to encode
     * @return the encoded string
     */
    public static byte[] getBytes(final String string) {
        // Null input gives null.
        return getBytesWithCharset(string, StandardCharsets.UTF_8);
    }

    /**
     * <p>
     * Encodes the given string content using the given charset.
     * </p>
     * 
     * @param string
     *            the string to encode
     * @param charset
     *            the charset to use
     * @return the encoded string
     */
    private static byte[] getBytesWithCharset(final String string, final Charset charset) {
        return string == null ? null : string.getBytes(charset);
    }

}
