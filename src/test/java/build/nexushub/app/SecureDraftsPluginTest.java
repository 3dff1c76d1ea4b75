/*
 * Drives the SecureDrafts plugin through the bridge, as the web layer would, and checks its rules.
 * Writes must carry the current generation, and clear replaces that generation. Scopes and
 * documents are validated, and there are limits on the number and size of drafts. A stored payload
 * is tied to its scope. A pending-cleanup marker file locks the plugin until a clear succeeds.
 * Each test gets a fresh activity and a cleared store, and some tests read or alter the raw
 * preference entries directly.
 */
package build.nexushub.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureDraftsPluginTest {

    private MainActivity activity;
    private Bridge bridge;

    /** The plugin's generation and barrier are static, so each test starts from a clear. */
    @Before
    public void launchAndClear() throws Exception {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        assertNull(bridge.call("SecureDrafts", "clear", "{}").getErrorCode());
    }

    private PluginCall read(String scope) throws Exception {
        return bridge.call("SecureDrafts", "read", new JSONObject().put("scope", scope).toString());
    }

    /**
     * The generation is shared by all scopes: the tests write to other scopes with the value read
     * from "any".
     */
    private String generation() throws Exception {
        return read("any").getResult().getString("generation");
    }

    private PluginCall write(String scope, String generation, String value) throws Exception {
        JSONObject options = new JSONObject().put("scope", scope).put("generation", generation).put("value", value);
        return bridge.call("SecureDrafts", "write", options.toString());
    }

    /** A JSON object of exactly this many UTF-8 bytes. */
    private static String document(int bytes) {
        // The wrapper {"d":""} is 8 bytes, so document(262144) pads with 262136 ASCII x's to
        // exactly 262144 bytes; a size below 8 makes repeat throw.
        return "{\"d\":\"" + "x".repeat(bytes - 8) + "\"}";
    }

    private SharedPreferences stored() {
        // The plugin's raw store. Tests read it to see what was written, or change it to corrupt
        // an entry.
        return activity.getSharedPreferences("nexus_secure_drafts", Context.MODE_PRIVATE);
    }

    @Test
    public void readWriteAndClearFollowTheGeneration() throws Exception {
        JSObject empty = read("form").getResult();
        // A scope with no draft still resolves, with a null value and the current generation.
        assertTrue(empty.isNull("value"));
        String generation = empty.getString("generation");

        assertNull(write("form", generation, "{\"step\":1}").getErrorCode());
        assertEquals("{\"step\":1}", read("form").getResult().getString("value"));

        assertNull(bridge.call("SecureDrafts", "clear", "{}").getErrorCode());
        JSObject cleared = read("form").getResult();
        assertTrue(cleared.isNull("value"));
        // Clearing both empties the drafts and issues a new generation, so a form still holding
        // the old one is stale.
        assertNotEquals(generation, cleared.getString("generation"));
        assertEquals("DRAFTS_STALE_GENERATION", write("form", generation, "{}").getErrorCode());
    }

    @Test
    public void scopesAndDocumentsAreValidated() throws Exception {
        assertEquals("INVALID_DRAFT_SCOPE", read(" ").getErrorCode());
        // A missing scope is refused like a blank one, since getString gives null for an absent
        // key.
        assertEquals("INVALID_DRAFT_SCOPE", bridge.call("SecureDrafts", "read", "{}").getErrorCode());
        // "[1]" is valid JSON but not an object, so it is refused as a document.
        assertEquals("INVALID_DRAFT_DOCUMENT", write("form", generation(), "[1]").getErrorCode());
        // Neither refused call left an entry behind.
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void eightScopesAreKeptAndANinthIsRefused() throws Exception {
        String generation = generation();
        for (int scope = 0; scope < 8; scope++) {
            assertNull(write("form-" + scope, generation, "{}").getErrorCode());
        }
        // The cap counts distinct scopes: a ninth new scope is refused, while rewriting one of the
        // eight existing scopes still succeeds.
        assertEquals("DRAFTS_LIMIT_EXCEEDED", write("form-8", generation, "{}").getErrorCode());
        assertNull(write("form-3", generation, "{\"step\":2}").getErrorCode());
    }

    @Test
    public void draftsAreLimitedTo256KiBEachAnd1MiBInAll() throws Exception {
        String generation = generation();
        // 262145 is one byte over 256 KiB.
        assertEquals("DRAFTS_LIMIT_EXCEEDED", write("big", generation, document(262145)).getErrorCode());
        for (int scope = 0; scope < 4; scope++) {
            assertNull(write("big-" + scope, generation, document(262144)).getErrorCode());
        }
        // Four drafts of 262144 bytes come to 1048576 bytes, exactly 1 MiB, so even a 2-byte "{}"
        // in a new scope goes over.
        assertEquals("DRAFTS_LIMIT_EXCEEDED", write("small", generation, "{}").getErrorCode());
        // Replacing big-0 with a draft of the same size is accepted, so the old entry's size is
        // not counted on top of the new one.
        assertNull(write("big-0", generation, document(262144)).getErrorCode());
    }

    @Test
    public void aPayloadMovedToAnotherScopeFailsAndIsRemoved() throws Exception {
        String generation = generation();
        write("a", generation, "{\"owner\":\"a\"}");
        // With a single draft stored, the only key is a's entry. Keys are not the scope names, so
        // b's entry is found later by elimination.
        String entryOfA = stored().getAll().keySet().iterator().next();
        write("b", generation, "{\"owner\":\"b\"}");
        List<String> entries = new ArrayList<>(stored().getAll().keySet());
        entries.remove(entryOfA);
        // b's entry now holds a's payload, which was written for scope a.
        stored().edit().putString(entries.get(0), stored().getString(entryOfA, null)).commit();

        assertEquals("DRAFTS_UNAVAILABLE", read("b").getErrorCode());
        // The failed read also removed b's entry, so the next read finds no draft.
        assertTrue(read("b").getResult().isNull("value"));
        assertEquals("{\"owner\":\"a\"}", read("a").getResult().getString("value"));
    }

    @Test
    public void theCleanupBarrierHoldsUntilAClearSucceeds() throws Exception {
        // A marker file with this name in the no-backup directory is what holds the barrier.
        // Creating it by hand is enough to lock reads and writes.
        File marker = new File(activity.getNoBackupFilesDir(), "nexus-drafts-cleanup.pending");
        assertTrue(marker.createNewFile());
        assertEquals("DRAFTS_LOCKED", read("form").getErrorCode());
        assertEquals("DRAFTS_LOCKED", write("form", "any", "{}").getErrorCode());

        // This instance is not built by the Bridge, so its context is never set and getContext is
        // overridden to supply the activity. Making deleteEncryptionKey throw imitates a keystore
        // failure during clear.
        SecureDraftsPlugin failingClear = new SecureDraftsPlugin() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            protected void deleteEncryptionKey() {
                throw new IllegalStateException("Keystore unavailable");
            }
        };
        PluginCall clear = new PluginCall(new JSONObject());
        failingClear.clear(clear);
        assertEquals("DRAFTS_CLEAR_FAILED", clear.getErrorCode());
        // A failed clear leaves the marker, so the lock stays.
        assertTrue(marker.exists());
        assertEquals("DRAFTS_LOCKED", read("form").getErrorCode());

        assertNull(bridge.call("SecureDrafts", "clear", "{}").getErrorCode());
        // Only a clear that succeeds removes the marker and unlocks the plugin.
        assertFalse(marker.exists());
        assertTrue(read("form").getResult().isNull("value"));
    }
}
