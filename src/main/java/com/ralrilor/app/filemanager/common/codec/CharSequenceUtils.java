package com.ralrilor.app.filemanager.common.codec;

/**
 * 
 * <p>
 * Helpers working on CharSequence instances.
 */
public class CharSequenceUtils {

    /**
     * <p>
     * Green implementation of regionMatches.
     * </p>
     * 
     * @param cs
     *            the <code>CharSequence</code> to be processed
     * @param ignoreCase
     *            whether or not to be case insensitive
     * @param thisStart
     *            the index to start on the <code>cs</code> CharSequence
     * @param substring
     *            the <code>CharSequence</code> to be looked for
     * @param start
     *            the index to start on the <code>substring</code> CharSequence
     * @param length
     *            character length of the region
     * @return whether the region matched
     */
    static boolean regionMatches(final CharSequence cs, final boolean ignoreCase, final int thisStart, final CharSequence substring,
            final int start, final int length) {
        boolean result = false;
        // Two Strings use String.regionMatches directly.
        if (cs instanceof String && substring instanceof String) {
            result = ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        } else {
            int i = thisStart;
            int j = start;
            int k = length;

            // A mismatch breaks with k at 0 or more; only a full match lets k reach -1.
            while (k-- > 0) {
                // Indices must lie within both sequences: charAt throws here, while the String
                // path returns false instead.
                final char c1 = cs.charAt(i++);
                final char c2 = substring.charAt(j++);
                if (c1 == c2) {
                    continue;
                }
                if (!ignoreCase) {
                    break;
                }
                // The same check as in String.regionMatches():
                if (Character.toUpperCase(c1) != Character.toUpperCase(c2)
                        && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                    break;
                }
            }
            return k < 0;
        }
        return result;
    }

}
