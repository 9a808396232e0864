/*
 * Listens for window-state changes and, when a package other than this app or the default launcher
 * comes to the front, asks FocusOverlayManager to show the overlay. It shows the overlay at most
 * once per three-second cooldown. The cooldown is a static, volatile deadline on the
 * elapsed-realtime clock, and resetCooldown zeroes it so that the next event passes at once.
 */
package com.ralrovan.focus;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * 专注无障碍服务 - 其他应用切到前台时显示遮罩
 */
public class FocusAccessibilityService extends AccessibilityService {

    private static final String TAG = "FocusA11yService";
    private static final long COOLDOWN_MS = 3000;
    private static volatile long sCooldownUntil = 0;

    /**
     * 清除冷却，hideOverlay 之后下一个前台应用立即被遮住
     */
    public static void resetCooldown() {
        sCooldownUntil = 0;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence pkg = event.getPackageName();
        if (pkg == null || pkg.toString().equals(getPackageName())) return;

        // The launcher is skipped, otherwise the home screen that the overlay's button opens
        // would be covered again at once.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (launcher != null && launcher.activityInfo != null
                && pkg.toString().equals(launcher.activityInfo.packageName)) return;

        // 冷却期内不再弹出
        long now = SystemClock.elapsedRealtime();
        if (now < sCooldownUntil) {
            Log.d(TAG, "冷却中，忽略: " + pkg);
            return;
        }
        // The deadline is set before showOverlay, so a show that draws nothing, for example
        // without the overlay permission, still blocks events for 3000 ms: an event at 10000 ms
        // blocks every event until 13000.
        sCooldownUntil = now + COOLDOWN_MS;
        Log.d(TAG, "前台应用切换: " + pkg);
        FocusOverlayManager.showOverlay(this);
    }

    @Override
    public void onInterrupt() {
    }
}
