package unnamed;

import android.content.Context;

/**
 * Stand-in for the Hisense terminal API (a vendor SDK no registry serves): init(Context) binds the
 * terminal's system API and sets api, whose getPrinter() is the built-in printer. What it prints goes to
 * the paper file (stubs.Paper).
 */
public class ApiHolder {
    public static ApiHolder api;
    private final MerchantConfig printer = new MerchantConfig();

    public static void init(Context context) {
        if (api == null) {
            api = new ApiHolder();
        }
    }

    public MerchantConfig getPrinter() {
        return printer;
    }
}
