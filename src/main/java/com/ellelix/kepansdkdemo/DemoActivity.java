/*
 * Hosts an HTML5 game in a WebView and connects it to the TsGameSDKApi account and payment SDK.
 * Once every requested permission is granted, initSdk runs; one second after init succeeds,
 * sdkLogin runs and its success stores username and token, then loadGame builds a signed query
 * through sign() and initGameEngine. The play page loads, and onPageFinished hands the re-signed
 * login_url to the page's checkanLogin function. The page answers through the "android" JavaScript
 * bridge: checkanLoginCallback leads to g2bLoginGame, and upload and pay reach sdk_upload and
 * sdk_pay. sdk_upload stores srvid, rolename and cproleid in fields, which sdk_pay later reads, so
 * upload must come before pay.
 */
package com.ellelix.kepansdkdemo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zqhy.sdk.callback.ExitCallBack;
import com.zqhy.sdk.callback.InitCallBack;
import com.zqhy.sdk.callback.LoginCallBack;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.callback.ReLoginCallBack;
import com.zqhy.sdk.model.PayParams;
import com.zqhy.sdk.platform.TsGameSDKApi;
import com.zqhy.sdk.ui.FloatWindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class DemoActivity extends Activity {
    private ImageView gameBgImageView;
    private WebView webView;
    private Activity activity = this;
    private static String TAG = "DemoActivity";
    private String appid;
    private String appkey;
    /**
     * Set only by a successful SDK login, together with token; loadGame builds no URL while either
     * is empty.
     */
    private String username;
    private String token;
    /**
     * srvid, rolename, cproleid and rolelevel come from the page's upload call; sdk_pay reads
     * srvid and rolename, so it depends on an earlier upload.
     */
    private String srvid;
    private String rolename;
    private String cproleid;
    private String rolelevel;

    private String subject;
    /**
     * Derived from the play URL in initGameEngine and then extended with the signed query;
     * onPageFinished passes it to the page on every finished load.
     */
    private String login_url;

    private String appName;

    private static final int PERMISSION_REQ_ID = 22;

    // Ask for Android device permissions at runtime.
    private static final String[] REQUESTED_PERMISSIONS =
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_activity_main);
        // initView runs before the permission check so that appid and appkey are loaded before
        // initSdk can run.
        initView();
        // The && chain stops at the first missing permission, whose check asks for all four at
        // once; the SDK then starts from onRequestPermissionsResult. It starts here only when all
        // four are already granted.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
        checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
        checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID) &&
        checkSelfPermission(REQUESTED_PERMISSIONS[3], PERMISSION_REQ_ID))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initSdk();
                }
            });
    }

    // Checks the permission; where it is not granted, requests REQUESTED_PERMISSIONS and answers false.
    private boolean checkSelfPermission(String permission, int requestCode) {
        Log.i(TAG, "checkSelfPermission " + permission + " " + requestCode);
        // Before API 23 permissions come from the manifest, so this returns true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + grantResults[0] + " " + requestCode);

        for(int i:grantResults){
            Log.w(TAG,"i-->"+i);
        }
        switch (requestCode) {
            case PERMISSION_REQ_ID: {
                // The SDK starts only if all four results are granted; any denial closes the
                // activity.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initSdk();
                        }
                    });
                } else {
                    finish();
                }
                break;
            }
        }
    }

    private void initView(){
        appid = getString(R.string.appid);
        appkey = getString(R.string.appkey);
        appName = getString(R.string.zy_app_name);

        gameBgImageView = findViewById(R.id.gameBg);


        webView =findViewById(R.id.root_web_view);
        // JavaScript must be on for the page to use the "android" bridge added below and for
        // evaluateJS calls.
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);

        configWebViewClient(webView);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDisplayZoomControls(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setEnableSmoothTransition(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setNeedInitialFocus(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setSupportZoom(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            webSetting.setSafeBrowsingEnabled(true);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Methods on this object are called from the page's JavaScript, not from the main thread,
        // which is why sdk_pay and evaluateJS move their work onto the UI thread.
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void pay(String args){
                sdk_pay(args);
            }

            @JavascriptInterface
            public void upload(String args){
                sdk_upload(args);
            }

            @JavascriptInterface
            public void logout(){
                Log.w(TAG,"logout--------------->");
            }

            @JavascriptInterface
            public void checkanLoginCallback(String args){
                Log.w(TAG,"------checkanLoginCallback--------->"+args);
                g2bLoginGame(args);
            }

        },"android");

    }

    private void initSdk(){
        TsGameSDKApi.getInstance().init(activity, appid, appkey, new InitCallBack() {
            @Override
            public void onInitSuccess() {
                // The relogin callback is registered before the first login, so the SDK can ask
                // for a new login later and each success reloads the game through sdkLogin.
                TsGameSDKApi.getInstance().registerReLoginCallBack(reLoginCallBack);
                Handler initSdkHandler = new Handler(getMainLooper());
                // The login is delayed by one second after init success rather than started at
                // once.
                initSdkHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sdkLogin();
                    }
                },1000);
            }

            @Override
            public void onInitFailure(String s) {

            }

            @Override
            public void onInitWarning(String s) {

            }
        });
    }
    ReLoginCallBack reLoginCallBack = new ReLoginCallBack() {
        @Override
        public void onReLogin() {
            sdkLogin();
        }
    };

    private void sdkLogin(){
        TsGameSDKApi.getInstance().login(activity, new LoginCallBack() {
            @Override
            public void onLoginSuccess(String appid, String username, String token) {
                // Storing the credentials before loadGame matters, because loadGame checks these
                // fields and puts them into the URL.
                DemoActivity.this.username = username;
                DemoActivity.this.token = token;

                loadGame();
            }

            @Override
            public void onLoginCancel() {

            }

            @Override
            public void onLoginFailure(String s) {

            }
        });
    }

    private void loadGame(){
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(token)){
            // The query lists username, appid and token, then sign() appends time, device_id,
            // sdk_sign, system_version and phone_model; initGameEngine takes its parameters apart
            // again.
            String url = getString(R.string.zy_app_url)+"?username="+username+"&appid="+appid+"&token="+token+sign();

            initGameEngine(webView,url);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The floating window is shown on resume, hidden on stop and destroyed on destroy,
        // following the activity's visibility.
        FloatWindowManager.getInstance(getApplicationContext()).showFloat();
        TsGameSDKApi.getInstance().onStatResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FloatWindowManager.getInstance(getApplicationContext()).hideFloat();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);
        TsGameSDKApi.getInstance().onStatPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FloatWindowManager.getInstance(getApplicationContext()).destroyFloat();
    }

    public void exitApp(){
        // On onExit the activity finishes and the process is killed; cancelling or continuing
        // leaves the game running.
        TsGameSDKApi.getInstance().exit(this, 1, new ExitCallBack() {
            @Override
            public void onExit() {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onContinueGame() {

            }
        }, null);
    }
    private void sdkLogout(){
    }
    /**
     * Runs on the bridge thread; the page sends JSON of the form {c, d:{amount, orderId,
     * data:{srvidname, cproleid, subject}}}, and only c == 0 starts a payment.
     */
    private void sdk_pay(String args){
        String server_name = "";
        String role_id = "";
        String role_name = "";
        float amount = 0;
        String order_id = "";
        try{
            JSONObject root = new JSONObject(args);

            int c = root.getInt("c");
            if(c == 0){
                JSONObject d = root.getJSONObject("d");
                // The amount arrives as an integer and is divided by 100, for example 600 becomes
                // 6.0.
                amount = d.getInt("amount") / 100f;
                order_id = d.getString("orderId");

                JSONObject data = d.getJSONObject("data");

                server_name = data.getString("srvidname");

                cproleid = data.getString("cproleid");
                role_id = cproleid;

                subject = data.getString("subject");
                // The role name is not in the pay message; it comes from the last upload.
                role_name = rolename;

                PayParams payParams = new PayParams();
                payParams.extendsinfo = order_id;
                payParams.username = username;
                payParams.token = token;
                // srvid is set only by sdk_upload; if no upload has arrived it is null, parseInt
                // throws, and the catch below prints the error so no payment starts.
                payParams.serverid = Integer.parseInt(srvid);
                payParams.amount = amount;
                payParams.role_id = role_id;
                payParams.role_name = role_name;
                payParams.product_name = subject;
                payParams.servername = server_name;
                payParams.out_trade_no = order_id;

                // The SDK's pay call is posted to the UI thread because this method runs on the
                // bridge thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TsGameSDKApi.getInstance().pay(activity, payParams, new PayCallBack() {
                            @Override
                            public void onPayCancel() {

                            }

                            @Override
                            public void onPayFailure(String s) {

                            }

                            @Override
                            public void onPaySuccess(String s) {

                            }
                        });
                    }
                });
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the role report sent by the page from the JSON's "data" object; a missing key throws a
     * JSONException, which is caught and printed, and any fields assigned before the missing key
     * keep their new values.
     */
    private void sdk_upload(String args){
        Log.w(TAG,"upload-->"+args);
        try{
            JSONObject root = new JSONObject(args);
            JSONObject data = root.getJSONObject("data");
            String power = data.getString("power");
            String currency = data.getString("currency");
            String vip = data.getString("vip");
            String action = data.getString("action");
            String pfid = data.getString("pfid");

            // These four values are stored in fields for later use by sdk_pay; the other values
            // read above are only held in local variables.
            srvid = data.getString("srvid");
            String srvid_name = data.getString("srvidname");
            rolename = data.getString("rolename");
            cproleid = data.getString("cproleid");
            rolelevel = data.getString("rolelevel");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Branches exist for enterGame, create_role and level_up; any other action falls
            // through with nothing done.
            switch (action){
                case "enterGame":{

                    break;
                }
                case "create_role":{

                    break;
                }
                case "level_up":{

                    break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds the query tail; sdk_sign here is the MD5 of sign_key + device_id + time, and
     * initGameEngine strips it and signs the whole parameter set again.
     */
    private String sign(){
        String device_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A missing device id is replaced by an empty string, so the URL and the hash do not
        // contain "null".
        if(device_id==null){
            device_id = "";
        }

        // The time is in whole seconds: 5000 ms becomes "5".
        String time = System.currentTimeMillis()/1000+"";
        String key = getString(R.string.sign_key);

        String sign = "";
        try {
            sign = Md5.getMD5(key+device_id+time);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String system_version = SystemUtil.getSystemVersion();

        String phone_model = SystemUtil.getSystemModel();
        if(phone_model == null){
            phone_model = "";
        }
         try {
            // URLEncoder turns spaces into "+", and these are changed to "%20", so a model "A B"
            // becomes "A%20B".
            phone_model =  URLEncoder.encode(new String(phone_model.getBytes(), "UTF-8"), "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        System.out.println("model---"+ phone_model);

        return "&time="+time+"&device_id="+ device_id+"&sdk_sign="+sign+"&system_version="+system_version+"&phone_model="+ phone_model;
    }

    private void configWebViewClient(WebView web){
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("----加载完毕");
                // Runs after every finished page load, giving the page the login URL that
                // initGameEngine prepared; initGameEngine sets login_url before it starts the
                // load.
                evaluateJS("checkanLogin",login_url);
            }
        });
    }

    /**
     * The WebView loads the bare play URL; the parameters of url are not sent to it but re-signed
     * into login_url, which onPageFinished passes to the page.
     */
    private void initGameEngine(WebView webView,String url){
        String play_url = getString(R.string.zy_app_url);
        // replace changes every "/play" in the URL, so "/x/play" gives "/x/login".
        login_url = play_url.replace("/play","/login");
        Log.w("play_url",play_url);
        gameBgImageView.setVisibility(View.GONE);
        webView.loadUrl(play_url);
        String key = getString(R.string.sign_key);
        // Everything after the first "?" is split into name=value pairs; split with limit 2 keeps
        // any "=" inside a value.
        String params = url.substring(url.indexOf("?")+1);
        String[] paramArray = params.split("&");
        TreeMap<String,String> kvMap = new TreeMap<>();
        String sdk_sign = "";
        int phone_model_index = 0;
        String phone_model = "";
        for(int i = 0;i < paramArray.length;i++){
            String param = paramArray[i];
            String[] arr = param.split("=", 2);
            System.out.println(arr);
            if(!arr[0].equals("sdk_sign")){
                if(arr[0].equals("phone_model")){
                    String phone = arr[1];
                    phone_model = "phone_model="+phone;
                    String decode = "";
                    try {
                       // The phone model is decoded before signing, so "A%20B" is signed as "A B".
                       decode = URLDecoder.decode(phone, "UTF-8").replaceAll("%20","\\+");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The TreeMap keeps keys in sorted order and replaces any earlier value of a
                    // repeated name.
                    kvMap.put(arr[0],decode);
                }else{
                    kvMap.put(arr[0],arr[1]);
                }
            }
        }

        // Parameters sorted by name, concatenated without separators, then the key appended, form the signed text.
        Iterator<String> it = kvMap.keySet().iterator();
        List<String> arrays = new ArrayList<>();
        while (it.hasNext()){
            String key_kv = it.next();
            String value = kvMap.get(key_kv);
            // sign() always adds phone_model, so its position in the sorted list is recorded here
            // before the encoded form is put back.
            arrays.add(key_kv+"="+value);
            if(key_kv.equals("phone_model")){
                phone_model_index = arrays.size() -1;
                System.out.println("phone_model_index--->"+phone_model_index);
            }
        }

        // For example, with appid=a, device_id=d, phone_model=A B, system_version=v, time=5,
        // token=t and username=u, the signed text is "appid=adevice_id=dphone_model=A
        // Bsystem_version=vtime=5token=tusername=u" followed by sign_key.
        String sortInfo = TextUtils.join("",arrays) + key;
        try {
            sdk_sign = Md5.getMD5(sortInfo);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The URL keeps the still-encoded phone model.
        arrays.set(phone_model_index,phone_model);

        // The signature goes last, after the sorted pairs, so the query reads
        // appid=a&device_id=d&phone_model=A%20B&...&username=u&sdk_sign=<hash>.
        arrays.add("sdk_sign="+sdk_sign);

        String args = TextUtils.join("&",arrays);

        login_url = login_url+"?"+args;
    }

    /**
     * Called from the page with the result of checkanLogin; c == 0 carries an openId, and any
     * other c carries a message in "m".
     */
    private void g2bLoginGame(String args) {
        try{
            JSONObject root = new JSONObject(args);
            int c = root.getInt("c");

            if(c == 0){

                JSONObject data = root.getJSONObject("d");
                String openId = data.getString("openId");
                String gameUrl = getString(R.string.zy_app_url);
                // "/x/play" becomes "/x/game?openId=abc" for openId abc.
                gameUrl = gameUrl.replace("/play","/game");
                String url = gameUrl +"?openId="+openId;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url",url);
                jsonObject.put("data",openId);
                jsonObject.put("platform","wd");
                // The page's g2bLogin function gets the game URL, the openId and the fixed
                // platform value "wd" as one JSON string.
                evaluateJS("g2bLogin",jsonObject.toString());
            }else{
                final String msg = root.getString("m");

                // The dialog is posted to the UI thread because this runs on the bridge thread;
                // its button only closes the dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(DemoActivity.this)
                                .setTitle("温馨提示")
                                .setMessage(msg)
                                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Calls a global JavaScript function with one string argument; it runs on the UI thread, and
     * below KitKat nothing is run.
     */
    public void evaluateJS(final String functionName, final String arg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Escape the argument so it stays inside the single-quoted JavaScript string.
                String safeArg = arg == null ? null : arg.replace("\\","\\\\").replace("'","\\'");
                // A null argument is passed as the text 'null'; for checkanLogin with login_url
                // "a?b" the code run is checkanLogin('a?b').
                String js_str = "javascript:"+functionName+"("+"'"+safeArg+"'"+");";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js_str, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("value---"+value);
                        }
                    });
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the activity directly: it opens the SDK exit flow and returns true
        // so the default back action is skipped.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
