/*
 * Robolectric tests that start DemoActivity, play the game page's part and check what the activity
 * does in return. launch() builds the activity and answers its permission request, and it must run
 * first because it sets the shared controller, activity and webView fields. startGame() goes on
 * past the one-second login delay, fires the page-finished callback by hand and returns the
 * JavaScript bridge object registered as "android". The tests call that object's methods by
 * reflection. They then check the JavaScript the activity evaluated, its dialogs and the log lines
 * written by the stubbed SDK and float window.
 */
package com.ellelix.kepansdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    /**
     * The activity is expected to load this address once the login delay ends; the login and game
     * addresses asserted below use the same host.
     */
    private static final String PLAY_URL = "http://localhost:8080/play";
    private ActivityController<DemoActivity> controller;
    private DemoActivity activity;
    private WebView webView;

    // Launches the app and answers its permission request; returns the request.
    private ShadowActivity.PermissionsRequest launch(int answer) {
        // setup() runs create, start and resume, so the permission request has already been made
        // when it is read on the next lines.
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.root_web_view);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, so each test is either all granted or
        // all denied.
        Arrays.fill(results, answer);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    // Launches, grants, runs past the login delay and lets the page finish loading.
    private Object startGame() {
        launch(PackageManager.PERMISSION_GRANTED);
        // Exactly one second is enough: the first test shows nothing loads at 990 ms and the page
        // loads at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric's WebView fetches nothing, so the page-finished callback is called directly;
        // this is what makes the activity evaluate its checkanLogin JavaScript.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PLAY_URL);
        return shadowOf(webView).getJavascriptInterface("android");
    }

    // The argument of the newest JavaScript call, unescaped.
    private String lastJsArgument(String function) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "javascript:" + function + "('";
        assertTrue(js, js.startsWith(prefix) && js.endsWith("');"));
        // Strips the prefix and the three-character tail "');", then undoes the quoting; for
        // example, javascript:g('op\'1'); gives op'1.
        return js.substring(prefix.length(), js.length() - 3).replace("\\'", "'").replace("\\\\", "\\");
    }

    /**
     * Collects the messages logged under one tag in the order they were written, so tests can
     * compare exact call sequences.
     */
    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startAsksPermissionsThenLogsInAndLoadsGameAfterOneSecond() {
        ShadowActivity.PermissionsRequest request = launch(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE"), Arrays.asList(request.requestedPermissions));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameBg).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(PLAY_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.gameBg).getVisibility());
    }

    @Test
    public void refusedPermissionFinishes() {
        launch(PackageManager.PERMISSION_DENIED);
        // Two seconds is past the login delay, so the null URL shows that a refusal stops the load
        // rather than only delaying it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageGetsLoginUrlSignedOverSortedParameters() throws Exception {
        // A fixed model and ANDROID_ID make the URL prefix predictable; the space in "Pixel 7"
        // shows up percent-encoded as Pixel%207.
        ShadowBuild.setModel("Pixel 7");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        startGame();
        String url = lastJsArgument("checkanLogin");
        assertTrue(url, url.startsWith("http://localhost:8080/login?appid=0&device_id=a1b2c3&phone_model=Pixel%207&system_version="));
        List<String> params = new ArrayList<>(Arrays.asList(url.substring(url.indexOf('?') + 1).split("&")));
        // The last key=value pair is the signature; the others must already be in natural String
        // order, with username last.
        String sign = params.remove(params.size() - 1);
        List<String> sorted = new ArrayList<>(params);
        sorted.sort(null);
        assertEquals(sorted, params);
        assertTrue(params.get(params.size() - 1).startsWith("username=guest"));
        // The signed text is every pair joined with no separator, using the unencoded model,
        // followed by "sign_key", for example "appid=0device_id=a1b2c3phone_model=Pixel
        // 7…username=guest…sign_key".
        String signed = String.join("", params).replace("Pixel%207", "Pixel 7") + "sign_key";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) reads the digest as positive, and %032x keeps leading zeros, so this is
        // the same 32-digit form Md5.getMD5 produces.
        assertEquals("sdk_sign=" + String.format("%032x", new BigInteger(1, md5)), sign);
    }

    @Test
    public void loginAnswerOpensGameOrShowsMessage() throws Exception {
        Object page = startGame();
        // Code c 0 is the success answer. The quote in openId checks that the activity escapes it
        // in the g2bLogin call and that lastJsArgument restores it.
        page.getClass().getMethod("checkanLoginCallback", String.class).invoke(page, "{\"c\":0,\"d\":{\"openId\":\"op'1\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject login = new JSONObject(lastJsArgument("g2bLogin"));
        assertEquals("http://localhost:8080/game?openId=op'1", login.getString("url"));
        assertEquals("op'1", login.getString("data"));
        assertEquals("wd", login.getString("platform"));
        // A successful answer must not open any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The WebView calls the bridge on its own thread.
        Thread bridge = new Thread(() -> {
            try {
                page.getClass().getMethod("checkanLoginCallback", String.class).invoke(page, "{\"c\":3,\"m\":\"账号异常\"}");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // The failure answer (c 3 with message m) is sent from another thread; join then idle
        // makes sure anything it posted to the main looper has run before the dialog is read.
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertEquals("账号异常", shadowOf(dialog).getMessage().toString());
        assertEquals("我知道了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void payUsesRoleFromLastUploadAndFailsQuietlyBeforeIt() throws Exception {
        Object page = startGame();
        String pay = "{\"c\":0,\"d\":{\"amount\":650,\"orderId\":\"o-9\",\"data\":"
                + "{\"srvidname\":\"S2\",\"cproleid\":\"r-7\",\"subject\":\"gems\"}}}";
        // This pay call comes before any upload, so no role is known yet and the SDK must not be
        // asked to pay at all.
        page.getClass().getMethod("pay", String.class).invoke(page, pay);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logs("TsGameSDKApi").stream().anyMatch(m -> m.startsWith("pay")));

        // Only this upload carries srvid 12 and rolename Ann; the pay log below must take serverid
        // and role_name from it.
        page.getClass().getMethod("upload", String.class).invoke(page, "{\"data\":{\"power\":\"1\",\"currency\":\"2\",\"vip\":\"0\","
                + "\"action\":\"level_up\",\"pfid\":\"wd\",\"srvid\":\"12\",\"srvidname\":\"S2\",\"rolename\":\"Ann\","
                + "\"cproleid\":\"r-7\",\"rolelevel\":\"8\"}}");
        page.getClass().getMethod("pay", String.class).invoke(page, pay);
        shadowOf(Looper.getMainLooper()).idle();
        // Amount 650 from the page is logged as 6.5, that is, divided by 100; username=guest comes
        // from the stub's login.
        assertTrue(logs("TsGameSDKApi").contains("pay out_trade_no=o-9 amount=6.5 serverid=12 servername=S2"
                + " role_id=r-7 role_name=Ann product_name=gems username=guest"));
    }

    @Test
    public void logoutIsLogged() throws Exception {
        Object page = startGame();
        page.getClass().getMethod("logout").invoke(page);
        assertTrue(logs("DemoActivity").contains("logout--------------->"));
    }

    @Test
    public void backExitsThroughSdk() {
        startGame();
        // The stubbed SDK's exit confirms at once through onExit, so one back press both finishes
        // the activity and kills the process.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void reLoginLoadsGameAgain() {
        startGame();
        // Loading another page first means the assertion below can only pass if re-login loads the
        // game address again.
        webView.loadUrl("about:blank");
        activity.reLoginCallBack.onReLogin();
        assertEquals(PLAY_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void floatWindowAndStatsFollowLifecycle() {
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        // Permissions are never answered here, so only lifecycle effects are checked: the float
        // window is shown, hidden and destroyed in that order, and stats resume then pause.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("showFloat", "hideFloat", "destroyFloat"), logs("FloatWindowManager"));
        assertEquals(Arrays.asList("onStatResume", "onStatPause"), logs("TsGameSDKApi"));
    }
}
