/*
 * Keeps a per-chat list of pending outgoing messages in private SharedPreferences, encrypted with
 * AES-GCM under a key held in the Android Keystore. Each chat's list is one JSON string under "a"
 * plus the chat id, holding a base64 IV and ciphertext, with the chat id bound as associated data.
 * add and remove rewrite the whole entry, and clear deletes it. load, add, remove and clear are
 * synchronized on the instance, so a load-modify-save sequence is not interleaved with other calls
 * on the same object.
 */
package chat.chipter.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageOutbox {
    /**
     * Keystore alias of the outbox key. Changing it makes previously saved lists undecryptable,
     * because key() would generate a new key.
     */
    private static final String ALIAS = "chipter.outbox.v1";
    private final SharedPreferences preferences;

    MessageOutbox(Context context) {
        preferences = context.getSharedPreferences("message-outbox", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored key for ALIAS, creating it on first use as an AES key limited to GCM, no
     * padding and randomized encryption, so the keystore supplies a fresh IV on each encrypt.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Returns an empty array when the chat has no entry. Otherwise it decrypts with the saved IV
     * and a 128-bit tag; a different chat id, a changed key or altered bytes make doFinal throw
     * instead of returning data.
     */
    synchronized JSONArray load(long chat) throws Exception {
        String encrypted = preferences.getString("a" + chat, null);
        if (encrypted == null) {
            return new JSONArray();
        }
        JSONObject stored = new JSONObject(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(stored.getString("iv"), Base64.NO_WRAP)));
        // The chat id must be fed as associated data exactly as in save, or authentication fails.
        cipher.updateAAD(Long.toString(chat).getBytes(StandardCharsets.UTF_8));
        return new JSONArray(new String(
                cipher.doFinal(Base64.decode(stored.getString("data"), Base64.NO_WRAP)),
                StandardCharsets.UTF_8
        ));
    }

    private void save(long chat, JSONArray messages) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed here, because randomized encryption is required and the keystore
        // generates one; it is read back with getIV and stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(Long.toString(chat).getBytes(StandardCharsets.UTF_8));
        String encrypted = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(
                        cipher.doFinal(messages.toString().getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP
                ))
                .toString();
        // commit writes synchronously and reports failure, which is turned into an exception so
        // callers learn the list was not persisted.
        boolean committed = preferences.edit().putString("a" + chat, encrypted).commit();
        if (!committed) {
            throw new IllegalStateException("Pending message could not be saved");
        }
    }

    synchronized void add(long chat, JSONObject item) throws Exception {
        JSONArray messages = load(chat);
        // Caps each chat at 30 pending items. The 31st add throws and leaves the stored list
        // unchanged.
        if (messages.length() >= 30) {
            throw new IllegalStateException("Outbox full");
        }
        // Stores a copy parsed from the item's text, so later changes to the caller's object do
        // not affect the list.
        messages.put(new JSONObject(item.toString()));
        save(chat, messages);
    }

    /**
     * Drops every item whose nonce equals the given one, so duplicates are all removed. An item
     * without a nonce makes getString throw before anything is saved. The list is re-saved even
     * when nothing matched.
     */
    synchronized void remove(long chat, String nonce) throws Exception {
        JSONArray old = load(chat);
        JSONArray retained = new JSONArray();
        for (int index = 0; index < old.length(); ++index) {
            JSONObject item = old.getJSONObject(index);
            if (!nonce.equals(item.getString("nonce"))) {
                retained.put(item);
            }
        }
        save(chat, retained);
    }

    /**
     * Deletes only this chat's entry; the keystore key stays for other chats.
     */
    synchronized void clear(long chat) throws Exception {
        boolean committed = preferences.edit().remove("a" + chat).commit();
        if (!committed) {
            throw new IllegalStateException("Pending messages not cleared");
        }
    }
}
