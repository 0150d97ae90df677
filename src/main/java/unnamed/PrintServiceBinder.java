package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import com.vellerel.print.service.PrintService;

public class PrintServiceBinder {


    /**
     * 绑定打印服务
     *
     * @param context    上下文
     * @param intent     外部打印服务的Intent
     * @param connection 服务连接
     * @param flags      绑定标志
     * @return 是否绑定成功
     */
    public static boolean bindPrintService(Context context, Intent intent, ServiceConnection connection, int flags) {

        // Returns false without binding if any argument is null.
        if (intent == null || context == null || connection == null)
            return false;
        // On VELLEREL devices, matched in any letter case, the bundled PrintService is bound and the
        // given intent is ignored. Elsewhere the intent is made explicit first, and false is
        // returned if it cannot be resolved.
        boolean isVellerel = "VELLEREL".equalsIgnoreCase(Build.MANUFACTURER);
        if (isVellerel) {
            Logger.debug("绑定内部Service");
            Intent serviceIntent = new Intent(context, PrintService.class);
            return context.bindService(serviceIntent, connection, flags);
        } else {
            Logger.debug("绑定外部Service");
            Intent explicitIntent = IntentResolver.resolveExplicitIntent(context, intent);
            if (explicitIntent == null)
                return false;
            return context.bindService(explicitIntent, connection, flags);
        }
    }
}
