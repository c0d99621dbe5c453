// Stand-in for the game platform's SDK (sign-in and billing), which no registry serves: not the real SDK.
// Init succeeds, login signs in a guest with a fresh token, pay always answers unpaid, exit confirms.
package com.zqhy.sdk.platform;

import android.app.Activity;
import android.util.Log;

import com.zqhy.sdk.callback.ExitCallBack;
import com.zqhy.sdk.callback.InitCallBack;
import com.zqhy.sdk.callback.LoginCallBack;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.callback.ReLoginCallBack;
import com.zqhy.sdk.model.PayParams;

import java.util.UUID;

public class TsGameSDKApi {
    private static final String TAG = "TsGameSDKApi";
    private static final TsGameSDKApi instance = new TsGameSDKApi();
    private String appid;
    private ReLoginCallBack reLoginCallBack;

    public static TsGameSDKApi getInstance() {
        return instance;
    }

    public void init(Activity activity, String appid, String appkey, InitCallBack callBack) {
        Log.i(TAG, "init appid=" + appid);
        this.appid = appid;
        callBack.onInitSuccess();
    }

    public void registerReLoginCallBack(ReLoginCallBack callBack) {
        Log.i(TAG, "registerReLoginCallBack");
        reLoginCallBack = callBack;
    }

    public void login(Activity activity, LoginCallBack callBack) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "login guest");
        callBack.onLoginSuccess(appid, "guest", token);
    }

    public void pay(Activity activity, PayParams params, PayCallBack callBack) {
        Log.i(TAG, "pay out_trade_no=" + params.out_trade_no + " amount=" + params.amount
                + " serverid=" + params.serverid + " servername=" + params.servername
                + " role_id=" + params.role_id + " role_name=" + params.role_name
                + " product_name=" + params.product_name + " username=" + params.username);
        callBack.onPayFailure("unpaid");
    }

    public void exit(Activity activity, int type, ExitCallBack callBack, Object extra) {
        Log.i(TAG, "exit");
        callBack.onExit();
    }

    public void onStatResume(Activity activity) {
        Log.i(TAG, "onStatResume");
    }

    public void onStatPause(Activity activity) {
        Log.i(TAG, "onStatPause");
    }
}
