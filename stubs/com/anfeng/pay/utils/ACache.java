/* Stand-in for the AnFeng SDK's cache (the SDK is not rebuilt here): one file a key in the app's cache folder. */
package com.anfeng.pay.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Each key's file is named by the key's hashCode. A missing or unreadable file gives null, and
 * failed writes are only printed.
 */
public class ACache {
    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    private File file(String key) {
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        try {
            Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getAsString(String key) {
        try {
            return file(key).exists() ? new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
