/*
 * Chains CharSequenceTranslator instances so that, at each position, the first one that consumes
 * input decides the output.
 */
package unnamed;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;

import java.io.IOException;
import java.io.Writer;

/**
 * Execute a sequence of translators one after the other.
 */
@Deprecated
public class CompositeTranslator extends CharSequenceTranslator {
	public final CharSequenceTranslator[] translators;

	public CompositeTranslator(final CharSequenceTranslator... translators) {
		this.translators = ArrayUtils.copy(translators);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int translate(final CharSequence input, final int index,
			final Writer out) throws IOException {
		// Order matters: later translators are not tried once one reports a nonzero count.
		// Returning 0 leaves the code point to CharSequenceTranslator's outer loop, which copies
		// it unchanged.
		for (final CharSequenceTranslator translator : translators) {
			final int consumed = translator.translate(input, index, out);
			if (consumed != 0) {
				return consumed;
			}
		}
		return 0;
	}

}
