// Stand-in for React Native's WritableMap: the map handed to JavaScript.
package com.facebook.react.bridge;

/**
 * Strings only; React Native's map also takes numbers, booleans, maps and arrays.
 */
public interface WritableMap {

    void putString(String key, String value);

    String getString(String key);
}
