/*
 * Where the account service lives: url and key from the asset cloud.properties. ready() only when
 * both are set. The shipped file points at the stand-in on this machine (stubs/AccountService.java).
 */
package com.renvavan.cozycompanions;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

final class CloudConfig {
    final String url, key;

    private CloudConfig(String url, String key) { this.url = url; this.key = key; }

    /** A missing file reads as an unconnected service. */
    static CloudConfig load(Context context) {
        Properties values = new Properties();
        try (InputStream input = context.getAssets().open("cloud.properties")) {
            values.load(input);
        } catch (Exception ignored) { }
        return new CloudConfig(values.getProperty("url", "").trim(), values.getProperty("key", "").trim());
    }

    boolean ready() { return !url.isEmpty() && !key.isEmpty(); }
}
