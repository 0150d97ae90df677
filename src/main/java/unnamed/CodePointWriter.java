package unnamed;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;

import java.io.IOException;
import java.io.Writer;

@Deprecated
public abstract class CodePointWriter
        extends CharSequenceTranslator {
  // Handles the single code point at index; returns 1 if it was written, else 0
  @Override
  public final int translate(CharSequence input, int index, Writer out)
          throws IOException {
    // A false result from writeCodePoint is reported as 0, meaning nothing was consumed.
    return writeCodePoint(Character.codePointAt(input, index), out) ? 1 : 0;
  }

  /**
   * Return true only when output was written for the code point.
   */
  public abstract boolean writeCodePoint(int codePoint, Writer out)
          throws IOException;
}
