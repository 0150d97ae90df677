package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentResolver {
    /**
     * The intent made explicit for the one service that answers it; null when no service or several do.
     */
    public static Intent resolveExplicitIntent(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // More than one match is treated like no match. The caller gets null rather than a binding
        // to an arbitrary service.
        if (services == null || services.size() != 1) {
            return null;
        }
        ResolveInfo info = services.get(0);
        // The copy keeps the action, data and extras of the original and only adds the component.
        Intent explicit = new Intent(intent);
        explicit.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        return explicit;
    }
}
