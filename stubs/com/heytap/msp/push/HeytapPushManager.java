// Stand-in for OPPO's push service (HeytapPush, also OnePlus and realme): register answers
// onRegister(0, id) on the main looper with a generated id, kept in the stand-in's own
// SharedPreferences so a later run reads the same id.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {

    private static final String PREFS = "heytap_push_stub";
    private static final String KEY_REGID = "regid";

    private static Context sContext;
    private static ICallBackResultService sCallback;

    /**
     * The debug flag is ignored.
     */
    public static void init(Context context, boolean debug) {
        sContext = context.getApplicationContext();
    }

    public static boolean isSupportPush(Context context) {
        String device = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
        return device.contains("oppo") || device.contains("oneplus") || device.contains("realme")
                || device.contains("oplus");
    }

    /**
     * appKey and appSecret are ignored and registration always succeeds, unlike OPPO's service,
     * which checks them with its server; onRegister comes two main-looper posts later, since
     * getRegister posts again.
     */
    public static void register(Context context, String appKey, String appSecret,
                                ICallBackResultService callback) {
        sContext = context.getApplicationContext();
        sCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (sp.getString(KEY_REGID, null) == null) {
                    sp.edit().putString(KEY_REGID, UUID.randomUUID().toString()).apply();
                }
                getRegister();
            }
        });
    }

    public static String getRegisterID() {
        if (sContext == null) return "";
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGID, "");
    }

    public static void getRegister() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sCallback == null) return;
                String regId = getRegisterID();
                if (regId.isEmpty()) {
                    sCallback.onError(-1, "not registered");
                } else {
                    sCallback.onRegister(0, regId);
                }
            }
        });
    }
}
