/*
 * Keeps one session string encrypted with an AES-GCM key in the Android Keystore, stored in a
 * private preferences entry as a Base64 IV and ciphertext joined by a dot. set creates the key
 * when needed, get decrypts and deletes the entry on any failure, and clear removes both the key
 * and the entry. The synchronized methods lock only this plugin instance.
 */
package build.nexushub.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "SecureSession")
public class SecureSessionPlugin extends Plugin {

    private static final String PREFS = "nexus_secure_session";
    private static final String ENTRY = "encrypted_session";
    private static final String KEY_ALIAS = "nexus.session.v1";

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null instead of creating a key when create is false, so get cannot mint a key that
     * no stored record could match.
     */
    private SecretKey encryptionKey(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);

        if (store.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(KEY_ALIAS, null)).getSecretKey();
        }

        if (!create) {
            return null;
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec parameters = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
        generator.init(parameters);
        return generator.generateKey();
    }

    @PluginMethod
    public synchronized void set(PluginCall call) {
        String value = call.getString("value");
        // The 32768 cap counts UTF-16 characters, not bytes, and is checked before any encryption.
        if (value == null || value.trim().isEmpty() || value.length() > 32768) {
            call.reject("A non-empty session value is required.", "INVALID_SESSION");
            return;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key requires randomized encryption, so no IV is passed, and the generated one is
            // read back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey(true));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String payload =
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
                "." +
                Base64.encodeToString(encrypted, Base64.NO_WRAP);

            // A false commit result means the write did not reach storage, so the call is rejected
            // instead of resolved.
            if (!preferences().edit().putString(ENTRY, payload).commit()) {
                call.reject("The session could not be saved.", "SESSION_WRITE_FAILED");
                return;
            }
            call.resolve();
        } catch (Exception exception) {
            call.reject("Secure session storage is unavailable. Please sign in again.", "SESSION_STORAGE_FAILED");
        }
    }

    @PluginMethod
    public synchronized void get(PluginCall call) {
        JSObject result = new JSObject();
        try {
            String payload = preferences().getString(ENTRY, null);
            // When no session is stored, the call resolves with a null value rather than an error.
            if (payload == null) {
                result.put("value", JSONObject.NULL);
                call.resolve(result);
                return;
            }

            SecretKey key = encryptionKey(false);
            if (key == null) {
                throw new IllegalStateException("Key unavailable");
            }

            // Limit 2 splits at the first dot only; Base64 has no dots, so a second dot ends up
            // inside the ciphertext part and fails decoding or the tag check.
            String[] parts = payload.split("\\.", 2);
            if (parts.length != 2) {
                throw new IllegalStateException("Invalid payload");
            }

            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            if (iv.length != 12) {
                throw new IllegalStateException("Invalid IV");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decryption fails unless the 128-bit tag length and the IV match those used when the
            // record was written.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            String value = new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            );
            result.put("value", value);
            call.resolve(result);
        } catch (Exception exception) {
            // Any failure, including a missing key, a malformed payload or a failed tag check,
            // removes the stored entry so the next get returns null.
            try {
                preferences().edit().remove(ENTRY).commit();
            } catch (Exception ignored) {}
            call.reject("The saved session is no longer available. Please sign in again.", "SESSION_UNAVAILABLE");
        }
    }

    @PluginMethod
    public synchronized void clear(PluginCall call) {
        // keyRemoved becomes true once the keystore has loaded and the alias was absent or
        // deleted; an error leaves it false.
        boolean keyRemoved = false;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(KEY_ALIAS)) {
                store.deleteEntry(KEY_ALIAS);
            }
            keyRemoved = true;
        } catch (Exception ignored) {}

        try {
            boolean entryRemoved = preferences().edit().remove(ENTRY).commit();
            // Resolves only when both the entry and the key are gone; either failure rejects, and
            // the call can be repeated.
            if (entryRemoved && keyRemoved) {
                call.resolve();
            } else {
                call.reject("The session could not be fully removed.", "SESSION_CLEAR_FAILED");
            }
        } catch (Exception exception) {
            call.reject("The session could not be fully removed.", "SESSION_CLEAR_FAILED");
        }
    }
}
