/*
 * Stand-in for the AnFeng platform SDK, a sign-in and billing service that is not rebuilt here.
 * It lets the app run: init reads the game's pid and rid from the manifest's meta-data, login signs in
 * a new user at once, pay answers unpaid (only a test's own call to setPaid changes that), and the rest
 * is kept, logged or handed to Android.
 */
package com.anfeng.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.anfeng.pay.entity.OrderInfo;
import com.anfeng.pay.inter.AnFengSDKListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * All state here is static and shared. sdkInit stores the listener that Login, changeAccount,
 * Logout and pay call, so it must run before them. init stores the Context that share,
 * startService and isDebugMode use. Login builds openId and token from random UUIDs plus the type
 * and keeps that JSON as the signed-in user, which isLogin tests. init, changeAccount and Logout
 * clear it. getInitData returns the pid and rid kept by sdkInit as JSON.
 */
public class AnFengSDK {
    private static final String TAG = "AnFengSDK";
    private static Context sContext;
    private static AnFengSDKListener sListener;
    private static String sDefPid;
    private static String sRid;
    private static String sAppId;
    private static String sUserJson;
    private static boolean sPaid;
    private static String sRole;

    public static void init(Context context) {
        sContext = context;
        sUserJson = null;
    }

    public static void sdkInit(Activity activity, AnFengSDKListener listener) {
        sListener = listener;
        try {
            Bundle meta = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object pid = meta == null ? null : meta.get("anfeng_pid");
            Object rid = meta == null ? null : meta.get("anfeng_rid");
            if (pid == null || rid == null) {
                listener.onInitFailure("manifest has no anfeng_pid or anfeng_rid meta-data");
                return;
            }
            sDefPid = pid.toString();
            sRid = rid.toString();
            listener.onInitSuccess(sDefPid, sRid);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInitFailure(e.toString());
        }
    }

    public static void Login(Activity activity) {
        Login(activity, 0);
    }

    public static void Login(Activity activity, int type) {
        Map<String, Object> user = new HashMap<>();
        user.put("openId", UUID.randomUUID().toString());
        user.put("token", UUID.randomUUID().toString());
        user.put("type", type);
        sUserJson = new JSONObject(user).toString();
        sListener.onLoginSuccess(sUserJson);
    }

    public static boolean isLogin() {
        return sUserJson != null;
    }

    public static void changeAccount(Activity activity) {
        sUserJson = null;
        sListener.onChangeUser();
    }

    public static void Logout(Activity activity) {
        sUserJson = null;
        sListener.onLogout();
    }

    /** For tests only: whether the next payments are answered as paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void pay(Activity activity, OrderInfo info, String notifyUrl) {
        Log.i(TAG, "pay " + info.orderId + " " + info.amount + " " + info.subject + " " + info.body + " " + notifyUrl);
        if (sPaid) {
            sListener.onPaySuccess(info.orderId);
        } else {
            sListener.onPayFailure(info.orderId);
        }
    }

    public static void setRoleData(Activity activity, String roleId, String roleName, int roleLevel,
                                   String zoneId, String zoneName) {
        sRole = roleId + " " + roleName + " @ " + zoneId + " " + zoneName;
        Log.i(TAG, "role " + sRole + " level " + roleLevel);
    }

    public static void roleUpgrade(Activity activity, int newLevel, String newLevelStr) {
        Log.i(TAG, "role " + sRole + " level " + newLevel + " " + newLevelStr);
    }

    public static void share(String imageUrl, String shareUrl) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareUrl + "\n" + imageUrl);
        sContext.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void startService(String serviceUrl) {
        sContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static String getInitData() {
        Map<String, String> data = new HashMap<>();
        data.put("pid", sDefPid);
        data.put("rid", sRid);
        return new JSONObject(data).toString();
    }

    public static String getDefPid() {
        return sDefPid;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static void sendPid(String pid) {
        sAppId = pid;
        Log.i(TAG, "pid " + pid);
    }

    public static boolean isDebugMode() {
        return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void sendUserInfo(String userJson) {
        Log.i(TAG, "user info " + userJson);
    }

    public static void onPayComplete(String payJson) {
        Log.i(TAG, "pay complete " + payJson);
    }
}
