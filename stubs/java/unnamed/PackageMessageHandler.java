package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Landi EPT SDK's package message handler (a device SDK that no registry serves). The
 * device service sends it messages about installed packages; with no service behind it, it keeps them.
 */
public class PackageMessageHandler {
    private static final PackageMessageHandler INSTANCE = new PackageMessageHandler();

    public final List<String> messages = new ArrayList<>();

    public static PackageMessageHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void handle(String message) {
        messages.add(message);
    }
}
