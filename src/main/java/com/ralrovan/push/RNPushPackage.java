/*
 * Registers the push bridge with React Native. Each createNativeModules call builds a fresh
 * RNPushModule on the given context and returns it as the list's only element, which the tests
 * read at index 0, and no view managers are offered.
 */
package com.ralrovan.push;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 推送模块注册 - 把 RNPushModule 交给 React Native
 */
public class RNPushPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNPushModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
