/*
 * Seals one account's refresh token on the device under an AES-GCM key kept in the Android
 * keystore, and stores the result in the "cloud_session" preferences. write encrypts the text
 * account + "\n" + refresh and saves the IV and ciphertext as Base64 fields of a small JSON
 * object. read reverses this and gives back the token only when the stored account matches. For
 * example, writing account "a" with token "r" seals "a\nr"; reading as "a" returns "r", while
 * reading as "b" returns "".
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CloudSecrets {
    private static final String ALIAS = "FelixRavi.Cloud.Refresh.v1";

    /**
     * Returns the existing keystore entry under ALIAS, or creates it on first use, so write and
     * read always share one key; the key is limited to GCM with no padding.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    static String read(Context context, String account) {
        try {
            String sealed = context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE)
                .getString("sealed", "");
            // Nothing saved yet, or the entry was cleared by write with an empty token.
            if (sealed.isEmpty()) return "";
            JSONObject value = new JSONObject(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the default used when write encrypted; the IV is
            // the one the cipher generated and write stored.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(value.getString("iv"), Base64.NO_WRAP)));
            String plain = new String(cipher.doFinal(Base64.decode(value.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
            String prefix = account + "\n";
            // The account prefix binds the token to the account that saved it, so a mismatched
            // account yields "" instead of another account's token.
            return plain.startsWith(prefix) ? plain.substring(prefix.length()) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    static void write(Context context, String account, String refresh) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE);
        // An empty token means sign-out: the entry is removed instead of sealing an empty value.
        if (refresh.isEmpty()) {
            // commit() is synchronous and returns false on failure, so callers learn that the
            // clear did not persist.
            if (!preferences.edit().remove("sealed").commit()) throw new IOException("Could not clear the saved sign-in.");
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh one for each write, and getIV() below
        // must be read from this same cipher.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] data = cipher.doFinal((account + "\n" + refresh).getBytes(StandardCharsets.UTF_8));
        JSONObject value = new JSONObject()
            .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        if (!preferences.edit().putString("sealed", value.toString()).commit()) {
            throw new IOException("Could not save the sign-in on this device.");
        }
    }
}
