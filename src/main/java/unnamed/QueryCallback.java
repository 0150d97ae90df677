package unnamed;

/**
 * Result of the QR countdown dialog (ConnectionManager): "1" when the user cancels, "2" when the
 * QR code expires.
 */
public interface QueryCallback {
	/**
	 * result is a string code, so compare it with equals, not ==.
	 */
	void onResult(String result);
}
