// Stand-in for the game platform's SDK (sign-in and billing), which no registry serves: not the real SDK.
package com.zqhy.sdk.callback;

public interface InitCallBack {
    void onInitSuccess();

    void onInitFailure(String message);

    void onInitWarning(String message);
}
