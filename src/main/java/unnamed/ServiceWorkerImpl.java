/*
 * Shows one floating icon over other apps through the WindowManager fetched in the constructor,
 * and takes it away again. floatView is the shared state between the two calls: start() adds a
 * view only while it is null and then records it, and shutdown() removes that view and resets the
 * field to null, so a later start() can show the icon again. Tapping the icon starts the menu
 * activity by its class name.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallatix.vposzmc.R;

/**
 * 悬浮窗：在其它应用之上显示一个小图标，点击后把主菜单（MenuApp_menu）带回前台。
 * start() 每次启动服务都会调用，只加一个图标；shutdown() 移除它。
 */
public class ServiceWorkerImpl implements ServiceWorker {

    public Context context;
    public WindowManager windowManager;
    public View floatView = null;

    public ServiceWorkerImpl(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void start() {
        // 已显示，或未获悬浮窗权限（SYSTEM_ALERT_WINDOW 需用户授权）时不显示
        if (floatView != null
                || (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context))) {
            // Returning here also absorbs repeated start requests, so each service start adds at
            // most one view.
            return;
        }
        TextView icon = new TextView(context);
        icon.setText(R.string.float_menu);
        icon.setTextColor(Color.WHITE);
        icon.setGravity(Gravity.CENTER);
        icon.setBackgroundResource(R.drawable.yw_game_float_menu_bg);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClassName(context, "com.tallatix.vposzmc.MenuApp_menu");
                // NEW_TASK is needed because context need not be an Activity; REORDER_TO_FRONT
                // brings a running menu instance forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pins the icon to the trailing edge, centred vertically.
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager.addView(icon, params);
        // Recorded only after addView returns, so an addView that throws leaves floatView null.
        floatView = icon;
    }

    @Override
    public void shutdown() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            // A second shutdown() without a start() in between finds null and does nothing.
            floatView = null;
        }
    }
}
