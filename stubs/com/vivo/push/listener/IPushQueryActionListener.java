// Stand-in for vivo's push SDK: the listener of getRegId.
package com.vivo.push.listener;

public interface IPushQueryActionListener {

    void onSuccess(String regId);

    void onFail(Integer code);
}
