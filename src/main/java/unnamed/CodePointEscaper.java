package unnamed;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;

/**
 * A {@link UnicodeEscaper} that writes a code point as two UTF-16 hex escapes,
 * one for each char of its surrogate pair.
 */
@Deprecated
public class CodePointEscaper extends UnicodeEscaper {
    /**
     * @see UnicodeEscaper#UnicodeEscaper(int, int, boolean)
     */
    public CodePointEscaper(int min, int max, boolean sorted) {
        super(min, max, sorted);
    }

    /**
     * Creates a CodePointEscaper for the range from min to max.
     *
     * @return the CodePointEscaper instance
     */
    public static CodePointEscaper create(int min, int max) {
        return new CodePointEscaper(min, max, false);
    }

    @Override
    public String toUtf16Escape(int cp) {
        // cp must be a supplementary code point (above 0xFFFF); a BMP value yields one char and
        // chars[1] throws. For 0x1F600 the pair is 0xD83D, 0xDE00.
        final char[] chars = Character.toChars(cp);
        return "\\u" + CharSequenceTranslator.hex(chars[0]) + "\\u" + CharSequenceTranslator.hex(chars[1]);
    }
}
