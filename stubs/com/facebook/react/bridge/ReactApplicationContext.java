// Stand-in for React Native's ReactApplicationContext: a ContextWrapper around the application.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {

    /**
     * Wraps base as given; React Native's wraps base's application context.
     */
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
