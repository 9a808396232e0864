/*
 * Shows and removes a single full-screen system overlay that covers other apps. The overlay holds
 * a fixed focus message, a time range read from preferences, and a button that hides it and opens
 * the home screen. showOverlay and hideOverlay only post their work to the main looper, so the
 * view is added and removed there in call order. The static view reference records whether an
 * overlay is attached. A pending flag covers the gap between a show call and its posted task, and
 * isShowing reports both. createOverlayView builds the view, sizing everything through dp2px.
 */
package com.ralrovan.focus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 全屏遮罩管理器 - 使用 WindowManager 添加系统级覆盖层
 */
public class FocusOverlayManager {

    private static final String TAG = "FocusOverlay";
    private static View sOverlayView = null;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the caller's thread by showOverlay and cleared by its posted task or by hideOverlay.
     * It is volatile because it is written and read on different threads.
     */
    private static volatile boolean sShowPending = false;

    /**
     * 显示遮罩
     */
    public static void showOverlay(Context context) {
        // Raised before posting so isShowing already returns true while the task is still waiting
        // in the main queue.
        sShowPending = true;

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sShowPending = false;
                // A second show while one is already attached does nothing, so repeated calls
                // never stack windows.
                if (sOverlayView != null) return;

                // 检查悬浮窗权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without overlay permission nothing is added. The pending flag was already
                    // cleared above, so isShowing then returns false.
                    if (!Settings.canDrawOverlays(context)) {
                        Log.w(TAG, "没有悬浮窗权限");
                        return;
                    }
                }

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) return;

                // 创建遮罩视图
                sOverlayView = createOverlayView(context, wm);

                // 窗口参数
                int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                // Uses a full-screen window that never takes key input focus, because of
                // FLAG_NOT_FOCUSABLE. From Android O on, TYPE_APPLICATION_OVERLAY is used in place
                // of TYPE_SYSTEM_ALERT.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        layoutType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );

                params.gravity = Gravity.CENTER;

                try {
                    wm.addView(sOverlayView, params);
                    Log.d(TAG, "遮罩已显示");
                } catch (Exception e) {
                    Log.e(TAG, "添加遮罩失败: " + e.getMessage());
                    // Clearing the reference after a failed add lets a later show retry instead of
                    // stopping at the early return.
                    sOverlayView = null;
                }
            }
        });
    }

    /**
     * 隐藏遮罩
     */
    public static void hideOverlay() {
        // Cleared at once so isShowing turns false immediately. Because the main queue runs tasks
        // in order, a show posted earlier still runs first, and this task then removes what it
        // added.
        sShowPending = false;
        FocusAccessibilityService.resetCooldown();

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sOverlayView == null) return;
                try {
                    // The WindowManager comes from the view's own context, since hideOverlay
                    // receives no context.
                    WindowManager wm = (WindowManager) sOverlayView.getContext()
                            .getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.removeView(sOverlayView);
                        Log.d(TAG, "遮罩已移除");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "移除遮罩失败: " + e.getMessage());
                } finally {
                    // Cleared even when removal throws, so the next show is not skipped by its
                    // null check.
                    sOverlayView = null;
                }
            }
        });
    }

    /**
     * 创建遮罩 UI
     */
    private static View createOverlayView(final Context context, WindowManager wm) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#f0eef9"));
        layout.setPadding(dp2px(context, 32), dp2px(context, 32), dp2px(context, 32), dp2px(context, 32));

        // 顶部文本（未设置内容）
        TextView iconTop = new TextView(context);
        iconTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        iconTop.setTextColor(Color.parseColor("#0EA86D"));
        iconTop.setGravity(Gravity.CENTER);
        iconTop.setTypeface(null, Typeface.BOLD);
        layout.addView(iconTop);

        // Emoji 图标
        TextView emoji = new TextView(context);
        emoji.setText("🌱");
        emoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
        emoji.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams emojiLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emojiLp.topMargin = dp2px(context, 32);
        layout.addView(emoji, emojiLp);

        // 标题
        TextView title = new TextView(context);
        title.setText("专注学习中");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setTextColor(Color.parseColor("#6851e8"));
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp2px(context, 20);
        layout.addView(title, titleLp);

        // 时间段范围（从 SharedPreferences 读取）
        SharedPreferences sp = context.getSharedPreferences("focus_mode_prefs", Context.MODE_PRIVATE);
        // The range line is added only when both stored strings are non-empty. They are shown
        // exactly as stored, joined by a dash.
        String startStr = sp.getString("shield_display_start", "");
        String endStr = sp.getString("shield_display_end", "");
        if (!startStr.isEmpty() && !endStr.isEmpty()) {
            TextView rangeTip = new TextView(context);
            rangeTip.setText(startStr + " - " + endStr);
            rangeTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            rangeTip.setTextColor(Color.parseColor("#6851e8"));
            rangeTip.setGravity(Gravity.CENTER);
            rangeTip.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams rangeLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rangeLp.topMargin = dp2px(context, 12);
            layout.addView(rangeTip, rangeLp);
        }

        // 说明
        TextView desc = new TextView(context);
        desc.setText("放下手机，让小树继续成长吧\n\n使用手机会让小树枯萎 🥀");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        desc.setTextColor(Color.parseColor("#666666"));
        desc.setGravity(Gravity.CENTER);
        // Adds a fixed 3dp gap between lines while keeping the spacing multiplier at 1.
        desc.setLineSpacing(dp2px(context, 3), 1);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = dp2px(context, 16);
        layout.addView(desc, descLp);

        // 按钮
        Button backBtn = new Button(context);
        backBtn.setText("🌳 继续专注");
        backBtn.setTextColor(Color.WHITE);
        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        backBtn.setAllCaps(false);

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#6851e8"));
        // A radius of 26dp, half the 52dp button height, makes both ends fully round.
        btnBg.setCornerRadius(dp2px(context, 26));
        backBtn.setBackground(btnBg);

        backBtn.setPadding(dp2px(context, 16), 0, dp2px(context, 16), 0);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                dp2px(context, 220),
                dp2px(context, 52));
        btnLp.topMargin = dp2px(context, 40);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the overlay first, then opens the launcher. FLAG_ACTIVITY_NEW_TASK is
                // needed because the context passed in may not be an Activity.
                hideOverlay();
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(home);
            }
        });
        layout.addView(backBtn, btnLp);

        // 点击空白不可穿透
        layout.setClickable(true);
        return layout;
    }

    private static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. With density 2.75, 26dp
        // gives 71.5 + 0.5 = 72.0, so 72px, and 32dp gives 88.5, truncated to 88px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isShowing() {
        // Counts a queued show as showing, so callers that check this before calling showOverlay
        // do not queue a second show.
        return sOverlayView != null || sShowPending;
    }
}
