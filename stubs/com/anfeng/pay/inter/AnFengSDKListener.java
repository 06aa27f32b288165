/* Stand-in for the AnFeng SDK's callback interface (the SDK is a sign-in and billing service, not rebuilt here). */
package com.anfeng.pay.inter;

public interface AnFengSDKListener {
    void onInitSuccess(String pid, String rid);

    void onInitFailure(String errorMsg);

    void onLoginSuccess(String openId, String token);

    void onLoginSuccess(String userJson);

    void onLoginFailure(String errorMsg);

    void onLoginCancel();

    void onChangeUser();

    void onLogout();

    void onPreventWallowQuery(String msg);

    void onRealNameRegister(String msg);

    void onPaySuccess(String sdkOrderId);

    void onPayFailure(String sdkOrderId);

    void onPayCancel();

    void onPayUnderway(String sdkOrderId);

    void onNewApp(String pid, String rid);
}
