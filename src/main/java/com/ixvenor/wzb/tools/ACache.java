/*
 * Keeps strings as UTF-8 files in the app's cache folder, one file per key, named by the key's
 * hashCode. Values survive restarts until the system clears the cache. Each get builds a fresh
 * instance, and all instances share the same folder.
 */
package com.ixvenor.wzb.tools;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * String cache in files under the app's cache folder, one file a key.
 */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        // Creates the folder if it is missing. The result is ignored, so a failure shows up later
        // as a write error.
        dir.mkdirs();
        return new ACache(dir);
    }

    /**
     * A write error is printed and the value is not stored. A null value throws.
     */
    public void put(String key, String value) {
        try {
            Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** null when nothing is stored under key. */
    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private File file(String key) {
        // Two keys with equal hashCode values share one file, so the later put replaces the
        // earlier value.
        return new File(dir, String.valueOf(key.hashCode()));
    }
}
