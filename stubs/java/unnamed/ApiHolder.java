package unnamed;

/**
 * Stand-in for the Hisense terminal API (a vendor SDK no registry serves): api is there from the start,
 * as the terminal's SDK gives it, and its getPrinter() is the built-in printer. What it prints goes to
 * the paper file (stubs.Paper).
 */
public class ApiHolder {
    public static ApiHolder api = new ApiHolder();
    private final MerchantConfig printer = new MerchantConfig();

    public MerchantConfig getPrinter() {
        return printer;
    }
}
