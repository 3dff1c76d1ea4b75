/*
 * Exercises the SecureSession plugin through the bridge. It checks that the stored value is
 * encrypted at rest under the keystore alias nexus.session.v1, that clear removes both the value
 * and the key, and that blank or overlong values are refused. It also checks that a stored entry
 * which can no longer be decrypted, because it was altered or its key is gone, is reported once
 * and then removed, after which a new set works again.
 */
package build.nexushub.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionPluginTest {

    private Bridge bridge;

    @Before
    public void launch() {
        AndroidKeyStoreProvider.install();
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    private PluginCall set(String value) throws Exception {
        return bridge.call("SecureSession", "set", new JSONObject().put("value", value).toString());
    }

    private PluginCall get() throws Exception {
        return bridge.call("SecureSession", "get", "{}");
    }

    private SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nexus_secure_session", Context.MODE_PRIVATE);
    }

    private KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A java.security.KeyStore must be loaded before any other call on it; load(null) is the
        // form used for a keystore with no file behind it.
        store.load(null);
        return store;
    }

    @Test
    public void setGetAndClearKeepTheSessionEncrypted() throws Exception {
        assertNull(set("token-1").getErrorCode());
        // Only ciphertext is stored, so the plaintext token does not appear in the preference.
        assertFalse(stored().getString("encrypted_session", "").contains("token-1"));
        assertEquals("token-1", get().getResult().getString("value"));

        assertNull(bridge.call("SecureSession", "clear", "{}").getErrorCode());
        // Clear deletes the key alias as well as the stored value.
        assertFalse(keyStore().containsAlias("nexus.session.v1"));
        assertTrue(get().getResult().isNull("value"));
    }

    @Test
    public void emptyOrOverLongValuesAreRefusedAndStoreNothing() throws Exception {
        assertEquals("INVALID_SESSION", set(" ").getErrorCode());
        assertEquals("INVALID_SESSION", set("x".repeat(32769)).getErrorCode());
        assertFalse(stored().contains("encrypted_session"));

        // 32768 characters is the largest value accepted; 32769 is refused.
        assertNull(set("x".repeat(32768)).getErrorCode());
    }

    @Test
    public void undecryptableEntriesAreRemoved() throws Exception {
        set("token-1");
        String payload = stored().getString("encrypted_session", null);
        // This changes one character, two places past the first '.', so the stored payload no
        // longer decrypts.
        int index = payload.indexOf('.') + 2;
        char altered = payload.charAt(index) == 'A' ? 'B' : 'A';
        stored().edit().putString("encrypted_session", payload.substring(0, index) + altered + payload.substring(index + 1)).commit();
        assertEquals("SESSION_UNAVAILABLE", get().getErrorCode());
        // The entry that failed was removed, so a second get finds no session.
        assertTrue(get().getResult().isNull("value"));

        set("token-2");
        // Without its key, the freshly stored value can no longer be decrypted.
        keyStore().deleteEntry("nexus.session.v1");
        assertEquals("SESSION_UNAVAILABLE", get().getErrorCode());
        assertTrue(get().getResult().isNull("value"));

        // After both failures, set works again, so a new key is made when the old one is missing.
        assertNull(set("token-3").getErrorCode());
        assertEquals("token-3", get().getResult().getString("value"));
    }
}
