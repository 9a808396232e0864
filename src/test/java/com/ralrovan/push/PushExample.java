/*
 * Runs push registration once under Robolectric for the maker named by the maker property, Xiaomi
 * by default, setting both manufacturer and brand to it. It then prints the platform and id that
 * getRegId resolves, or the rejection. The module comes from RNPushPackage, the same way React
 * Native gets it.
 */
package com.ralrovan.push;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/**
 * Start of the push part: does React Native's part on a device of -Dmaker and prints what
 * getRegId resolves. mvn test -Dtest=PushExample -Dmaker=Xiaomi
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws InterruptedException {
        String maker = System.getProperty("maker", "Xiaomi");
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setBrand(maker);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RNPushModule module = (RNPushModule) new RNPushPackage().createNativeModules(context).get(0);

        module.sdkGetRegId();
        // The push answers: Huawei's on a thread of its own, the others and OPPO's retries on the main looper.
        Thread.sleep(500);
        // Nine seconds of looper time passes the last of OPPO's retries; Huawei's thread gets only
        // the 500 ms wall-clock sleep above, unlike the polling in the module test.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));

        module.getRegId(new Promise() {
            @Override
            public void resolve(Object value) {
                WritableMap map = (WritableMap) value;
                System.out.println("platform=" + map.getString("platform") + ", regId=" + map.getString("regId"));
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("rejected: " + code + " " + message);
            }
        });
    }
}
