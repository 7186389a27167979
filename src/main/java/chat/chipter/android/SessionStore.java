/*
 * Persists one account id and access token as AES-GCM encrypted JSON in private SharedPreferences
 * under a key held in the Android Keystore. key() creates that key on first use and reuses it
 * afterwards. save validates and encrypts, load decrypts and validates with the same rules, and
 * clear removes both the stored data and the key. All public methods share the instance lock.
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

import org.json.JSONObject;

public final class SessionStore {
    private static final String ALIAS = "chipter.session.v1";
    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no stream or password, so load(null) only initializes it.
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    public synchronized boolean clear() {
        boolean preferences;
        try {
            preferences = prefs.edit().clear().commit();
        } catch (RuntimeException failure) {
            preferences = false;
        }
        boolean key = false;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
            key = !store.containsAlias(ALIAS);
        } catch (Exception ignored) {
        }
        // True if either step worked; with the key deleted, any ciphertext left in preferences can
        // no longer be decrypted.
        return preferences || key;
    }

    public synchronized JSONObject load() throws Exception {
        String ivValue = prefs.getString("iv", null);
        String dataValue = prefs.getString("ciphertext", null);
        // Missing data means no session and gives null, while corrupt data throws below.
        if (ivValue == null || dataValue == null) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag makes doFinal throw if the IV or ciphertext was altered or the key was
        // replaced.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(ivValue, Base64.NO_WRAP)));
        JSONObject stored = new JSONObject(new String(cipher.doFinal(Base64.decode(dataValue, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        // optLong yields 0 for a missing id and matches needs at least one character, so an absent
        // field fails this check.
        if (stored.optLong("accountId") <= 0 || !stored.optString("accessToken").matches("[a-zA-Z0-9]+"))
            throw new IllegalStateException("Invalid stored session");
        return stored;
    }

    public synchronized void save(long accountId, String token) throws Exception {
        // These rules match load(), so any session saved here passes its validation.
        if (accountId <= 0 || token == null || !token.matches("[a-zA-Z0-9]+"))
            throw new IllegalArgumentException("Invalid session");
        JSONObject value = new JSONObject().put("accountId", accountId).put("accessToken", token);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String ivValue = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        String dataValue = Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // Both values go in one synchronous commit, so the IV and ciphertext are written together.
        if (!prefs.edit().putString("iv", ivValue).putString("ciphertext", dataValue).commit())
            throw new IllegalStateException("Session storage failed");
    }
}
