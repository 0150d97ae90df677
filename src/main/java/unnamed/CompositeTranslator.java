package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Execute a sequence of translators one after the other.
 */
@Deprecated
public class CompositeTranslator extends HexFormatter {
	public final HexFormatter[] translators;

	public CompositeTranslator(final HexFormatter... translators) {
		this.translators = ArrayUtils.copy(translators);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int translate(final CharSequence input, final int index,
			final Writer out) throws IOException {
		// The first translator that consumes characters wins, and later ones are not tried. A
		// return of 0 means none matched at this index.
		for (final HexFormatter translator : translators) {
			final int consumed = translator.translate(input, index, out);
			if (consumed != 0) {
				return consumed;
			}
		}
		return 0;
	}

}
