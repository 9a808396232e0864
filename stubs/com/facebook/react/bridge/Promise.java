// Stand-in for React Native's Promise: how a native method answers JavaScript.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    /**
     * Only this reject overload; React Native's Promise declares several more.
     */
    void reject(String code, String message);
}
