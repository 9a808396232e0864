/*
 * Checks FocusOverlayManager and FocusAccessibilityService under Robolectric by reading the views
 * added to the shadow window manager and the display range stored in preferences. Every test
 * starts and ends with hideOverlay and an idle main looper, because the overlay's static state and
 * the service's static cooldown outlive a single test. Per the last test, hideOverlay is also what
 * clears the cooldown. setUp grants the overlay permission, and single tests revoke it.
 */
package com.ralrovan.focus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusOverlayTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Hiding first clears any overlay and cooldown left by an earlier test, and idling lets
        // any posted removal run before the test begins.
        FocusOverlayManager.hideOverlay();
        shadowOf(getMainLooper()).idle();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        FocusOverlayManager.hideOverlay();
        shadowOf(getMainLooper()).idle();
    }

    private List<View> addedViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Casts every child to TextView; a child of another type would throw ClassCastException, and
     * the button counts too, since Button extends TextView.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /**
     * Writes both keys to the preferences file the overlay reads; commit makes the write
     * synchronous, so the next show sees it.
     */
    private void setRange(String start, String end) {
        app.getSharedPreferences("focus_mode_prefs", Context.MODE_PRIVATE).edit()
                .putString("shield_display_start", start)
                .putString("shield_display_end", end)
                .commit();
    }

    /**
     * Idles after each event so that a posted show completes before isShowing or the views are
     * checked.
     */
    private void sendWindowEvent(FocusAccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showOverlay_showsTitleAndRangeOnlyWhenBothKeysSet() {
        setRange("08:00", "09:30");
        FocusOverlayManager.showOverlay(app);
        // isShowing is already true before the looper runs, while the view is counted only after
        // idling.
        assertTrue(FocusOverlayManager.isShowing());
        shadowOf(getMainLooper()).idle();

        assertEquals(1, addedViews().size());
        List<String> texts = texts(addedViews().get(0));
        assertTrue(texts.contains("专注学习中"));
        assertTrue(texts.contains("08:00 - 09:30"));

        FocusOverlayManager.hideOverlay();
        shadowOf(getMainLooper()).idle();
        // An empty end counts as not set, so the range line is dropped and five children remain.
        setRange("08:00", "");
        FocusOverlayManager.showOverlay(app);
        shadowOf(getMainLooper()).idle();
        // icon, emoji, title, description, button: no range line
        assertEquals(5, texts(addedViews().get(0)).size());
    }

    @Test
    public void showOverlay_withoutPermissionShowsNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        FocusOverlayManager.showOverlay(app);
        shadowOf(getMainLooper()).idle();

        // Without permission nothing is added and isShowing stays false, so a failed show leaves
        // no state behind.
        assertTrue(addedViews().isEmpty());
        assertFalse(FocusOverlayManager.isShowing());
    }

    @Test
    public void hideOverlay_removesView() {
        FocusOverlayManager.showOverlay(app);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, addedViews().size());
        FocusOverlayManager.hideOverlay();
        shadowOf(getMainLooper()).idle();

        assertTrue(addedViews().isEmpty());
        assertFalse(FocusOverlayManager.isShowing());
    }

    @Test
    public void button_hidesOverlayAndOpensHome() {
        FocusOverlayManager.showOverlay(app);
        shadowOf(getMainLooper()).idle();
        ViewGroup overlay = (ViewGroup) addedViews().get(0);
        Button button = (Button) overlay.getChildAt(overlay.getChildCount() - 1);
        assertEquals("🌳 继续专注", button.getText().toString());

        button.performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(addedViews().isEmpty());
        // The click must start the home screen with FLAG_ACTIVITY_NEW_TASK, which a start from a
        // non-activity context requires.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void service_coversOtherAppsOncePerCooldown() {
        // A launcher is registered for the HOME intent, so the service's resolveActivity call
        // returns it and events from that package are skipped.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "Launcher";
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        FocusAccessibilityService service = Robolectric.setupService(FocusAccessibilityService.class);

        // 自己的包和桌面不遮
        assertEquals("com.ralrovan", service.getPackageName());
        // The service's package is com.ralrovan, so this event is skipped as the app itself and
        // the next one as the launcher; both return before the deadline is set, so neither starts
        // a cooldown.
        sendWindowEvent(service, "com.ralrovan");
        sendWindowEvent(service, "com.example.launcher");
        assertFalse(FocusOverlayManager.isShowing());

        // A show that fails for want of the permission still starts the cooldown.
        ShadowSettings.setCanDrawOverlays(false);
        // This event passes the filters and sets the deadline, but showOverlay draws nothing; the
        // following event, within 3000 ms, is then dropped even with permission back.
        sendWindowEvent(service, "com.example.game");
        assertFalse(FocusOverlayManager.isShowing());
        ShadowSettings.setCanDrawOverlays(true);
        sendWindowEvent(service, "com.example.game");
        assertFalse(FocusOverlayManager.isShowing());

        // hideOverlay clears the cooldown, so the next app is covered at once.
        FocusOverlayManager.hideOverlay();
        // hideOverlay zeroed the deadline, so this same package is covered at once.
        sendWindowEvent(service, "com.example.game");
        assertTrue(FocusOverlayManager.isShowing());
        assertEquals(1, addedViews().size());
    }
}
