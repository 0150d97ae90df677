package unnamed;

/**
 * Stand-in for the Landi EPT SDK's QR code parameters (a device SDK that no registry serves): the content of
 * a QR code and its error-correction level, 0..3 = L, M, Q, H.
 */
public class QrCodeParams {
    public final String content;
    public final int ecLevel;

    public QrCodeParams(String content, int ecLevel) {
        this.content = content;
        this.ecLevel = ecLevel;
    }
}
