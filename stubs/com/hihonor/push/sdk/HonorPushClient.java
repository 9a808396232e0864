// Stand-in for Honor's push service: after init, getPushToken answers on the main looper with a
// generated token, kept in the stand-in's own SharedPreferences so a later run reads the same one.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class HonorPushClient {

    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private static final String PREFS = "honor_push_stub";
    private static final String KEY_TOKEN = "token";

    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase().contains("honor");
    }

    public void init(Context context, boolean autoInit) {
        this.context = context.getApplicationContext();
    }

    /**
     * Fails only before init and otherwise returns a locally generated UUID, unlike Honor's
     * service, which fetches the token from its server.
     */
    public void getPushToken(final HonorPushCallback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    callback.onFailure(-1, "HonorPushClient not initialized");
                    return;
                }
                SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String token = sp.getString(KEY_TOKEN, null);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    sp.edit().putString(KEY_TOKEN, token).apply();
                }
                callback.onSuccess(token);
            }
        });
    }
}
