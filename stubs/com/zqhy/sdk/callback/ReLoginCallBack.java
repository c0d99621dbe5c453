// Stand-in for the game platform's SDK (sign-in and billing), which no registry serves: not the real SDK.
package com.zqhy.sdk.callback;

public interface ReLoginCallBack {
    void onReLogin();
}
