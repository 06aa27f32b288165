/*
 * Hosts an H5 game in a WebView and bridges it to the login and payment SDK in both directions.
 * onCreate sets up the views, checks the network, installs the WebView clients and settings, and
 * then starts the SDK. The SDK's init-success callback loads the game page built from pid and rid.
 * SDK results reach the page as javascript: URLs that call page functions such as onLoginSuccess
 * or onPaySuccess. The page calls native code through the JsInterface object, and several of its
 * methods post their work to the main-thread handler because bridge methods run on a WebView
 * background thread. Page-load callbacks drive one screen state through setCondition.
 */
package com.syvotor.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anfeng.pay.AnFengSDK;
import com.anfeng.pay.entity.OrderInfo;
import com.anfeng.pay.inter.AnFengSDKListener;
import com.anfeng.pay.utils.ACache;
import com.anfeng.paysdk.demo.R;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Activity implements View.OnClickListener {
    /**
     * The WebView is shared by the SDK listener, the bridge and the page-state callbacks, so it
     * must be assigned in initView before any of them runs.
     */
    WebView mWebView;
    private ImageView iv_splash;
    private ProgressBar pb;
    /**
     * Key names of the JSON object that getJsCallback builds for the page.
     */
    private final String CALLBACK = "callback";
    private final String MSG = "msg";
    /**
     * Holds page tokens keyed by appId; written by setToken and read back by getToken.
     */
    ACache mACache;
    /**
     * Appended to the user agent and also used as the bridge name, so the page can both detect
     * this shell and reach JsInterface as window.anfeng_sdk.
     */
    private static final String AN_FAN = "anfeng_sdk";
    private boolean isTest = true;
    /**
     * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads it so that a
     * failed load keeps the error view instead of switching to the game.
     */
    private boolean isPageError = false;
    public static final String TAG = "GameActivity";
    public static final String PID = "pid";
    private LinearLayout ll_loading;
    /**
     * Static, so its value outlives this activity instance for as long as the process lives.
     */
    private static boolean isFirst = true;
    //异常情况
    public static final int ERROR_CONDITION = 1;
    //加载中情况
    public static final int LOADING_CONDITION = 2;
    //成功情况
    public static final int SUCCEED_CONDITION = 3;
    /**
     * Error panel; its text view doubles as the retry button handled in onClick.
     */
    private RelativeLayout mRlError;
    private TextView mTvError;
    public static final int DELAYED_TIME = 1000;
    private GlobalScreenShot mScreenshot;
    public static final int CHANGE_USER = 1001;
    /**
     * Created on the UI thread, so its runnables run on the main looper; bridge methods and SDK
     * callbacks post here before touching views or the SDK. A CHANGE_USER message calls
     * changeAccount.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //切换账号，相当于重新登录
                case CHANGE_USER:
                    AnFengSDK.changeAccount(GameActivity.this);
                    LogUtil.e(TAG, "切换账号进行重新登录");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initView finds mWebView, which the client and settings steps use, and
        // sdkInit comes last so its callbacks load into a WebView that is already configured.
        super.onCreate(savedInstanceState);
        //保持屏幕常亮 不息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game);
        //初始化控件
        initView();
        //初始化网络状态
        initNetWork();
        //初始化客户端
        initWebClient();
        //初始化webView的设置
        initWebViewSettings();
        // Each callback below reports an SDK event to the page by loading a javascript: URL; most
        // wrap the call in try/catch and only print failures.
        AnFengSDK.sdkInit(this, new AnFengSDKListener() {
            /**
             * 初始化成功回调
             *
             * @param pid pid
             * @param rid rid
             */
            @Override
            public void onInitSuccess(String pid, String rid) {
                // The game URL ends in pid and rid joined by a hyphen, for example pid 12 and rid
                // 3 give a path ending in bridge/12-3. The pid is then sent back to the SDK.
                LogUtil.e(TAG, "onInitSuccess,pid" + pid + ",rid:" + rid);
                try {
                    String url = "https://h5game.sdkhost.example/bridge/" + pid + "-" + rid;
                    mWebView.loadUrl(url);
                    //sdk初始化成功后发送pid
                    AnFengSDK.sendPid(pid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 初始化失败回调
             *
             * @param errorMsg 初始化错误信息
             */
            @Override
            public void onInitFailure(String errorMsg) {
                try {
                    // Calls the page's callback function with one JSON object, for example
                    // {"callback":"onInitFailure","msg":"..."}; msg is left out when the error
                    // text is empty.
                    mWebView.loadUrl("javascript:" + CALLBACK + "(" + getJsCallback("onInitFailure", errorMsg) + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * 登录成功回调
             *
             * @param openId OpenId
             * @param token  token
             */
            @Override
            public void onLoginSuccess(String openId, String token) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put(CALLBACK, "onLoginSuccess");
                    JSONObject msg = new JSONObject();
                    msg.put("openId", openId);
                    msg.put("token", token);
                    jo.put(MSG, msg.toString());
                    LogUtil.e(TAG, "onLoginSuccess,openId:" + openId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoginSuccess(String userJson) {
                try {
                    LogUtil.e(TAG, "onLoginSuccess:用户数据:" + userJson);
                    // userJson is placed into the script as it stands, unquoted, so it must
                    // already be a valid JavaScript literal such as a JSON object.
                    mWebView.loadUrl("javascript:" + "onLoginSuccess" + "(" + userJson + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 登录失败回调
             *
             * @param errorMsg 登录错误信息
             */
            @Override
            public void onLoginFailure(String errorMsg) {
                try {
                    // JSONObject.quote turns the message into an escaped, double-quoted string
                    // literal, so quotes inside the text cannot break the script. The login screen
                    // is then opened again straight away.
                    mWebView.loadUrl("javascript:" + "onLoginFailure" + "(" + JSONObject.quote(errorMsg) + ")");
                    AnFengSDK.Login(GameActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 登录取消回调
             */
            @Override
            public void onLoginCancel() {
                LogUtil.e(TAG, "onLoginCancel");
                try {
                    mWebView.loadUrl("javascript:" + "onLoginCancel" + "()");
                    // The login screen is reopened only while the SDK reports no logged-in user.
                    if (!AnFengSDK.isLogin()) {
                        AnFengSDK.Login(GameActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 切换账号
             */
            @Override
            public void onChangeUser() {
                // Posted to the handler so the WebView is used on the UI thread. The page is told
                // it has been logged out, and the reload then starts the game page again under the
                // new account.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:onLogout()");
                        mWebView.reload();
                    }
                });
            }

            /**
             * 登出成功
             */
            @Override
            public void onLogout() {
                try {
                    mWebView.loadUrl("javascript:" + "onLogout" + "()");
                    // Back presses call Logout, so this is the app's exit path: the page is
                    // notified, the activity finishes, and System.exit ends the process.
                    GameActivity.this.finish();
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 防沉迷查询
             *
             * @param msg 防沉迷错误信息
             */
            @Override
            public void onPreventWallowQuery(String msg) {
                try {
                    mWebView.loadUrl("javascript:" + "onPreventWallowQuery" + "(" + JSONObject.quote(msg) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 实名注册
             *
             * @param msg 注册错误信息
             */
            @Override
            public void onRealNameRegister(String msg) {
                try {
                    mWebView.loadUrl("javascript:" + "onRealNameRegister" + "(" + JSONObject.quote(msg) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 支付成功
             *
             * @param sdkOrderId 订单号
             */
            @Override
            public void onPaySuccess(String sdkOrderId) {
                try {
                    LogUtil.e(TAG, "支付成功回调：" + sdkOrderId);
                    // The three order callbacks pass the SDK order id to the page as a quoted
                    // string literal.
                    mWebView.loadUrl("javascript:" + "onPaySuccess" + "(" + JSONObject.quote(sdkOrderId) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 支付失败
             *
             * @param sdkOrderId 订单号
             */
            @Override
            public void onPayFailure(String sdkOrderId) {
                try {
                    LogUtil.e(TAG, "支付成功失败" + sdkOrderId);
                    mWebView.loadUrl("javascript:" + "onPayFailure" + "(" + JSONObject.quote(sdkOrderId) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 支付取消
             */
            @Override
            public void onPayCancel() {
                try {
                    LogUtil.e(TAG, "支付取消");
                    mWebView.loadUrl("javascript:" + "onPayCancel" + "()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 支付过程中
             *
             * @param sdkOrderId 订单号
             */
            @Override
            public void onPayUnderway(String sdkOrderId) {
                try {
                    mWebView.loadUrl("javascript:" + "onPayUnderway" + "(" + JSONObject.quote(sdkOrderId) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 创建新应用
             *
             * @param pid pid
             * @param rid rid
             */
            @Override
            public void onNewApp(String pid, String rid) {
                // This acts only when pid differs from the SDK's current app id; for the same pid
                // nothing is loaded. It builds the same URL form as onInitSuccess.
                LogUtil.e(TAG, "onNewApp,pid：" + pid + ",rid：" + rid);
                //判断是否新游戏
                if (!AnFengSDK.getAppId().equals(pid)) {
                    //调用重新发送pid
                    AnFengSDK.sendPid(pid);
                    String url = "https://h5game.sdkhost.example/bridge/" + pid + "-" + rid;
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // The user agent gains a suffix, for example "Mozilla/5.0 ..." becomes "Mozilla/5.0 ...;
        // anfeng_sdk".
        mACache = ACache.get(this);
        mWebView = findViewById(R.id.webview);
        String ua = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(ua + "; " + AN_FAN);
        iv_splash = findViewById(R.id.iv_splash);
        pb = findViewById(R.id.progressBar_top);
        ll_loading = findViewById(R.id.ll_loading);
        mRlError = findViewById(R.id.rl_error);
        mTvError = findViewById(R.id.tv_error);
        mTvError.setOnClickListener(this);
    }

    /**
     * 初始化网络状态
     */
    private void initNetWork() {
        // With no connection, a dialog that cannot be cancelled is shown and its only button ends
        // the process. show() does not block, so onCreate keeps running and the WebView setup
        // still happens.
        if (!isNetworkAvailable(getApplication())) {
            Dialog alertDialog = new AlertDialog.Builder(this).
                    setTitle("警告").
                    setMessage("网络不可连接,请检查网络后重进游戏!").
                    setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).setCancelable(false).
                    create();
            alertDialog.show();
        }
    }

    /**
     * 初始化客户端
     */
    private void initWebClient() {
        mWebView.setWebViewClient(new WebViewClient() {

            // Only network URLs whose host matches the game host are loaded in this WebView, and
            // the method then returns false. Any other URL or scheme goes to an ACTION_VIEW intent
            // and returns true. If no app accepts the intent, control falls through to return
            // false.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "加载的url----》》" + url);
                //只有游戏域名的网页留在WebView中，其他网址交给外部应用打开
                if (URLUtil.isNetworkUrl(url) && "h5game.sdkhost.example".equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    }
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Posted so it runs after the error runnable that onReceivedError may already have
                // queued. The game view is shown only if no error was recorded since
                // onPageStarted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirst) {
                            isFirst = false;
                        }
                        if (!isPageError) {
                            setCondition(SUCCEED_CONDITION);
                        }

                    }
                });
            }

            /**
             * 访问的页面错误情况回调处理
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtil.e(TAG, "页面加载失败");
                // The flag is set before the post so that the later onPageFinished sees it and
                // leaves the error view in place.
                isPageError = true;
                //加载出错弹出的界面
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCondition(ERROR_CONDITION);
                    }
                });

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.e(TAG, "页面加载开始:" + url);
                // Shows the splash and loading views and clears the error flag for the new load.
                setCondition(LOADING_CONDITION);
                isPageError = false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webView, int i) {
                LogUtil.e(TAG, "当前加载进度10:" + i);
                // Progress runs from 0 to 100 and feeds the top progress bar directly.
                pb.setProgress(i);
            }
        });
        //注册供H5调用的JS接口
        mWebView.addJavascriptInterface(new JsInterface(), AN_FAN);
    }

    /**
     * 初始化webView的设置
     */
    private void initWebViewSettings() {
        // These settings are applied once, after the clients are installed and before the SDK
        // loads the first URL.
        WebSettings webSetting = mWebView.getSettings();
        //开启js交互
        webSetting.setJavaScriptEnabled(true);
        // 自动打开窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // 开启DOM存储功能
        webSetting.setDomStorageEnabled(true);
        //支持文件读取
        webSetting.setAllowFileAccess(true);
        // 缩放至屏幕大小
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 是否支持缩放, 默认false
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        //开启定位
        webSetting.setGeolocationEnabled(true);
        // 开启数据库
        webSetting.setDatabaseEnabled(true);
        // 缓存模式
        if (isNetworkAvailable(this)) {
            // The cache mode is chosen once, at startup: the default when online, and cache first
            // when offline.
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // 优先使用缓存
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        //禁止混合内容加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources inside https pages on API 21 and above.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //支持开发者模式下的调试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents follows the SDK's debug mode.
            WebView.setWebContentsDebuggingEnabled(AnFengSDK.isDebugMode());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets game audio and video start without a user tap.
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    private class JsInterface {

        @JavascriptInterface
        public void loginNative() {//登录
            LogUtil.e(TAG, "loginNative");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //展示SDK的登录界面
                    AnFengSDK.Login(GameActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void pay(String payJson) {//支付
            LogUtil.e(TAG, "支付信息:" + payJson);
            try {
                JSONObject jsonObject = new JSONObject(payJson);
                // The keys vorder_id, fee, subject, body and notify_url are required. A missing
                // key throws JSONException, which the catch below prints, and no payment starts.
                String orderId = jsonObject.getString("vorder_id");
                String fee = jsonObject.getString("fee");
                String subject = jsonObject.getString("subject");
                String body = jsonObject.getString("body");
                String notifyUrl = jsonObject.getString("notify_url");
                LogUtil.e("pay", "orderId:" + orderId + ",orderAmount:" + fee + ",goodsName:" + subject + ",goodsDesc:" + body
                        + ",notifyUrl:" + notifyUrl);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //获取游戏服支付信息,
                        DecimalFormat df = new DecimalFormat("0.00");
                        // fee is a string that is reformatted to two decimals, for example "6"
                        // becomes "6.00" and "6.5" becomes "6.50".
                        double payAmount = Double.parseDouble(fee);
                        OrderInfo info = new OrderInfo(orderId, df.format(payAmount),
                                subject, body);
                        //调用SDK支付
                        AnFengSDK.pay(GameActivity.this, info, notifyUrl);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void changeUser() {//切换账号
            LogUtil.e("login", "changeUser");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The account switch is requested first, and the page is then reloaded.
                    AnFengSDK.changeAccount(GameActivity.this);
                    //然后重新加载页面信息
                    mWebView.reload();
                }
            });

        }

        @JavascriptInterface
        public void setRoleData(String roleJson) {//上报角色信息
            LogUtil.e(TAG, "上报角色信息:" + roleJson);
            try {
                JSONObject jsonObject = new JSONObject(roleJson);
                final String roleId  = jsonObject.getString("role_id");
                final String roleName  = jsonObject.getString("role_name");
                // role_level is read with getInt, so it must be an integer value; any missing key
                // aborts the whole report in the catch below.
                final int roleLevel  = jsonObject.getInt("role_level");
                final String zoneId  = jsonObject.getString("zone_id");
                final String zoneName = jsonObject.getString("zone_name");
                LogUtil.e("setRoleData", "roleId:" + roleId + ",roleName:" + roleName
                        + ",roleLevel:" + roleLevel + ",zoneId:" + zoneId
                        + ",zoneName:" + zoneName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AnFengSDK.setRoleData(GameActivity.this, roleId, roleName, roleLevel,
                                zoneId, zoneName);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "解析角色数据异常");
            }
        }

        @JavascriptInterface
        public void roleUpgrade(final int newLevel, final String newLevelStr) {//升级类的接口
            LogUtil.e("setRoleData", "newLevel:" + newLevel
                    + ",newLevelStr:" + newLevelStr);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AnFengSDK.roleUpgrade(GameActivity.this, newLevel, newLevelStr);
                }
            });

        }

        @JavascriptInterface
        public void callApp(final String methodName, final String params) {
            LogUtil.e("callApp", "methodName:" + methodName);
            LogUtil.e("callApp", "params:" + params);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("callApp", "methodName:end");
                    try {
                        // getDeclaredMethod finds only methods declared on the runtime class
                        // itself, with exactly one String parameter, and throws rather than
                        // returning null when none matches. The method is invoked only if it is
                        // public and non-static. For example, callApp("showToast", "hi") shows a
                        // long toast reading "hi".
                        Method method = GameActivity.this.getClass().getDeclaredMethod(methodName, String.class);
                        if (method != null && Modifier.isPublic(method.getModifiers())
                                && !Modifier.isStatic(method.getModifiers())) {
                            method.invoke(GameActivity.this, params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void quitApp() {
            //退出应用
            LogUtil.e(TAG, "退出游戏应用");
            // Runs directly on the bridge thread, finishes the activity and ends the process.
            GameActivity.this.finish();
            System.exit(0);
        }

        @JavascriptInterface
        public void qqLogin() {
            LogUtil.e(TAG, "QQ登录");
            //展示SDK的登录界面，由类型指定登录
            AnFengSDK.Login(GameActivity.this, 10001);
        }

        @JavascriptInterface
        public void weiboLogin() {
            LogUtil.e(TAG, "微博登录");
            //展示SDK的登录界面，由类型指定登录
            AnFengSDK.Login(GameActivity.this, 10002);
        }

        @JavascriptInterface
        public void nativeShare(String imageUrl, String shareUrl) {
            //分享
            AnFengSDK.share(imageUrl, shareUrl);
        }

        @JavascriptInterface
        public void startService(String serviceUrl) {
            //启动客服
            AnFengSDK.startService(serviceUrl);
        }

        @JavascriptInterface
        public String initData() {
            // The SDK is read twice; the value returned is the one from the second call.
            String initData = AnFengSDK.getInitData();
            LogUtil.e(TAG, "initData：" + initData);
            //初始化成功的数据
            return AnFengSDK.getInitData();
        }

        @JavascriptInterface
        public String getToken(String appId) {
            // A null or empty token is returned as "", so the page always receives a string.
            String token = mACache.getAsString(appId);
            LogUtil.e(TAG, "获取token的值:" + (TextUtils.isEmpty(token) ? "空值" : "已获取"));
            if (TextUtils.isEmpty(token)) {
                token = "";
            }
            return token;
        }

        @JavascriptInterface
        public void setToken(String appId, String token) {
            LogUtil.e(TAG, "setToken--appId：" + appId);
            // Stored under appId, which is the same key getToken reads.
            mACache.put(appId, token);
        }

        /**
         * 上送pid的接口
         *
         * @param pid pid
         */
        @JavascriptInterface
        public void sendPid(String pid) {
            LogUtil.e(TAG, "H5传入pid:" + pid);
            AnFengSDK.sendPid(pid);
        }

        /**
         * 获取默认游戏的pid
         */
        @JavascriptInterface
        public String getDefPid() {
            LogUtil.e(TAG, "获取默认游戏pid:" + AnFengSDK.getDefPid());
            return AnFengSDK.getDefPid();
        }

        /**
         * 进行截屏动作
         */
        @JavascriptInterface
        public void getScreenShot() {
            LogUtil.e(TAG, "启动截屏");
            // Runs the capture from the bridge thread through setupScreenCapture.
            setupScreenCapture();
        }

        /**
         * 上送用户信息的数据
         */
        @JavascriptInterface
        public void sendUserInfo(String userJson) {
            LogUtil.e(TAG, "统计用户信息:" + userJson);
            AnFengSDK.sendUserInfo(userJson);
        }

        /**
         * 上送订单完成信息
         */
        @JavascriptInterface
        public void onPayComplete(String payJson) {
            LogUtil.e(TAG, "统计订单信息:" + payJson);
            AnFengSDK.onPayComplete(payJson);
        }

    }

    /**
     * Builds the argument for the page's callback, for example ("onInitFailure", "timeout") gives
     * {"callback":"onInitFailure","msg":"timeout"}, and an empty msg gives
     * {"callback":"onInitFailure"}.
     */
    private String getJsCallback(String callback, String msg) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(CALLBACK, callback);
        if (!TextUtils.isEmpty(msg)) {
            jo.put(MSG, msg);
        }
        return jo.toString();
    }

    /**
     * 判断网络是否可用
     *
     * @return true-网络可用 false-网络不可用
     */
    public boolean isNetworkAvailable(Context con) {
        // Returns true only when there is an active network that is connected; a missing
        // connectivity service or no active network gives false.
        boolean netState = false;
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null && netinfo.isConnected()) {
                netState = true;
            }
        }
        return netState;
    }

    /**
     * 短吐司
     */
    public void showShortToast(String toast) {
        // The public one-String methods, such as this one and showToast, are the kind that callApp
        // can invoke from the page.
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长吐司
     */
    public void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    //按钮监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_error:
                if (mWebView != null){
                    // Retry only reloads the current page; onPageStarted then shows the loading
                    // state again.
                    mWebView.reload();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back button does not navigate back in the WebView. It asks the SDK to log out, and
        // the onLogout callback then closes the app.
        AnFengSDK.Logout(this);
    }

    /**
     * 初始化截屏功能
     */
    private void setupScreenCapture() {
        // Each call creates a new GlobalScreenShot and replaces the previous one. The capture is
        // taken of mWebView with an empty completion runnable.
        mScreenshot = new GlobalScreenShot(GameActivity.this);
        mScreenshot.takeScreenshot(mWebView, new Runnable() {
            @Override
            public void run() {
            }
        }, true, true);
    }


    /**
     * 设置当前应该展示状况是什么样式
     */
    private void setCondition(int code) {
        // Splash and loading are visible only for LOADING_CONDITION, the error panel only for
        // ERROR_CONDITION, and the WebView only for SUCCEED_CONDITION. Any other code hides all
        // four.
        iv_splash.setVisibility(code == LOADING_CONDITION ? View.VISIBLE : View.GONE);
        ll_loading.setVisibility(code == LOADING_CONDITION ? View.VISIBLE : View.GONE);
        mRlError.setVisibility(code == ERROR_CONDITION ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(code == SUCCEED_CONDITION ? View.VISIBLE : View.GONE);

    }
}
