/*
 * Stores per-scope JSON drafts as AES-GCM records in a private preferences file, each under a
 * SHA-256 hash of its scope. read hands out the generation token and decrypts one record. write
 * checks that token, the limits and the other stored records before encrypting and committing.
 * clear renews the token, deletes the key and every preference, and lowers the cleanup barrier
 * only when both succeed. All three share one static lock, one token and one barrier flag.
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Bounded Android Keystore encryption for workflow drafts. Only complete,
 * valid JSON documents at or below 256&#x2009;KiB are accepted, and stored
 * drafts are limited to 1&#x2009;MiB in total and at most eight scopes.
 * Invalid stored records make writes fail closed, and entries that cannot be
 * decrypted are removed on read. Decrypted records must validate as complete
 * JSON before they are returned. Preference writes and removals are committed
 * synchronously, and every mutable transition is synchronized on a shared
 * lock so multiple plugin instances cannot interleave. A generation token is
 * issued on load and renewed on clear, and must match at write time. The
 * cleanup barrier blocks all storage access until a clear completes, also
 * across process relaunches.
 */
@CapacitorPlugin(name = "SecureDrafts")
public class SecureDraftsPlugin extends Plugin {

    /**
     * Private preferences file that holds the draft records; clear empties the whole file.
     */
    private static final String PREFS = "nexus_secure_drafts";

    /**
     * Lets write tell draft keys apart from any other keys when it counts scopes and bytes.
     */
    private static final String PREFIX = "draft.";

    /**
     * Keystore alias of the AES key; read never creates it, and write creates it on demand.
     */
    private static final String KEY_ALIAS = "nexus.drafts.v1";

    /**
     * File name of the cleanup barrier, kept in the no-backup directory so it outlasts the
     * process.
     */
    private static final String CLEANUP_MARKER = "nexus-drafts-cleanup.pending";

    private static final int MAX_PAYLOAD_CHARS = 349580;

    private static final int MAX_DOCUMENT_BYTES = 262144;

    /**
     * Measured in UTF-8 bytes, so multi-byte scopes reach it with fewer characters.
     */
    private static final int MAX_SCOPE_BYTES = 1024;

    private static final int MAX_TOTAL_BYTES = 1048576;

    private static final int MAX_SCOPES = 8;

    /**
     * Static, so every plugin instance in the process serializes on one monitor.
     */
    private static final Object LOCK = new Object();

    /**
     * New in each process; read returns it, write requires it back, and clear replaces it so
     * writes prepared before a clear are refused.
     */
    private static String generation = UUID.randomUUID().toString();
    /**
     * False at process start; locked sets it again whenever the marker file exists, and only a
     * fully successful clear resets it.
     */
    private static boolean cleanupBlocked;

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private File cleanupMarker() {
        return new File(getContext().getNoBackupFilesDir(), CLEANUP_MARKER);
    }

    /**
     * Synchronously stores a non-secret cleanup barrier in no-backup
     * application storage. It contains no credential material.
     */
    private void persistCleanupMarker() throws Exception {
        // Only the file's existence matters; the sync forces it to disk before clear goes on to
        // delete the key.
        try (FileOutputStream output = new FileOutputStream(cleanupMarker())) {
            output.write(1);
            output.getFD().sync();
        }
    }

    /**
     * Rejects the call and returns true while cleanup is pending, so callers must return at once;
     * an error while checking for the marker counts as pending.
     */
    private boolean locked(PluginCall call) {
        boolean marked = true;
        try {
            marked = cleanupMarker().exists();
        } catch (Exception ignored) {}

        if (cleanupBlocked || marked) {
            // A failed or interrupted clear means credential erasure is not
            // proven complete, so this barrier remains fail-closed
            cleanupBlocked = true;
            call.reject("Draft cleanup must finish before saved drafts can be used.", "DRAFTS_LOCKED");
            return true;
        }

        return false;
    }

    /**
     * Returns the existing key, or null when it is missing and create is false; otherwise it
     * generates an AES-GCM key whose IVs the keystore picks.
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

    /**
     * Checks the alias again after deleting, so the key counts as removed only when the keystore
     * confirms it; a key that was already absent also passes.
     */
    protected void deleteEncryptionKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            store.deleteEntry(KEY_ALIAS);
        }

        if (store.containsAlias(KEY_ALIAS)) {
            throw new IllegalStateException("Draft key remains available");
        }
    }

    /**
     * Returns null after rejecting the call for a missing, blank or over-long scope; the caller
     * must stop on null.
     */
    private String scope(PluginCall call) {
        String scope = call.getString("scope");
        if (scope == null || scope.trim().isEmpty() || scope.getBytes(StandardCharsets.UTF_8).length > MAX_SCOPE_BYTES) {
            call.reject("A valid draft scope is required.", "INVALID_DRAFT_SCOPE");
            return null;
        }
        return scope;
    }

    /**
     * The 32-byte SHA-256 digest becomes 64 lowercase hex digits, so every key is the prefix plus
     * 64 characters whatever the scope's length.
     */
    private String entry(String scope) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(scope.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder(PREFIX);
        for (byte item : digest) {
            // The mask drops sign extension: byte 0xA3 widens to 0xFFFFFFA3, and shifting then
            // masking leaves 0xA, giving the pair "a3".
            value.append(Character.forDigit((item >>> 4) & 0xf, 16));
            value.append(Character.forDigit(item & 0xf, 16));
        }
        return value.toString();
    }

    /**
     * Binds ciphertext to the draft format version and its scope.
     */
    private byte[] associatedData(String scope) {
        // Because the scope is authenticated, a record copied under another scope's key fails the
        // GCM tag check in read.
        return ("NEXUS_SECURE_DRAFTS\n1\n" + scope).getBytes(StandardCharsets.UTF_8);
    }

    private byte[][] payloadParts(String payload) throws Exception {
        // Splits a stored record into IV and ciphertext, rejecting malformed
        // or oversized records
        if (payload == null || payload.length() > MAX_PAYLOAD_CHARS) {
            throw new IllegalStateException("Invalid draft payload");
        }
        // A negative limit keeps empty trailing fields, so a record ending in a dot keeps its
        // empty ciphertext field and is refused below instead of losing a part.
        String[] parts = payload.split("\\.", -1);
        if (parts.length != 3 || !"1".equals(parts[0])) {
            throw new IllegalStateException("Invalid draft version");
        }
        byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(parts[2], Base64.NO_WRAP);
        // The ciphertext carries the 16-byte GCM tag, so a 100-byte document is stored as 116
        // bytes, and the document limit applies to the length minus 16.
        if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length - 16 > MAX_DOCUMENT_BYTES) {
            throw new IllegalStateException("Invalid draft payload size");
        }
        return new byte[][] { iv, ciphertext };
    }

    @PluginMethod
    public void read(PluginCall call) {
        synchronized (LOCK) {
            if (locked(call)) {
                return;
            }

            String scope = scope(call);
            if (scope == null) {
                return;
            }

            String entry = null;
            try {
                entry = entry(scope);
                String payload = preferences().getString(entry, null);
                // The generation is returned even when no draft exists, so a form can save without
                // any prior record.
                JSObject response = new JSObject().put("generation", generation);
                if (payload == null) {
                    call.resolve(response.put("value", JSONObject.NULL));
                    return;
                }

                // Reading never creates a key, so a record whose key is gone lands in the failure
                // path.
                SecretKey key = encryptionKey(false);
                if (key == null) {
                    throw new IllegalStateException("Draft key unavailable");
                }

                byte[][] parts = payloadParts(payload);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, parts[0]));
                cipher.updateAAD(associatedData(scope));
                String value = new String(cipher.doFinal(parts[1]), StandardCharsets.UTF_8);
                // Parsed only to throw on text that is not a complete JSON object; the decrypted
                // string itself is what gets returned.
                new JSONObject(value);
                call.resolve(response.put("value", value));
            } catch (Exception ignored) {
                // Any failure once the entry key is known, such as a missing key, a bad tag or
                // invalid JSON, deletes the record so the next read finds no draft.
                if (entry != null) {
                    try {
                        preferences().edit().remove(entry).commit();
                    } catch (Exception ignoredRemoval) {}
                }

                call.reject(
                    "The saved draft is unavailable. Clear saved drafts before retrying.",
                    "DRAFTS_UNAVAILABLE"
                );
            }
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        synchronized (LOCK) {
            if (locked(call)) {
                return;
            }

            if (!generation.equals(call.getString("generation"))) {
                call.reject(
                    "The draft owner changed. Reopen this form before saving.",
                    "DRAFTS_STALE_GENERATION"
                );
                return;
            }

            String scope = scope(call);
            if (scope == null) {
                return;
            }

            String value = call.getString("value");
            if (value == null || value.trim().isEmpty()) {
                call.reject("A JSON draft document is required.", "INVALID_DRAFT_DOCUMENT");
                return;
            }

            byte[] plaintext = value.getBytes(StandardCharsets.UTF_8);
            if (plaintext.length > MAX_DOCUMENT_BYTES) {
                call.reject("This draft exceeds the device storage limit.", "DRAFTS_LIMIT_EXCEEDED");
                return;
            }

            try {
                new JSONObject(value);
            } catch (Exception ignored) {
                call.reject("A JSON draft document is required.", "INVALID_DRAFT_DOCUMENT");
                return;
            }

            try {
                SharedPreferences preferences = preferences();
                String entry = entry(scope);
                Map<String, ?> stored = preferences.getAll();
                int count = 0;
                // The total starts with the new document and adds each other draft's plaintext
                // size; the record being replaced is skipped so its old size is not counted.
                int total = plaintext.length;
                for (Map.Entry<String, ?> record : stored.entrySet()) {
                    if (!record.getKey().startsWith(PREFIX)) {
                        continue;
                    }
                    count++;
                    if (!record.getKey().equals(entry)) {
                        // Any other draft key that holds a non-string, or a record that
                        // payloadParts refuses, throws here and ends in DRAFTS_WRITE_FAILED with
                        // nothing written.
                        if (!(record.getValue() instanceof String)) {
                            throw new IllegalStateException("Invalid draft entry");
                        }
                        total += payloadParts((String) record.getValue())[1].length - 16;
                    }
                }
                // A new scope is refused once eight draft keys exist, while overwriting an
                // existing scope stays allowed; seven other drafts of 150000 bytes already total
                // 1050000 and exceed 1048576.
                if (
                    (count >= MAX_SCOPES && !stored.containsKey(entry)) ||
                    total > MAX_TOTAL_BYTES
                ) {
                    call.reject(
                        "Saved drafts have reached the device storage limit.",
                        "DRAFTS_LIMIT_EXCEEDED"
                    );
                    return;
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, encryptionKey(true));
                cipher.updateAAD(associatedData(scope));
                String payload =
                    "1." +
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
                    "." +
                    Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP);
                // Kept so a failed commit can be rolled back to the earlier record, or to no
                // record.
                String previous = preferences.getString(entry, null);

                boolean committed = false;
                try {
                    committed = preferences.edit().putString(entry, payload).commit();
                } catch (Exception ignoredCommit) {}

                if (!committed) {
                    boolean restored = false;
                    try {
                        SharedPreferences.Editor editor = preferences.edit();
                        if (previous == null) {
                            editor.remove(entry);
                        } else {
                            editor.putString(entry, previous);
                        }
                        restored = editor.commit();
                    } catch (Exception ignoredRollback) {}

                    // If even the rollback fails, the stored state is unknown, so the barrier is
                    // raised in memory and on disk until clear succeeds.
                    if (!restored) {
                        cleanupBlocked = true;
                        try {
                            persistCleanupMarker();
                        } catch (Exception ignoredMarker) {}
                    }

                    call.reject("The draft could not be saved to this device.", "DRAFTS_WRITE_FAILED");
                    return;
                }

                call.resolve();
            } catch (Exception ignored) {
                call.reject("The draft could not be saved to this device.", "DRAFTS_WRITE_FAILED");
            }
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        synchronized (LOCK) {
            // Renewed first so a form holding the old token cannot write, whatever the outcome of
            // this clear.
            generation = UUID.randomUUID().toString();
            cleanupBlocked = true;

            boolean keyRemoved = false;
            boolean entriesCleared = false;

            try {
                // The marker goes to disk before the key is deleted, so a crash between steps
                // leaves the barrier in place on relaunch; a marker failure does not stop the
                // clear.
                persistCleanupMarker();
            } catch (Exception ignored) {}

            try {
                deleteEncryptionKey();
                keyRemoved = true;
            } catch (Exception ignored) {}

            try {
                entriesCleared = preferences().edit().clear().commit();
            } catch (Exception ignored) {}

            // The marker is deleted and the flag lowered only when the key and the entries are
            // both gone; clear never consults locked, so it can always be retried.
            if (keyRemoved && entriesCleared) {
                try {
                    File marker = cleanupMarker();
                    if (marker.exists() && !marker.delete()) {
                        throw new IllegalStateException("Cleanup barrier remains");
                    }
                    cleanupBlocked = false;
                    call.resolve();
                    return;
                } catch (Exception ignored) {}
            }

            // The in-memory barrier stays set so no new key is created after a
            // failed cleanup; the marker file keeps it across relaunches
            call.reject(
                "Saved draft cleanup is incomplete. Retry before opening another workspace.",
                "DRAFTS_CLEAR_FAILED"
            );
        }
    }
}
