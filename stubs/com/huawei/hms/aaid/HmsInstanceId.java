// Stand-in for Huawei's push service (HMS Push Kit): getToken blocks and returns a generated token,
// kept in the stand-in's own SharedPreferences so a later run reads the same token.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {

    private static final String PREFS = "hms_stub";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Never throws, unlike Huawei's getToken, which declares ApiException; the token is a local
     * UUID.
     */
    public String getToken(String appId, String scope) {
        synchronized (HmsInstanceId.class) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = sp.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                sp.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
