/*
 * Keeps one JSON draft per positive scope id as an AES-GCM encrypted file in app-private storage,
 * with a separate key per scope held in the Android keystore. save encrypts the JSON, writes the
 * IV and then the ciphertext to a temporary file, and renames it over the target; load reverses
 * this and returns null on any problem; remove deletes only the file. All three are static
 * synchronized, so they run one at a time.
 */
package chat.chipter.android;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Encrypted per-scope storage for unpublished post drafts. */
final class NativeDraftStore {
    /**
     * Returns this scope's existing keystore key, or on first use creates an AES key for GCM
     * without padding under the alias, so later calls find the same key.
     */
    private static SecretKey key(long scopeId) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "chipter.drafts05." + scopeId;
        if (ks.containsAlias(alias))
            return (SecretKey) ks.getKey(alias, null);
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
        return generator.generateKey();
    }

    private static File file(android.content.Context context, long scopeId) {
        return new File(context.getFilesDir(), "post-draft05-" + scopeId + ".bin");
    }

    static synchronized void save(android.content.Context context, long scopeId, JSONObject draft) {
        // Scope ids of zero or below are never stored.
        if (scopeId <= 0) return;
        try {
            byte[] clear = draft.toString().getBytes(StandardCharsets.UTF_8);
            // Drafts over 256 KiB (262144 UTF-8 bytes) are silently not saved, and any older file
            // is left as it is.
            if (clear.length > 256 * 1024) return;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(scopeId));
            // The scope string is bound as associated data, so the file decrypts only when the
            // same scope is passed to load.
            cipher.updateAAD(("post:" + scopeId).getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(clear);
            File target = file(context, scopeId);
            File temp = new File(target.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                // File layout is the cipher's IV (load expects 12 bytes), then the ciphertext with
                // its 16-byte tag appended.
                output.write(cipher.getIV());
                output.write(encrypted);
                output.getFD().sync();
            }
            // If the rename fails, the temp file is removed and any earlier draft stays;
            // exceptions anywhere are swallowed, so callers cannot tell whether the save
            // succeeded.
            if (!temp.renameTo(target)) temp.delete();
            java.util.Arrays.fill(clear, (byte) 0);
        } catch (Exception ignored) {
        }
    }

    static synchronized JSONObject load(android.content.Context context, long scopeId) {
        try {
            File encrypted = file(context, scopeId);
            // 262200 is above the largest file save writes: 262144 + 12 IV + 16 tag = 262172.
            if (!encrypted.isFile() || encrypted.length() > 262200L) return null;
            byte[] payload = Files.readAllBytes(encrypted.toPath());
            // The minimum is 12 IV bytes, 16 tag bytes and one ciphertext byte, 29 in all.
            if (payload.length < 12 + 16 + 1) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(scopeId),
                    new GCMParameterSpec(128, payload, 0, 12));
            cipher.updateAAD(("post:" + scopeId).getBytes(StandardCharsets.UTF_8));
            // A wrong key, scope or altered byte fails tag verification here, and the catch turns
            // that into null.
            byte[] clear = cipher.doFinal(payload, 12, payload.length - 12);
            return new JSONObject(new String(clear, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    static synchronized void remove(android.content.Context context, long scopeId) {
        // Only the file is deleted; the scope's keystore key stays and is reused by the next save.
        file(context, scopeId).delete();
    }
}
