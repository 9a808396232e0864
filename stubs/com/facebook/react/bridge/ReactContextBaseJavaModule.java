// Stand-in for React Native's ReactContextBaseJavaModule: a native module built on the app's context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    /**
     * Drops reactContext; React Native's keeps it.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
