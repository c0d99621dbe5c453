// Stand-in for the game platform's SDK (sign-in and billing), which no registry serves: not the real SDK.
// The float window is only logged.
package com.zqhy.sdk.ui;

import android.content.Context;
import android.util.Log;

public class FloatWindowManager {
    private static final String TAG = "FloatWindowManager";
    private static FloatWindowManager instance;

    public static synchronized FloatWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    public void showFloat() {
        Log.i(TAG, "showFloat");
    }

    public void hideFloat() {
        Log.i(TAG, "hideFloat");
    }

    public void destroyFloat() {
        Log.i(TAG, "destroyFloat");
    }
}
