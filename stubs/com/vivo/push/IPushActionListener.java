// Stand-in for vivo's push SDK: the listener of turnOnPush; state 0 is on.
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
