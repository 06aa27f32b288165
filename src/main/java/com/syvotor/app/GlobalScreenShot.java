/*
 * Renders the whole window a given view belongs to into an ARGB bitmap. It writes the bitmap as a
 * PNG named with a millisecond timestamp into the app's external Pictures folder, then runs the
 * caller's callback.
 */
package com.syvotor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 截屏：把当前窗口画成图片，保存为PNG
 */
public class GlobalScreenShot {
    private static final String TAG = "GlobalScreenShot";
    private final Context mContext;

    public GlobalScreenShot(Context context) {
        mContext = context;
    }

    /**
     * @param view             窗口中的任一控件
     * @param finisher         保存后执行
     * @param statusBarVisible 状态栏是否可见
     * @param navBarVisible    导航栏是否可见
     */
    public void takeScreenshot(View view, Runnable finisher, boolean statusBarVisible, boolean navBarVisible) {
        View root = view.getRootView();
        // Sized from the root view's current layout. Bitmap.createBitmap throws
        // IllegalArgumentException when either side is zero, as it is before layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Locale.US keeps the digits Latin whatever the device locale is.
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".png";
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            LogUtil.e(TAG, "截屏已保存:" + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Placed after the try, so the callback runs whether or not saving failed.
        finisher.run();
    }
}
