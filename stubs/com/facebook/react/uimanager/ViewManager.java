// Stand-in for React Native's ViewManager: an empty type, as the project registers no views.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
