package com.ellelix.kepansdkdemo;

import android.os.Build;

public class SystemUtil {
    // The device's Android release, e.g. "15".
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    // The device's model.
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
