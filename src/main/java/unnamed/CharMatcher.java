/*
 * Tests whether a character in a char array belongs to a fixed set, and provides a shared matcher
 * for space, tab, newline, carriage return and form feed. matchesAt delegates to matchesIn over
 * the whole array.
 */
package unnamed;

import java.util.Arrays;

@Deprecated
public abstract class CharMatcher {
    public static CharMatcher getWhitespace() {
        return WHITESPACE;
    }

    /**
     * Tests the character at {@code index}; the set matcher returns 1 on a match and 0 otherwise.
     */
    public abstract int matchesIn(char[] sequence, int index, int start, int end);

    public int matchesAt(char[] sequence, int index) {
        return matchesIn(sequence, index, 0, sequence.length);
    }

    public static final CharMatcher WHITESPACE = new CharSetMatcher(" \t\n\r\f".toCharArray());

    static {
        new CharSetMatcher("'\"".toCharArray());
    }

    public static final class CharSetMatcher extends CharMatcher {
        /**
         * The set is copied and then sorted, so binarySearch in matchesIn works and later changes
         * to the caller's array do not affect it.
         */
        public CharSetMatcher(char[] set) {
            this.chars = set.clone();
            Arrays.sort(this.chars);
        }

        public final char[] chars;

        @Override
        public int matchesIn(char[] sequence, int index, int start, int end) {
            // Only sequence[index] is read; start and end are not used here.
            return (Arrays.binarySearch(chars, sequence[index]) >= 0) ? 1 : 0;
        }
    }
}
