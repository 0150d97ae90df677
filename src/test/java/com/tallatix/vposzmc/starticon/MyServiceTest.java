/*
 * Runs MyService through create, two start commands and destroy while watching the shadow
 * WindowManager. Overlay permission is granted first so the icon can be added, and the second
 * start must not add another one. Clicking the icon must start MenuApp_menu with REORDER_TO_FRONT,
 * and destroy must remove the view.
 */
package com.tallatix.vposzmc.starticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void showsOneOverlayIconThatBringsTheMenuBackAndRemovesIt() {
        // Without this grant the overlay permission check would leave the window list empty.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        controller.startCommand(0, 1).startCommand(0, 2);
        List<View> views = windows.getViews();
        assertEquals(1, views.size());

        views.get(0).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // Read from the application's shadow, where the start made by the icon's click is
        // recorded.
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tallatix.vposzmc.MenuApp_menu", menu.getComponent().getClassName());
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        controller.destroy();
        // destroy must reach shutdown(), which leaves no overlay window behind.
        assertTrue(windows.getViews().isEmpty());
    }
}
