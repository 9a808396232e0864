/*
 * Registers the device with one manufacturer push service, chosen from the build manufacturer and
 * brand, and exposes the resulting token to React Native. initPush, reached from JS through
 * sdkGetRegId or called directly from native code, picks a vendor with detectMaker and runs that
 * vendor's init method. Most vendors hand back their token later, in callbacks or on another
 * thread, and each path stores it through saveRegId in one SharedPreferences entry. getRegId later
 * reads that entry and resolves it to JS, so it may return an empty token if called before any
 * callback has fired.
 */
package com.ralrovan.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Registered to JS under the name "RNPushModule". All state and every method except the JS entry
 * points are static, so native code can call initPush and saveRegId without a module instance.
 */
public class RNPushModule extends ReactContextBaseJavaModule {

    static private final String TAG = "RNPushModule";

    /**
     * The cache is one key, KEY_REGID, in this preferences file, holding "maker++token", for
     * example "vivo++abc123"; readCachedRegId splits it on SEPARATOR.
     */
    private static final String SP_NAME = "push_cache";

    private static final String KEY_REGID = "regid";
    private static final String SEPARATOR = "++";
    /**
     * These lowercase values are what detectMaker returns and what the initPush switch and
     * getRegId compare against.
     */
    private static final String MAKER_XIAOMI = "xiaomi";
    private static final String MAKER_HUAWEI = "huawei";
    private static final String MAKER_OPPO = "oppo";
    private static final String MAKER_HONOR = "honor";
    private static final String MAKER_VIVO = "vivo";

    // ---- 静态引用，便于在无界面时初始化推送并缓存 ----
    private static ReactApplicationContext reactContext;
    /**
     * Both static references are filled by the constructor; sdkGetRegId and getRegId depend on
     * that having happened.
     */
    private static Context applicationContext;

    // --- 各家推送平台凭证 ---
    private static final String MI_APP_ID = "YOUR_MI_APP_ID";
    private static final String MI_APP_KEY = "YOUR_MI_APP_KEY";

    private static final String HW_APP_ID = "YOUR_HW_APP_ID";

    private static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
    private static final String OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET";

    // ---- RN 构造 ----
    public RNPushModule(ReactApplicationContext ctx) {
        super(ctx);
        // Each new module instance overwrites these statics, so the most recently constructed
        // context is the one used.
        reactContext = ctx;
        applicationContext = ctx.getApplicationContext();
    }

    @Override
    public String getName() {
        return "RNPushModule";
    }

    // ---- RN JS 侧调用读取缓存regId ----
    @ReactMethod
    public void getRegId(Promise promise) {
        try {
            // readCachedRegId never returns null; when nothing usable is stored, both elements are
            // empty strings.
            String[] arr = readCachedRegId(reactContext); // {platform, regid}
            String maker = arr[0];
            String regid = arr[1];

            // A cached maker wins over detection, so the platform reported is the one whose SDK
            // actually wrote the token.
            if (TextUtils.isEmpty(maker)) {
                // 没缓存就推断一个 maker
                maker = detectMaker();
            }

            // 小米兜底读取
            if (TextUtils.isEmpty(regid) && MAKER_XIAOMI.equals(maker)) {
                String mi = safeGetMiRegId(applicationContext);
                if (!TextUtils.isEmpty(mi)) {
                    saveRegId(applicationContext, mi, MAKER_XIAOMI);
                    regid = mi;
                }
            }

            WritableMap map = Arguments.createMap();
            map.putString("platform", maker);
            map.putString("regId", regid);
            Log.i(TAG, "getRegId -> platform=" + maker + ", regId=" + regid);
            // Both values are non-null strings here: detectMaker never returns null, and regid is
            // only replaced by a non-empty Xiaomi id.
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }


    // ---- JS 可调用的无界面初始化 ----
    @ReactMethod
    public void sdkGetRegId() {
        if (applicationContext == null) {
            Log.w(TAG, "sdkGetRegId skipped: context is null");
            return;
        }
        // Returns at once; any token arrives later and lands in the cache rather than being
        // returned to JS.
        initPush(applicationContext);
    }

    // ---- 原生也可以直接调用 ----
    public static void initPush(Context ctx) {
        if (ctx == null) return;
        // The application context is what the SDKs and their callbacks keep, so no Activity is
        // held by them.
        final Context c = ctx.getApplicationContext();

        // Registration runs only in the process whose name equals the package name, so other app
        // processes do not register again.
        if (!isMainProcess(c)) {
            Log.d(TAG, "initPush skipped: not in main process");
            return;
        }

        String maker = detectMaker(); // 小米/华为/荣耀/OPPO/OnePlus/vivo等
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String manu = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        Log.d(TAG, "initPush start, maker=" + maker + ", manufacturer=" + manu + ", brand=" + brand);

        // Catching Throwable also covers Errors such as NoClassDefFoundError when a vendor SDK
        // class cannot be loaded, so a failed init is only logged.
        try {
            switch (maker) {
                case MAKER_XIAOMI:
                    initXiaomi(c);
                    break;
                case MAKER_HUAWEI:
                    initHuawei(c);
                    break;
                case MAKER_HONOR:
                    initHonor(c);
                    break;
                case MAKER_VIVO:
                    initVivo(c);
                    break;
                case MAKER_OPPO:
                    initOppo(c);
                    break;
                default:
                    Log.i(TAG, "initPush skipped: unsupported maker=" + maker);
            }
        } catch (Throwable t) {
            Log.e(TAG, "initPush failed silently: " + t.getMessage(), t);
        }
    }

    // ====================== 具体厂商初始化 ======================

    private static void initXiaomi(final Context ctx) {
        if (TextUtils.isEmpty(MI_APP_ID) || TextUtils.isEmpty(MI_APP_KEY)) {
            Log.w(TAG, "initXiaomi aborted: appId/appKey empty");
            return;
        }
        Log.i(TAG, "initXiaomi: pkg=" + ctx.getPackageName() + ", process=" + getProcessName(ctx) + ", appId=" + MI_APP_ID);
        try {
            // Sends the Xiaomi SDK's log output to logcat under the tag "MiPushSDK"; a failure
            // here is only logged and registration still goes ahead.
            Logger.setLogger(ctx, new LoggerInterface() {
                @Override
                public void setTag(String tag) {
                }

                @Override
                public void log(String content, Throwable t) {
                    Log.d("MiPushSDK", content, t);
                }

                @Override
                public void log(String content) {
                    Log.d("MiPushSDK", content);
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "Mi Logger.setLogger failed: " + e.getMessage());
        }
        try {
            MiPushClient.registerPush(ctx, MI_APP_ID, MI_APP_KEY);
            Log.i(TAG, "MiPushClient.registerPush invoked");
        } catch (Throwable e) {
            Log.e(TAG, "MiPushClient.registerPush failed: " + e.getMessage(), e);
            // After a failed registration the cached-id read below is skipped.
            return;
        }
        // registerPush does not return the id; this only picks up an id the SDK already holds,
        // typically from an earlier run.
        String miReg = safeGetMiRegId(ctx);
        if (!TextUtils.isEmpty(miReg)) {
            Log.i(TAG, "initXiaomi: existing regId=" + miReg);
            saveRegId(ctx, miReg, MAKER_XIAOMI);
        }
    }

    private static void initHuawei(final Context ctx) {
        // The token request runs on its own thread so initPush returns without waiting; saveRegId
        // is then called from that thread.
        new Thread("hms-get-token") {
            @Override
            public void run() {
                try {
                    String hwToken = HmsInstanceId.getInstance(ctx).getToken(HW_APP_ID, HW_TOKEN_SCOPE);
                    Log.i(TAG, "huawei get token success：" + hwToken);
                    if (!TextUtils.isEmpty(hwToken)) {
                        saveRegId(ctx, hwToken, MAKER_HUAWEI);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "huawei get token failed: " + e.getMessage());
                }
            }
        }.start();
    }

    private static void initHonor(final Context ctx) {
        try {
            // Only an explicit false stops here; if the support check throws, the code falls
            // through and still tries init.
            boolean supported = HonorPushClient.getInstance().checkSupportHonorPush(ctx);
            if (!supported) {
                Log.w(TAG, "initHonor skipped: device does not support Honor push");
                return;
            }
        } catch (Throwable e) {
            Log.w(TAG, "checkSupportHonorPush failed: " + e.getMessage());
        }
        try {
            HonorPushClient.getInstance().init(ctx, false);
            Log.i(TAG, "HonorPushClient.init invoked");
        } catch (Throwable e) {
            Log.e(TAG, "HonorPushClient.init failed: " + e.getMessage(), e);
            return;
        }
        try {
            // The token is delivered through the callback; empty tokens are logged but not cached.
            HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    Log.i(TAG, "honor get token success: " + token);
                    if (!TextUtils.isEmpty(token)) {
                        saveRegId(ctx, token, MAKER_HONOR);
                    }
                }

                @Override
                public void onFailure(int code, String error) {
                    Log.w(TAG, "honor getPushToken failed: " + code + " / " + error);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "HonorPushClient.getPushToken failed: " + e.getMessage(), e);
        }
    }

    private static void initVivo(final Context ctx) {
        try {
            // Privacy consent is passed as true unconditionally; if initialize fails, no push or
            // regId request is made.
            PushConfig config = new PushConfig.Builder()
                    .agreePrivacyStatement(true)
                    .build();
            PushClient.getInstance(ctx).initialize(config);
        } catch (Throwable e) {
            Log.w(TAG, "vivo initialize failed: " + e.getMessage());
            return;
        }
        try {
            // The turnOnPush state is only logged; the regId query below is issued right away and
            // does not wait for it.
            PushClient.getInstance(ctx).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    Log.d(TAG, "vivo turnOnPush state=" + state);
                }
            });
            PushClient.getInstance(ctx).getRegId(new IPushQueryActionListener() {
                @Override
                public void onSuccess(String regId) {
                    if (!TextUtils.isEmpty(regId)) {
                        saveRegId(ctx, regId, MAKER_VIVO);
                    }
                    Log.d(TAG, "vivo regid: " + regId);
                }

                @Override
                public void onFail(Integer code) {
                    Log.w(TAG, "vivo regid fail: " + code);
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "vivo turnOnPush/getRegId failed: " + e.getMessage());
        }
    }

    private static void initOppo(final Context ctx) {
        if (TextUtils.isEmpty(OPPO_APP_KEY) || TextUtils.isEmpty(OPPO_APP_SECRET)) {
            Log.w(TAG, "initOppo aborted: appKey/appSecret empty");
            return;
        }
        try {
            // If init fails, the method stops; the support check below is only logged, so
            // registration proceeds even when it reports false.
            HeytapPushManager.init(ctx, true);
            Log.i(TAG, "HeytapPushManager.init invoked");
        } catch (Throwable e) {
            Log.w(TAG, "HeytapPushManager.init failed: " + e.getMessage());
            return;
        }
        try {
            boolean support = HeytapPushManager.isSupportPush(ctx);
            Log.i(TAG, "HeytapPushManager.isSupportPush=" + support);
        } catch (Throwable e) {
            Log.w(TAG, "HeytapPushManager.isSupportPush check failed: " + e.getMessage());
        }

        ICallBackResultService callback = new ICallBackResultService() {
            @Override
            public void onRegister(int responseCode, String registerId) {
                Log.i(TAG, "oppo onRegister code=" + responseCode + " regId=" + registerId);
                // A token is cached only when the response code is 0 and the id is non-empty.
                if (responseCode == 0 && !TextUtils.isEmpty(registerId)) {
                    saveRegId(ctx, registerId, MAKER_OPPO);
                }
            }

            @Override
            public void onUnRegister(int responseCode) {
                Log.d(TAG, "oppo onUnRegister code=" + responseCode);
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.w(TAG, "oppo onError code=" + errorCode + " msg=" + msg);
            }

            // These status callbacks are required by the interface and do nothing here.
            @Override
            public void onGetPushStatus(int code, int status) {
            }

            @Override
            public void onGetNotificationStatus(int code, int status) {
            }

            @Override
            public void onSetPushTime(int code, String result) {
            }
        };

        try {
            HeytapPushManager.register(ctx, OPPO_APP_KEY, OPPO_APP_SECRET, callback);
            Log.i(TAG, "HeytapPushManager.register invoked");
        } catch (Throwable e) {
            Log.e(TAG, "HeytapPushManager.register failed: " + e.getMessage(), e);
            return;
        }

        // 延时再取三次，避免同步取不到时空白
        try {
            // Posting to the main looper makes the retries run on the main thread whatever thread
            // called initPush. Each delay counts from now, not from the previous retry, so they
            // fire at about 1.5 s, 4 s and 8 s. All three run even after an id has been saved,
            // re-saving the same value; when the id is still empty, getRegister asks the SDK again
            // so a later onRegister can store it.
            final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            int[] delays = new int[]{1500, 4000, 8000};
            for (final int delay : delays) {
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String rid = HeytapPushManager.getRegisterID();
                            Log.i(TAG, "oppo getRegisterID(sync)=" + rid + " delay=" + delay);
                            if (!TextUtils.isEmpty(rid)) {
                                saveRegId(ctx, rid, MAKER_OPPO);
                            } else {
                                HeytapPushManager.getRegister();
                                Log.i(TAG, "oppo HeytapPushManager.getRegister() invoked, delay=" + delay);
                            }
                        } catch (Throwable t) {
                            Log.w(TAG, "oppo getRegister retry failed: " + t.getMessage());
                        }
                    }
                }, delay);
            }
        } catch (Throwable t) {
            Log.w(TAG, "oppo schedule getRegister retry failed: " + t.getMessage());
        }
    }


    // ====================== 工具方法 ======================

    private static final String HW_TOKEN_SCOPE = "HCM";

    /**
     * Checks run in a fixed order on lowercased manufacturer and brand, so the first match wins.
     * For example, manufacturer "HUAWEI" with brand "HONOR" gives huawei, and "OnePlus" gives
     * oppo. An unmatched device returns its lowercased manufacturer, such as "google", which falls
     * into the initPush default branch.
     */
    private static String detectMaker() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String b = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();

        // 华为优先
        if (contains(m, b, "huawei")) return MAKER_HUAWEI;
        // 荣耀
        if (contains(m, b, "honor")) return MAKER_HONOR;
        // 小米/红米
        if (contains(m, b, "xiaomi") || contains(m, b, "redmi")) return MAKER_XIAOMI;
        // vivo
        if (contains(m, b, "vivo")) return MAKER_VIVO;
        // OPPO & OnePlus & realme（统一走 OPPO 控制台 SDK）
        if (contains(m, b, "oppo") || contains(m, b, "oplus") || contains(m, b, "realme") || contains(m, b, "oneplus"))
            return MAKER_OPPO;

        return m; // 其他厂商或原生
    }

    /**
     * Plain substring match on either value, so "redmi" inside a brand like "redmi note" also
     * matches.
     */
    private static boolean contains(String m, String b, String key) {
        return m.contains(key) || b.contains(key);
    }

    /**
     * There is a single key, so each call replaces the previous token whatever its maker; apply
     * writes asynchronously. For example, saveRegId(ctx, "abc", "oppo") stores "oppo++abc".
     */
    public static void saveRegId(Context ctx, String regId, String maker) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit()
                // 直接以 "platform++regid" 写入
                .putString(KEY_REGID, maker + SEPARATOR + regId)
                .apply();
    }

    /**
     * A value that does not split into exactly two parts is treated as absent. "vivo++" splits to
     * ["vivo"] because split drops trailing empty strings, and a token that itself contains "++"
     * gives more than two parts; both cases return two empty strings.
     */
    private static String[] readCachedRegId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String old = sp.getString(KEY_REGID, "");
        if (!TextUtils.isEmpty(old)) {
            String[] parts = old.split("\\+\\+"); // 注意这里是 ++
            if (parts.length == 2) {
                return parts;
            }
        }
        return new String[]{"", ""};
    }


    /**
     * Any Throwable from the SDK gives null; callers check the result with TextUtils.isEmpty, so
     * null and empty are handled alike.
     */
    private static String safeGetMiRegId(Context ctx) {
        try {
            String id = MiPushClient.getRegId(ctx);
            Log.i(TAG, "fallback MiPushClient.getRegId=" + id);
            return id;
        } catch (Throwable t) {
            Log.w(TAG, "MiPushClient.getRegId fail: " + t.getMessage());
            return null;
        }
    }

    private static boolean isMainProcess(Context ctx) {
        String proc = getProcessName(ctx);
        // When the process name cannot be found, the process is assumed to be the main one, so
        // init still runs rather than being skipped.
        if (TextUtils.isEmpty(proc)) return true; // 拿不到进程名时宽松处理
        return ctx.getPackageName().equals(proc); // 主进程的进程名 == 包名
    }

    // 获取当前进程名，失败时返回空串
    private static String getProcessName(Context ctx) {
        // Finds the name by matching this process's pid against the running-process list; it
        // returns an empty string when the service or list is unavailable, when no entry matches,
        // or when the lookup throws.
        try {
            int pid = android.os.Process.myPid();
            android.app.ActivityManager am =
                    (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return "";
            java.util.List<android.app.ActivityManager.RunningAppProcessInfo> list =
                    am.getRunningAppProcesses();
            if (list == null) return "";
            for (android.app.ActivityManager.RunningAppProcessInfo p : list) {
                if (p.pid == pid) return p.processName;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

}
