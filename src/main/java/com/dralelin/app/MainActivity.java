/*
 * Runs a full-screen WebView game shell around the DralelinSdk classes. onCreate builds the views
 * and then initialises the SDK with a listener. A successful init starts login, the login result
 * supplies the URL the WebView loads, and a loading overlay covers the page until that page
 * finishes. The page calls back through a JavaScript bridge to pay, report role data and read the
 * battery level. Lifecycle, back-key, touch, permission and activity-result callbacks are also
 * forwarded to the DralelinSdk singleton.
 */
package com.dralelin.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dralelin.app.uitls.BaseSDKUtils;
import com.dralelin.sdk.AimiSdkAccount;
import com.dralelin.sdk.AimiSdkPay;
import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.platform.AimiSdkResultListener;
import com.dralelin.sdk.utils.AimiResourceUtil;
import com.dralelin.sdk.utils.AimiStringUtils;

import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * Hosts the game page in a WebView and forwards lifecycle, key and touch events to the DralelinSdk
 * singleton.
 */
public class MainActivity extends Activity {

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String TAG = BaseSDKUtils.TAG;
    private ImageView bgImage;
    String deviceId;
    String macId;
    /**
     * Empty until the first successful login, then holds the https URL of the game page.
     */
    private String mHomeUrl = "";
    /**
     * Loading overlay. It is shown when the SDK asks for a fresh login (result 8, or
     * switch-account 27 or 28) and hidden when a page finishes loading.
     */
    private RelativeLayout relativeLayout;
    /**
     * Created in initView and set back to null in onDestroy.
     */
    private WebView mX5WebView;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    finish();
                    break;
            }
        }
    };

    /**
     * SDK 初始化
     */
    private void initApp() {

        // The listener's callbacks dereference mX5WebView and relativeLayout, which is why
        // onCreate calls initSdk before this method.
        DralelinSdk.getInstance().init(this, new AimiSdkResultListener() {
            @Override
            public void onLoginResult(AimiLoginResult result) {
                Log.e(TAG, "MainActivity登录成功，url:" + result.getUrl());
                Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                mHomeUrl = "https:" + result.getUrl();
                mX5WebView.loadUrl(mHomeUrl);

                // 添加缓存
                WebViewCacheInterceptorInst.getInstance().loadUrl(mHomeUrl, mX5WebView.getSettings().getUserAgentString());
            }

            @Override
            public void onPayResult(AimiPayResult aimiPayResult) {
                //支付结果，注意支付操作是异步，如果需要处理,请在此处处理
                /**
                 * 错误码常量,10代表支付失败，20代表支付成功，11代表取消支付
                 */
                Log.e(TAG, "支付结果，errorCode:" + aimiPayResult.getErrorCode());
                if (aimiPayResult.getErrorCode() == 20
                        || aimiPayResult.getErrorCode() == 11) {

                } else if (aimiPayResult.getErrorCode() == 10) {

                }
            }

            @Override
            public void onResult(int code, String msg) {


                Log.e(TAG, "结果：paramInt=" + code + ",paramString:" + msg);
                // Codes not listed here are only logged. Codes 1 and 8 both start login. Code 8
                // also shows the overlay again, and onPageFinished hides it once the new page has
                // loaded.
                switch (code) {
                    case 1:
                        //初始化成功  可调用登陆接口
                        AimiSdkAccount.getInstance().login(MainActivity.this);
                        break;

                    case 2:
                        Toast.makeText(MainActivity.this, "初始化失败", Toast.LENGTH_SHORT).show();
                        break;

                    case 8:
                        AimiSdkAccount.getInstance().login(MainActivity.this);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    // Codes 5 and -10003 show the SDK's message and then ask for login again.
                    case 5://登录失败，切账号可以选择重新登录,错误码为5
                    case -10003: //账号验证失败 错误，需要重新登录
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        AimiSdkAccount.getInstance().login(MainActivity.this);
                        break;
                    // Code 15 asks the player to confirm quitting through setDia.
                    case 15: //重复登录失败，游戏需要注销账号
                        setDia();
                        break;
                }
                Log.e(TAG, "结果：code=" + code + ",msg:" + msg);
            }

            @Override
            public void onSwitchAccountResult(int code, AimiLoginResult loginResult, String msg) {
                /**code代表结果状态码
                 AIMI_SDK_SWITCH_ACCOUNT_SUCCESS   27
                 AIMI_SDK_SWITCH_ACCOUNT_FAIL     28
                 */
                switch (code){

                    case 27:
                        AimiSdkAccount.getInstance().login(MainActivity.this);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;

                    case 28:
                        AimiSdkAccount.getInstance().login(MainActivity.this);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }


    /**
     * 初始化SDK和界面
     */
    private void initSdk() {

        // Immersive sticky mode hides the status and navigation bars, and an edge swipe only shows
        // them briefly. The LAYOUT flags keep the content sized as if the bars were hidden, so the
        // page does not jump when they appear.
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(uiOptions);


        // Views are looked up by resource name at run time through AimiResourceUtil.
        bgImage = (ImageView) findViewById(AimiResourceUtil.getId(this, "bg_image"));
        relativeLayout = (RelativeLayout) this.findViewById(AimiResourceUtil.getId(this, "rl_bg_image"));


        initView();
    }


    @SuppressLint("JavascriptInterface")
    private void initView() {
        mX5WebView = (WebView) findViewById(AimiResourceUtil.getId(this, "mWebview"));
        mX5WebView.setVisibility(View.VISIBLE);
        // Colour 0 is fully transparent, so whatever lies beneath the WebView shows through where
        // the page draws nothing.
        mX5WebView.setBackgroundColor(0);

        // An initial scale of 100 means 100 percent. Together with text zoom 100, the page's font
        // size does not follow the system font-size setting.
        mX5WebView.setInitialScale(100);
        mX5WebView.getSettings().setJavaScriptEnabled(true);
        mX5WebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 与js交互
        mX5WebView.addJavascriptInterface(new JavaScriptInterface(), "androidObject");
        //清除缓存
        mX5WebView.clearCache(true);
        // DOM storage must be on for pages that use localStorage or sessionStorage.
        mX5WebView.getSettings().setDomStorageEnabled(true);
        // Wide viewport plus overview mode lays the page out at its declared width and then zooms
        // out to fit the screen.
        mX5WebView.getSettings().setUseWideViewPort(true);
        mX5WebView.getSettings().setLoadWithOverviewMode(true);//自适应屏幕
        // Built-in zoom enables pinch gestures. The on-screen zoom buttons are switched off
        // separately.
        mX5WebView.getSettings().setBuiltInZoomControls(true);
        mX5WebView.getSettings().setTextZoom(100);
        mX5WebView.getSettings().setDisplayZoomControls(false);//不显示网页放大缩小按钮
        mX5WebView.setFocusable(true);
        mX5WebView.setFocusableInTouchMode(true);
        mX5WebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // INVISIBLE hides the overlay but keeps its place in the layout, so a later login
                // can simply make it visible again.
                relativeLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                BaseSDKUtils.logD(TAG, "onPageStarted URL==" + url);
                super.onPageStarted(view, url, bitmap);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // 证书错误时按系统默认处理，取消加载
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            // These overrides delegate to super. No request is intercepted here, and links keep
            // loading inside this WebView.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // 系统自带JS弹框
        mX5WebView.setWebChromeClient(new WebChromeClient() {
            // Replaces the default alert with a dialog that back or an outside touch cannot
            // dismiss. The page's script waits until OK calls result.confirm(). Returning true
            // tells the WebView the alert has been handled, so it shows none of its own.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle("Tips");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();

                    }
                });
                b.setCancelable(false);
                b.create().show();
                return true;
            }
        });
    }


    /**
     * Exit confirmation used for SDK result 15. Quit runs this activity's own teardown (SDK and
     * WebView) and then ends the whole process with status 0. Cancel only closes the dialog.
     */
    private void setDia() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认退出游戏吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onDestroy();
                System.exit(0);
            }

        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The SDK sees every touch first. The return value still comes from normal dispatch, so the
     * SDK's handling does not consume the event here.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        DralelinSdk.getInstance().dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the SDK after the activity's own handling.
        DralelinSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
        DralelinSdk.getInstance().onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DralelinSdk.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Order matters. The content view comes first, then the views and WebView (initSdk), then SDK
     * init, whose callbacks need those views, and only then the SDK's onCreate hook.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AimiResourceUtil.getLayoutId(this,"activity_main"));
        BaseSDKUtils.isLog(false);
        // The screen stays on while this activity is visible, and the window resizes when the soft
        // keyboard opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initSdk(); //初始化一些布局
        initApp(); //初始化爱米SDK

        DralelinSdk.getInstance().onCreate(savedInstanceState);
    }

    /**
     * Also called directly from setDia before System.exit. The WebView is removed from its parent
     * first, because WebView.destroy expects it to be out of the view tree. Scripts are then
     * stopped by disabling JavaScript and loading about:blank. The clients are cleared so no
     * callback reaches the finishing activity, and finally the WebView is destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();
        DralelinSdk.getInstance().onDestroy();
        if (mX5WebView != null) {
            mX5WebView.clearHistory();
            mX5WebView.clearCache(true);
            ViewParent parent = mX5WebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mX5WebView);
            }

            /**
             * 加载了js html等需要释放
             */
            mX5WebView.getSettings().setJavaScriptEnabled(false);
            mX5WebView.loadUrl("about:blank");
            mX5WebView.stopLoading();
            mX5WebView.setWebChromeClient(null);
            mX5WebView.setWebViewClient(null);
            if (mX5WebView != null) {
                mX5WebView.destroy();
            }
            // Setting the field to null makes any second call skip this whole block.
            mX5WebView = null;
        }
    }

    /**
     * The back key is consumed here. The SDK receives it and true is returned, so the default
     * key-down handling is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DralelinSdk.getInstance().onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DralelinSdk.getInstance().onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
        DralelinSdk.getInstance().onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DralelinSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onRestart() {
        super.onRestart();
        DralelinSdk.getInstance().onRestart();
    }

    public void onResume() {
        super.onResume();
        DralelinSdk.getInstance().onResume();
    }

    protected void onStart() {
        super.onStart();
        DralelinSdk.getInstance().onStart();
    }

    public void onStop() {
        super.onStop();
        DralelinSdk.getInstance().onStop();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DralelinSdk.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * 支付
     *
     * @param json
     */
    public void pay(String json) {
        // Expects a JSON object holding orderInfo and roleInfo objects. Any missing key or wrong
        // type throws inside this try, the stack trace is printed, and AimiSdkPay.pay is never
        // reached.
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject jsonObject1 = jsonObject.getJSONObject("orderInfo");
            JSONObject jsonObject2 = jsonObject.getJSONObject("roleInfo");
            if (TextUtils.isEmpty(json)) {
                Toast.makeText(MainActivity.this, "支付失败，请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            AimiSdkPay.getInstance().setNeedOrder(false);
            AimiPayParams payParams = new AimiPayParams();
            payParams.setOrderid(jsonObject1.getString("orderid"));
            // amount and radio are read as ints and turned back into strings. 600, or "600" (which
            // org.json coerces), becomes "600", while 6.5 is truncated to "6".
            payParams.setAmount(String.valueOf(jsonObject1.getInt("amount")));
            payParams.setCount(jsonObject1.getInt("count"));
            payParams.setGameCount(jsonObject1.getInt("gameCount"));
            // The page must send this value under the key radio.
            payParams.setRatio(String.valueOf(jsonObject1.getInt("radio")));
            payParams.setRoleid(jsonObject2.getString("roleId"));
            payParams.setRolename(jsonObject2.getString("roleName"));
            payParams.setServerid(jsonObject2.getString("serverId"));
            payParams.setServername(jsonObject2.getString("serverName"));
            payParams.setProductid(jsonObject1.getString("productid"));
            payParams.setProductname(jsonObject1.getString("productName"));
            payParams.setProductDesc(jsonObject1.getString("productDesc"));
            payParams.setCurrencyName(jsonObject1.getString("currencyName"));
            payParams.setRemarks(jsonObject1.getString("remarks"));
            payParams.setVip(jsonObject2.getString("vip"));
            payParams.setLevel(jsonObject2.getString("level"));
            payParams.setBalance(jsonObject2.getString("balance"));
            payParams.setPartyName(jsonObject2.getString("partyName"));
            payParams.setRoleCreateTime(jsonObject2.getString("roleCreateTime"));
            // The page's payToken goes into the sign field, and timestamp is passed through as a
            // string.
            payParams.setSign(jsonObject1.getString("payToken"));
            payParams.setTimestamp(jsonObject1.getString("timestamp"));
            AimiSdkPay.getInstance().pay(payParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //js交互函数
    public class JavaScriptInterface {

        /**
         * Exposed to the page as androidObject.channelPay. WebView calls bridge methods on its own
         * background thread, not the main thread, so pay runs there too.
         */
        @JavascriptInterface
        public void channelPay(String data) {
            Log.i(TAG, "pay channelPay");
            pay(data);
        }

        /**
         * 报角色数据
         *
         * @param data
         */
        @JavascriptInterface
        public void reportRoleInfo(String data) {
            // setNeedSubmitRole(false) is applied first. Every key below must then be present,
            // since getString throws on a missing key and submitData is skipped. Non-string values
            // are coerced, so a level of 88 is sent as "88".
            try {
                Log.i(TAG, data);
                AimiSdkAccount.getInstance().setNeedSubmitRole(false);
                JSONObject content = new JSONObject(data);
                AimiRoleData roleData = new AimiRoleData(); //上报数据参数
                roleData.setRoleType(content.getString("roleType"));
                roleData.setRoleCreateTime(content.getString("roleCreateTime"));
                roleData.setRoleId(content.getString("roleId"));
                roleData.setRoleName(content.getString("roleName"));
                roleData.setServerId(content.getString("serverId"));
                roleData.setServerName(content.getString("serverName"));
                roleData.setLevel(content.getString("level"));
                roleData.setZs(content.getString("zs"));
                roleData.setVip(content.getString("vip"));
                roleData.setPower(content.getString("power"));
                roleData.setJob(content.getString("job"));
                roleData.setJobID(content.getString("jobId"));
                // The key names differ from the setters here: roleGender feeds setSex, jobId feeds
                // setJobID and friendlist feeds setFriendList.
                roleData.setSex(content.getString("roleGender"));
                roleData.setBalance(content.getString("balance"));
                // 公会相关数据
                roleData.setPartyId(content.getString("partyId"));
                roleData.setPartyName(content.getString("partyName"));
                roleData.setFriendList(content.getString("friendlist"));
                roleData.setPartyRoleId(content.getString("partyRoleId"));
                roleData.setPartyRoleName(content.getString("partyRoleName"));
                AimiSdkAccount.getInstance().submitData(roleData, MainActivity.this);
                // Logged only when submitData returned without throwing.
                Log.i(TAG, "上报成功");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // h5调用方法
        // 返回：电量,格式："88"
        @JavascriptInterface
        public String getBattery() {
            // If reading the level throws, the page receives "0" instead.
            try {
                String currentBatteryLevel = AimiStringUtils.getCurrentBatteryLevel(MainActivity.this);
                Log.e(TAG,"电量："+currentBatteryLevel);
                return currentBatteryLevel;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "0";
        }
    }

}
