/*
 * Checks RNPushModule's registration for each device maker, reading the result from the push_cache
 * preferences, where an entry is the platform, then "++", then the id. Tests set the maker with
 * ShadowBuild, start registration through initPush or sdkGetRegId and let the answer arrive. They
 * then compare the cache with the id that the matching push SDK class reports. Answers posted to
 * the main looper are reached by idling nine seconds of looper time, while Huawei's, written from
 * another thread, are awaited by polling the cache.
 */
package com.ralrovan.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.heytap.msp.push.HeytapPushManager;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;
import com.vivo.push.PushClient;
import com.vivo.push.listener.IPushQueryActionListener;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RNPushModuleTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private RNPushModule module() {
        return (RNPushModule) new RNPushPackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);
    }

    /**
     * Relies on getRegId resolving before it returns, since out[0] is read right after the call;
     * otherwise null comes back, and a reject fails the test at once.
     */
    private static WritableMap getRegId(RNPushModule module) {
        final WritableMap[] out = new WritableMap[1];
        module.getRegId(new Promise() {
            @Override
            public void resolve(Object value) {
                out[0] = (WritableMap) value;
            }

            @Override
            public void reject(String code, String message) {
                throw new AssertionError(code + ": " + message);
            }
        });
        return out[0];
    }

    private static void device(String manufacturer, String brand) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
    }

    private String cached() {
        // An empty string means nothing is cached, as "" is the default.
        return app.getSharedPreferences("push_cache", Context.MODE_PRIVATE).getString("regid", "");
    }

    private void clearCache() {
        app.getSharedPreferences("push_cache", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** The main looper's answers, OPPO's retries at 1.5, 4 and 8 s among them. */
    private static void letPushAnswer() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
    }

    /** Huawei answers on a thread of its own. */
    private void awaitCache() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds at most, stopping once the cache is
        // non-empty; a timeout does not fail here, the assertion that follows does.
        for (int i = 0; i < 100 && cached().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Works only after initPush has called HonorPushClient's init; before that, onFailure runs and
     * null comes back.
     */
    private String honorToken() {
        final String[] out = new String[1];
        HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String token) {
                out[0] = token;
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
        letPushAnswer();
        return out[0];
    }

    /**
     * vivo's getRegId fails until turnOnPush has stored an id, so this is called only after
     * registration; the callback fills out[0] when the looper is idled.
     */
    private String vivoRegId() {
        final String[] out = new String[1];
        PushClient.getInstance(app).getRegId(new IPushQueryActionListener() {
            @Override
            public void onSuccess(String regId) {
                out[0] = regId;
            }

            @Override
            public void onFail(Integer code) {
            }
        });
        letPushAnswer();
        return out[0];
    }

    @Test
    public void registration_moduleIsNamedAndReadsCache() {
        RNPushModule module = module();
        assertEquals("RNPushModule", module.getName());

        // The entry is written through the module's own saveRegId, so this checks the round trip
        // of the cache format.
        RNPushModule.saveRegId(app, "abc123", "vivo");
        WritableMap map = getRegId(module);
        assertEquals("vivo", map.getString("platform"));
        assertEquals("abc123", map.getString("regId"));
    }

    @Test
    public void getRegId_withoutCache() {
        // 小米兜底: the id of a completed registration is read from MiPushClient and cached
        device("Xiaomi", "Redmi");
        RNPushModule module = module();
        RNPushModule.initPush(app);
        // Idling lets Xiaomi's registration finish before the cache is cleared, so getRegId can
        // fall back only on MiPushClient's id.
        letPushAnswer();
        clearCache();
        String miRegId = MiPushClient.getRegId(app);
        assertNotNull(miRegId);
        WritableMap map = getRegId(module);
        assertEquals("xiaomi", map.getString("platform"));
        assertEquals(miRegId, map.getString("regId"));
        assertEquals("xiaomi++" + miRegId, cached());

        // Other makers: the platform comes from the device, and a token holding "++" reads as empty
        device("Google", "google");
        // The token "a++b" holds the separator, so this entry yields an empty id, and the
        // platform, google, is taken from the device.
        RNPushModule.saveRegId(app, "a++b", "vivo");
        map = getRegId(module);
        assertEquals("google", map.getString("platform"));
        assertEquals("", map.getString("regId"));
    }

    @Test
    public void initPush_cachesEachMakersId() throws InterruptedException {
        // Xiaomi's fresh id is read by the next run
        device("Xiaomi", "Xiaomi");
        RNPushModule.initPush(app);
        letPushAnswer();
        RNPushModule.initPush(app);
        assertEquals("xiaomi++" + MiPushClient.getRegId(app), cached());

        clearCache();
        device("HUAWEI", "HUAWEI");
        RNPushModule.initPush(app);
        // Huawei's token is written from another thread, so the cache is polled instead of idling;
        // getToken returns the same stored token here.
        awaitCache();
        assertEquals("huawei++" + HmsInstanceId.getInstance(app).getToken("id", "HCM"), cached());

        clearCache();
        device("HONOR", "HONOR");
        RNPushModule.initPush(app);
        letPushAnswer();
        assertEquals("honor++" + honorToken(), cached());

        clearCache();
        device("vivo", "vivo");
        RNPushModule.initPush(app);
        letPushAnswer();
        assertEquals("vivo++" + vivoRegId(), cached());

        // OnePlus registers through OPPO's service
        clearCache();
        device("OnePlus", "OnePlus");
        RNPushModule.initPush(app);
        letPushAnswer();
        assertEquals("oppo++" + HeytapPushManager.getRegisterID(), cached());
    }

    @Test
    public void initPush_rules() throws InterruptedException {
        // 华为优先
        device("HUAWEI", "HONOR");
        RNPushModule.initPush(app);
        awaitCache();
        assertTrue(cached().startsWith("huawei++"));

        clearCache();
        device("Google", "google");
        RNPushModule.initPush(app);
        letPushAnswer();
        // A maker without a push service registers nothing, leaving the cache empty.
        assertEquals("", cached());

        // 非主进程不注册
        device("Xiaomi", "Xiaomi");
        // The only listed process is this package with a ":push" suffix and the current pid, so
        // the current process is not the main one and initPush must not register.
        ActivityManager.RunningAppProcessInfo push = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":push", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(push));
        RNPushModule.initPush(app);
        letPushAnswer();
        // A null MiPushClient id shows that Xiaomi registration never started.
        assertNull(MiPushClient.getRegId(app));
        assertEquals("", cached());
    }

    @Test
    public void sdkGetRegId_registersWithDeviceMaker() {
        device("vivo", "vivo");
        // sdkGetRegId registers through the device's maker, here vivo, the same as initPush.
        module().sdkGetRegId();
        letPushAnswer();
        assertEquals("vivo++" + vivoRegId(), cached());
    }
}
