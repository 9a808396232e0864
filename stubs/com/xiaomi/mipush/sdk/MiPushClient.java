// Stand-in for Xiaomi's push service (MiPush): registration issues a generated id on the main
// looper after registerPush returns, and keeps it in the stand-in's own SharedPreferences so a
// later run reads the same id.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class MiPushClient {

    private static final String PREFS = "mipush_stub";
    private static final String KEY_REGID = "regid";

    /**
     * Ignores appKey and contacts no server; the id is a local random UUID, whereas real MiPush
     * gets it from Xiaomi's servers.
     */
    public static void registerPush(final Context context, final String appId, String appKey) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String regId = sp.getString(KEY_REGID, null);
                if (regId == null) {
                    regId = UUID.randomUUID().toString();
                    sp.edit().putString(KEY_REGID, regId).apply();
                }
                if (Logger.sLogger != null) {
                    Logger.sLogger.log("register success, appId=" + appId + ", regId=" + regId);
                }
            }
        });
    }

    public static String getRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGID, null);
    }
}
