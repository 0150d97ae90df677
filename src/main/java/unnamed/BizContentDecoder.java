package unnamed;

/**
 * Gives back the text of a gateway reply's response_biz_content as the gateway signed it:
 * org.json writes it back with every '/' escaped as "\/".
 */
public class BizContentDecoder {

	public static String decode(String bizContent) {
		// Only "\/" is changed and other escapes stay as they are. A null argument throws
		// NullPointerException.
		return bizContent.replace("\\/", "/");
	}
}
