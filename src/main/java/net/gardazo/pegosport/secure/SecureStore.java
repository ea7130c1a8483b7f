/*
 * Stores string values in a private SharedPreferences file, encrypted with AES-GCM under a key
 * held in the Android Keystore under the given alias. Only Base64 text of IV plus ciphertext
 * reaches the preferences file, and the key itself stays in the keystore. Writes are committed
 * synchronously and then read back through get, so a value that cannot be decrypted again makes
 * put throw. Reads never throw: any missing, damaged or undecryptable entry comes back as null.
 */
package net.gardazo.pegosport.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
    private final SharedPreferences prefs;
    private final String alias;

    SecureStore(Context context, String namespace, String alias) {
        this.prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
        this.alias = alias;
    }

    /**
     * Reuses the keystore entry for the alias when it is a secret key, otherwise creates a GCM,
     * no-padding AES key under that alias, so the first put or get creates it and later calls
     * share it.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(alias, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build();
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * The cipher picks a fresh IV for each encryption, and the IV is saved alongside the
     * ciphertext because decryption needs the same IV.
     */
    void put(String key, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // Stored layout: IV followed by ciphertext
        byte[] raw = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, raw, 0, iv.length);
        System.arraycopy(encrypted, 0, raw, iv.length, encrypted.length);
        String stored = Base64.encodeToString(raw, Base64.NO_WRAP);
        if (!prefs.edit().putString(key, stored).commit()) {
            throw new IllegalStateException("secure_store_write_failed");
        }
        // Reading back through get catches a value that was committed but cannot be decrypted,
        // because get turns any failure into null and null never equals value.
        if (!value.equals(get(key))) {
            throw new IllegalStateException("secure_store_verify_failed");
        }
    }

    /**
     * Expects the layout written by put and reads the first 12 bytes as the IV, so it matches only
     * when the cipher produced a 12-byte IV.
     */
    String get(String key) {
        try {
            String stored = prefs.getString(key, null);
            if (stored == null) return null;
            byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
            // A payload of 12 bytes or fewer holds no ciphertext and is treated as absent.
            if (raw.length <= 12) return null;
            byte[] iv = Arrays.copyOfRange(raw, 0, 12);
            byte[] encrypted = Arrays.copyOfRange(raw, 12, raw.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length makes doFinal check integrity, so a damaged or foreign entry
            // throws here and ends up as null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes every entry in this preferences file but leaves the keystore key in place for later
     * writes.
     */
    void clear() {
        if (!prefs.edit().clear().commit()) {
            throw new IllegalStateException("secure_store_clear_failed");
        }
    }
}
