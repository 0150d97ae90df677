package unnamed;

/**
 * The outcome of UsbPrinterDriver.findDevice.
 */
public enum CardInfo {
    /**
     * Only two outcomes; FAILURE carries no reason with it.
     */
    SUCCESS,
    FAILURE
}
