/*
 * Passes this application object to the SDK's init as soon as its base context is attached, before
 * any activity runs.
 */
package com.syvotor.app;

import android.content.Context;

import com.anfeng.pay.AnFengSDK;

public class Application extends android.app.Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //初始化sdk
        AnFengSDK.init(this);
    }
}
