/*
 * Drives the overlay flow once under Robolectric, set by command-line system properties: it sets
 * the overlay permission and the stored display range, then sends one window-state event to a
 * freshly set-up FocusAccessibilityService. It then prints whether the overlay is showing and the
 * text of each of its children. After clicking the last child, it prints the activity started and
 * the showing state again. It prints rather than asserts, so it reports behaviour without failing.
 */
package com.ralrovan.focus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Start of the focus part: does Android's part (the overlay permission, the stored range, an
 * accessibility event for -Dapp) and prints what the overlay shows and what its button starts.
 * mvn test -Dtest=FocusExample -Dapp=com.example.game -Dstart=08:00 -Dend=09:30 [-Dpermission=false]
 */
@RunWith(RobolectricTestRunner.class)
public class FocusExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission stays on unless the property is exactly "false"; an absent property gives
        // null, which is not equal, so it stays on.
        ShadowSettings.setCanDrawOverlays(!"false".equals(System.getProperty("permission")));
        SharedPreferences.Editor prefs = app.getSharedPreferences("focus_mode_prefs", Context.MODE_PRIVATE).edit();
        // Each key is written only when its property is given, so an unset start or end leaves
        // that key absent in the fresh Robolectric store.
        if (System.getProperty("start") != null) prefs.putString("shield_display_start", System.getProperty("start"));
        if (System.getProperty("end") != null) prefs.putString("shield_display_end", System.getProperty("end"));
        prefs.commit();

        FocusAccessibilityService service = Robolectric.setupService(FocusAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(System.getProperty("app", "com.example.game"));
        service.onAccessibilityEvent(event);
        // Idling runs the work posted to the main looper before the window manager's views are
        // read.
        shadowOf(getMainLooper()).idle();

        System.out.println("isShowing: " + FocusOverlayManager.isShowing());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        if (views.isEmpty()) {
            System.out.println("nothing is shown");
            return;
        }
        ViewGroup overlay = (ViewGroup) views.get(0);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            System.out.println("text: " + ((TextView) overlay.getChildAt(i)).getText());
        }

        // Clicks the last child, which the overlay tests identify as the continue button that
        // hides the overlay and opens home.
        overlay.getChildAt(overlay.getChildCount() - 1).performClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        System.out.println("isShowing: " + FocusOverlayManager.isShowing());
    }
}
