package com.ellelix.kepansdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

// The app's host: starts DemoActivity in Robolectric and plays the device's and the game page's part.
// Run as: mvn -q test -Dtest=DemoHost -Dpage=<file>, the file one step a line:
// checkanLoginCallback|upload|pay <json> and logout (both called on a bridge thread), relogin, back.
@RunWith(RobolectricTestRunner.class)
public class DemoHost {
    private DemoActivity activity;
    private WebView webView;
    private String lastJs;
    private AlertDialog lastDialog;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("> permission request " + String.join(", ", request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        webView = activity.findViewById(R.id.root_web_view);
        loadPage();
        Object page = shadowOf(webView).getJavascriptInterface("android");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            String[] step = line.trim().split(" ", 2);
            System.out.println("> " + line);
            if (step[0].equals("relogin")) {
                activity.reLoginCallBack.onReLogin();
                loadPage();
            } else if (step[0].equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                System.out.println("> finishing: " + activity.isFinishing());
            } else if (!step[0].isEmpty()) {
                callBridge(page, step);
            }
            show();
        }
    }

    // Calls the page's bridge on its own thread, as the WebView does.
    private void callBridge(Object page, String[] step) throws Exception {
        Exception[] failure = new Exception[1];
        Thread bridge = new Thread(() -> {
            try {
                if (step.length > 1) {
                    page.getClass().getMethod(step[0], String.class).invoke(page, step[1]);
                } else {
                    page.getClass().getMethod(step[0]).invoke(page);
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    // Runs past the 1 s login delay, then tells the WebView's client that the page finished (it loads nothing here).
    private void loadPage() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowWebView web = shadowOf(webView);
        System.out.println("> WebView loaded " + web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        show();
    }

    // Prints the newest JavaScript the app evaluated and a new dialog.
    private void show() {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && !js.equals(lastJs)) {
            System.out.println("> page runs " + js);
        }
        lastJs = js;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog) {
            System.out.println("> dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        lastDialog = dialog;
    }
}
