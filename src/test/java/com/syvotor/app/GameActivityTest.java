/*
 * Drives the app's game screen end to end under Robolectric, on top of the AnFengSDK class built
 * with it. start() launches the manifest's launcher activity, then picks up its WebView, the
 * JavaScript bridge registered as "anfeng_sdk" and the listener the activity handed to sdkInit.
 * Each test then acts from one of three sides: calling bridge methods as page script would (js),
 * firing SDK callbacks on the listener, or invoking the WebView client callbacks directly. It
 * checks the javascript: URLs recorded by RecordingWebView, AnFengSDK's log lines and the intents
 * started. System.exit is trapped by a class-wide security manager, so exit paths can be counted
 * without ending the JVM.
 */
package com.syvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.anfeng.pay.AnFengSDK;
import com.anfeng.pay.inter.AnFengSDKListener;
import com.anfeng.paysdk.demo.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Each job of ../shared/jobs.md, through the app as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.RecordingWebView.class)
public class GameActivityTest {
    /**
     * Page base every bridge load is expected to start with. The app appends pid and rid joined by
     * a hyphen, so pid 10086 and rid 1 give BRIDGE + "10086-1".
     */
    private static final String BRIDGE = "https://h5game.sdkhost.example/bridge/";
    /**
     * Static and never reset, so tests read it before and after an exit path and compare the
     * difference, not an absolute count.
     */
    private static int exits;
    private GameActivity activity;
    private WebView webView;
    private Object bridge;
    /**
     * Read by reflection from AnFengSDK's private static sListener, which sdkInit stores. Firing
     * its callbacks plays the SDK answering the app.
     */
    private AnFengSDKListener listener;

    /** Keeps every URL the WebView is asked to load, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so that one list serves every WebView shadow Robolectric creates. start() clears
         * it and last() reads its tail, so the order of recording matters.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so the base shadow still tracks the URL as well.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** System.exit would end the test JVM: count it and stop it. */
    @BeforeClass
    public static void stopExit() {
        // The empty checkPermission allows every other check, including the reflection used here
        // and the later setSecurityManager(null). Only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Counted before throwing, so the count rises even when the caller swallows the
                // SecurityException.
                exits++;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void allowExit() {
        // Removes the trap so later test classes in the same JVM run without it.
        System.setSecurityManager(null);
    }

    /**
     * Can be called twice in one test to model a restart. Each call builds a new activity, leaves
     * the previous one as it was, and keeps AnFengSDK's static state.
     */
    private void start() throws Exception {
        RecordingWebView.loaded.clear();
        Context app = RuntimeEnvironment.getApplication();
        // Uses the launcher intent from the merged manifest, so the activity gets the same intent
        // Android would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        webView = activity.findViewById(R.id.webview);
        // Null when the activity registered no interface under that name, which
        // startLoadsTheBridgePage checks.
        bridge = shadowOf(webView).getJavascriptInterface("anfeng_sdk");
        java.lang.reflect.Field field = AnFengSDK.class.getDeclaredField("sListener");
        field.setAccessible(true);
        listener = (AnFengSDKListener) field.get(null);
        // Runs the main-looper tasks the activity posted during setup, so loads and callbacks
        // queued there happen before the test acts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the page's bridge as the H5 page does. */
    private Object js(String name, Object... args) throws Exception {
        // Matches on name and argument count only, so two bridge methods sharing both cannot be
        // told apart. Arguments pass through Method.invoke, which unboxes them, so
        // js("roleUpgrade", 6, "six") reaches an int parameter. Anything the method throws arrives
        // wrapped in InvocationTargetException.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                // Idles after each call because the bridge may post its work to the main thread.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String last() {
        // Throws IndexOutOfBoundsException if nothing has been loaded since start().
        return RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
    }

    private static String sdkLog() {
        // Joins all entries under AnFengSDK's tag into one string, so contains() matches text in
        // any entry.
        return ShadowLog.getLogsForTag("AnFengSDK").toString();
    }

    @Test
    public void startLoadsTheBridgePage() throws Exception {
        start();
        // Also checks that the manifest installs the app's own Application subclass.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; anfeng_sdk"));
        assertNotNull(bridge);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Pid 10086 and rid 1 come from the manifest meta-data that sdkInit reads.
        assertEquals(BRIDGE + "10086-1", last());
        // sAppId is static and gameIdentityAndNewApp changes it to 10087. This therefore holds
        // only because startup sends the default pid again.
        assertEquals("10086", AnFengSDK.getAppId());
    }

    @Test
    public void initFailureIsToldToThePage() throws Exception {
        start();
        listener.onInitFailure("no config");
        // Init failure reaches the page as a callback() call whose JSON object carries the
        // callback name and the message.
        assertEquals("javascript:callback({\"callback\":\"onInitFailure\",\"msg\":\"no config\"})", last());
    }

    @Test
    public void offlineStartWarnsAndExits() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must be set before start() because the connectivity check runs while the activity
        // starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("警告", shadowOf(dialog).getTitle().toString());
        assertEquals("网络不可连接,请检查网络后重进游戏!", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        int before = exits;
        try {
            // The SecurityException from the exit trap surfaces from the click or the idle.
            // Reaching fail means no exit happened.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            fail("确定 should exit");
        } catch (SecurityException expected) {
            assertEquals(before + 1, exits);
        }
    }

    @Test
    public void pageLoadStatesShowTheirViews() throws Exception {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads no pages, so the client callbacks are invoked by hand to
        // walk through the started, progress and finished states.
        client.onPageStarted(webView, BRIDGE, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar_top)).getProgress());
        client.onPageFinished(webView, BRIDGE);
        // onPageFinished may post its view changes, hence the idle before checking.
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_splash).getVisibility());

        client.onPageStarted(webView, BRIDGE, null);
        // Every method of this proxy returns false, so isForMainFrame() is false, and a method
        // returning an object type would fail with ClassCastException. Even so, the error is
        // expected to replace the page with rl_error once loading finishes.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        client.onReceivedError(webView, request, null);
        client.onPageFinished(webView, BRIDGE);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_error).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void tappingTheErrorReloads() throws Exception {
        start();
        int reloads = shadowOf(webView).getReloadInvocations();
        activity.findViewById(R.id.tv_error).performClick();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void linksAreRoutedByScheme() throws Exception {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A same-host https URL stays in the WebView: false is returned and the URL is loaded, as
        // last() shows.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://h5game.sdkhost.example/next"));
        assertEquals("https://h5game.sdkhost.example/next", last());
        // Other schemes are expected to go out as ACTION_VIEW intents and be consumed by returning
        // true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://pay"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://pay", view.getDataString());
        // A foreign https host also goes to an outside activity, and the WebView keeps its
        // previous URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://h5game.sdkhost.example/next", last());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "noapp://x"));
    }

    @Test
    public void loginCallsTellThePageTheUser() throws Exception {
        start();
        // AnFengSDK signs in at once and writes the login type into the user JSON: 10001 for QQ,
        // 10002 for Weibo.
        js("loginNative");
        assertTrue(last().startsWith("javascript:onLoginSuccess({"));
        js("qqLogin");
        assertTrue(last().contains("\"type\":10001"));
        js("weiboLogin");
        assertTrue(last().contains("\"type\":10002"));
        assertTrue(AnFengSDK.isLogin());
    }

    @Test
    public void loginFailureAndCancelShowLoginAgain() throws Exception {
        start();
        listener.onLoginFailure("wrong password");
        List<String> loaded = RecordingWebView.loaded;
        // Read second to last because the app then logs in again, and AnFengSDK succeeds at once,
        // leaving onLoginSuccess last.
        assertEquals("javascript:onLoginFailure(\"wrong password\")", loaded.get(loaded.size() - 2));
        assertTrue(last().startsWith("javascript:onLoginSuccess("));

        // changeAccount clears the signed-in user, so the following cancel is answered with a
        // fresh login.
        AnFengSDK.changeAccount(activity);
        listener.onLoginCancel();
        assertEquals("javascript:onLoginCancel()", loaded.get(loaded.size() - 2));
        assertTrue(last().startsWith("javascript:onLoginSuccess("));
        // The retry has signed a user in again, and this second cancel is expected to leave
        // onLoginCancel last, with no further login.
        listener.onLoginCancel();
        assertEquals("javascript:onLoginCancel()", last());
    }

    @Test
    public void payAnswersUnpaidUnlessTheTestPays() throws Exception {
        start();
        // A fee of "6" is expected to be logged as 6.00, with two decimals. With sPaid false,
        // AnFengSDK answers onPayFailure with the vorder_id.
        js("pay", "{\"vorder_id\":\"o1\",\"fee\":\"6\",\"subject\":\"gems\",\"body\":\"60 gems\",\"notify_url\":\"https://n\"}");
        assertEquals("javascript:onPayFailure(\"o1\")", last());
        assertTrue(sdkLog().contains("pay o1 6.00 gems 60 gems https://n"));
        AnFengSDK.setPaid(true);
        try {
            js("pay", "{\"vorder_id\":\"o2\",\"fee\":\"0.5\",\"subject\":\"s\",\"body\":\"b\",\"notify_url\":\"u\"}");
            assertEquals("javascript:onPaySuccess(\"o2\")", last());
        } finally {
            // sPaid is static, so it is reset even when the assertion fails, keeping later tests
            // unpaid.
            AnFengSDK.setPaid(false);
        }
        listener.onPayCancel();
        assertEquals("javascript:onPayCancel()", last());
        listener.onPayUnderway("o3");
        assertEquals("javascript:onPayUnderway(\"o3\")", last());
    }

    @Test
    public void badPageCallsSendNothing() throws Exception {
        start();
        int loads = RecordingWebView.loaded.size();
        // A pay request without notify_url, role data with only role_id, and callApp naming no
        // method are each expected to do nothing visible: no load, no SDK log and no toast. Only
        // the role parse error is logged, under GameActivity.TAG.
        js("pay", "{\"vorder_id\":\"o1\",\"fee\":\"6\",\"subject\":\"s\",\"body\":\"b\"}");
        js("setRoleData", "{\"role_id\":\"r1\"}");
        js("callApp", "noSuchMethod", "x");
        assertEquals(loads, RecordingWebView.loaded.size());
        assertFalse(sdkLog().contains("pay "));
        assertFalse(sdkLog().contains("role "));
        assertTrue(ShadowLog.getLogsForTag(GameActivity.TAG).toString().contains("解析角色数据异常"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void switchingAccountLogsOutAndReloads() throws Exception {
        start();
        int reloads = shadowOf(webView).getReloadInvocations();
        js("changeUser");
        assertEquals("javascript:onLogout()", last());
        // One changeUser call is expected to reload the WebView twice.
        assertEquals(reloads + 2, shadowOf(webView).getReloadInvocations());
        // The private Handler field is reached by reflection to send CHANGE_USER directly, which
        // should add one more reload after idle.
        java.lang.reflect.Field handler = GameActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((android.os.Handler) handler.get(activity)).sendEmptyMessage(GameActivity.CHANGE_USER);
        idle();
        assertEquals(reloads + 3, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void roleDataReachesTheSdk() throws Exception {
        start();
        js("setRoleData", "{\"role_id\":\"r1\",\"role_name\":\"Li\",\"role_level\":5,\"zone_id\":\"z1\",\"zone_name\":\"East\"}");
        assertTrue(sdkLog().contains("role r1 Li @ z1 East level 5"));
        // roleUpgrade logs the role text saved by setRoleData, so it must come after it.
        js("roleUpgrade", 6, "six");
        assertTrue(sdkLog().contains("role r1 Li @ z1 East level 6 six"));
    }

    @Test
    public void callAppRunsAPublicMethod() throws Exception {
        start();
        // callApp is expected to run the activity's public method of that name with the string
        // argument.
        js("callApp", "showToast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitAndBackEndTheApp() throws Exception {
        start();
        int before = exits;
        // The exit here is counted without any exception reaching the test. Finishing and the
        // onLogout call are checked alongside it.
        activity.onBackPressed();
        assertEquals("javascript:onLogout()", last());
        assertTrue(activity.isFinishing());
        assertEquals(before + 1, exits);

        start();
        try {
            // Through js, the SecurityException from exit arrives wrapped by Method.invoke, hence
            // InvocationTargetException.
            js("quitApp");
            fail("quitApp should exit");
        } catch (InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof SecurityException);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareAndServiceAreHandedOn() throws Exception {
        start();
        js("nativeShare", "https://img/p.png", "https://game/share");
        // AnFengSDK starts share and service intents on the context given to init, adding
        // FLAG_ACTIVITY_NEW_TASK. The test reads them back from the application's shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the share URL, a newline, then the image URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://game/share"));
        js("startService", "https://kefu/");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, service.getAction());
        assertEquals("https://kefu/", service.getDataString());
    }

    @Test
    public void gameIdentityAndNewApp() throws Exception {
        start();
        assertTrue(((String) js("initData")).contains("\"pid\":\"10086\""));
        // getDefPid answers the manifest pid, while sendPid below changes only the app id.
        assertEquals("10086", js("getDefPid"));
        js("sendPid", "10087");
        assertEquals("10087", AnFengSDK.getAppId());
        // A new pid switches the page to BRIDGE + pid-rid, here "20000-3".
        listener.onNewApp("20000", "3");
        assertEquals(BRIDGE + "20000-3", last());
        int loads = RecordingWebView.loaded.size();
        // The same pid with another rid is expected to load nothing.
        listener.onNewApp("20000", "4");
        assertEquals(loads, RecordingWebView.loaded.size());
    }

    @Test
    public void tokensAreKeptPerAppIdAcrossARestart() throws Exception {
        start();
        js("setToken", "app1", "t1");
        // A second start() models a restart, so the token must outlive the first activity.
        start();
        assertEquals("t1", js("getToken", "app1"));
        // An id with no stored token is expected to give an empty string, not null.
        assertEquals("", js("getToken", "app2"));
    }

    @Test
    public void screenShotSavesAPng() throws Exception {
        start();
        js("getScreenShot");
        // Expects exactly one PNG in the folder, sized like the root view the screenshot drew.
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        View window = webView.getRootView();
        assertEquals(window.getWidth(), BitmapFactory.decodeFile(files[0].getPath()).getWidth());
        assertEquals(window.getHeight(), BitmapFactory.decodeFile(files[0].getPath()).getHeight());
    }

    @Test
    public void statisticsReachTheSdk() throws Exception {
        start();
        js("sendUserInfo", "{\"uid\":1}");
        js("onPayComplete", "{\"order\":\"o1\"}");
        // Both statistics calls only reach AnFengSDK's log, so the log is what is checked.
        assertTrue(sdkLog().contains("user info {\"uid\":1}"));
        assertTrue(sdkLog().contains("pay complete {\"order\":\"o1\"}"));
    }

    @Test
    public void wallowAndRealNameAreToldToThePage() throws Exception {
        start();
        listener.onPreventWallowQuery("minor");
        // Each message reaches the page as a named javascript: call with the message quoted.
        assertEquals("javascript:onPreventWallowQuery(\"minor\")", last());
        listener.onRealNameRegister("needed");
        assertEquals("javascript:onRealNameRegister(\"needed\")", last());
    }
}
