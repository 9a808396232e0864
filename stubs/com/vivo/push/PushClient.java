// Stand-in for vivo's push service: turnOnPush issues a generated id on the main looper, kept in
// the stand-in's own SharedPreferences so a later run reads the same id; getRegId answers on the
// main looper and fails while push is not on.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;

import java.util.UUID;

public class PushClient {

    private static final PushClient INSTANCE = new PushClient();
    private static final String PREFS = "vivo_push_stub";
    private static final String KEY_REGID = "regid";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private PushConfig config;

    public static PushClient getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public void turnOnPush(final IPushActionListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Answers state 1 unless initialize got a config with agreePrivacyStatement set;
                // the id never comes from vivo's server.
                if (config == null || !config.agreePrivacyStatement) {
                    listener.onStateChanged(1);
                    return;
                }
                SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (sp.getString(KEY_REGID, null) == null) {
                    sp.edit().putString(KEY_REGID, UUID.randomUUID().toString()).apply();
                }
                listener.onStateChanged(0);
            }
        });
    }

    public void getRegId(final IPushQueryActionListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String regId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGID, null);
                if (regId == null) {
                    listener.onFail(1);
                } else {
                    listener.onSuccess(regId);
                }
            }
        });
    }
}
