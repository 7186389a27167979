/*
 * Keeps an encrypted, per-account disk cache of JSON responses for selected feed, messenger,
 * history and group-list URLs. Rows are keyed by SHA-256 hashes of the account and the URL. Each
 * body is AES-GCM encrypted with that account's own Android Keystore key and stored as IV plus
 * ciphertext. read returns a payload only while it is younger than both 24 hours and the caller's
 * allowance, and write prunes by age and total size. Callers take stamp() before fetching and pass
 * it to write, so that results begun before an invalidation are dropped.
 */
package chat.chipter.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class JsonSnapshotCache extends SQLiteOpenHelper {
    private final Context context;
    /**
     * Bumped by invalidate and clearAll; write ignores any payload whose stamp no longer matches.
     */
    private long epoch;
    private long hits;
    private long offlineHits;
    private long misses;
    static final long MAX_BYTES = 8L * 1024 * 1024;
    static final long MAX_AGE = 24L * 60 * 60 * 1000;

    synchronized long stamp() { return epoch; }

    JsonSnapshotCache(Context context) {
        // The database lives in the app cache directory at schema version 1.
        super(context.getApplicationContext(), new File(context.getCacheDir(), "read-snapshots-v1.db").getAbsolutePath(), null, 1);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE snapshots(" +
                "owner TEXT NOT NULL, k TEXT NOT NULL, body BLOB NOT NULL, " +
                "at INTEGER NOT NULL, bytes INTEGER NOT NULL, PRIMARY KEY(owner,k))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // There is no migration: a schema version change makes opening the database throw.
        throw new IllegalStateException("Snapshot schema");
    }

    static boolean eligible(String url) {
        return url.startsWith("/account/nativeAppApi?op=feed&")
                || url.startsWith("/previewPublic?op=feed&")
                || url.startsWith("/account/socialApi?op=feed&")
                || url.startsWith("/account/messengerApi?")
                || url.startsWith("/account/previewApi?op=history&user=")
                || url.startsWith("/account/groupApi?op=history&group=")
                || url.equals("/account/groupApi?op=list");
    }

    static long freshness(String url) {
        // For example "/account/groupApi?op=history&group=5" gets 3000 ms, while
        // "/account/groupApi?op=list" gets 15000 ms.
        return url.contains("history") || url.contains("messenger")
                ? 3000L : 15000L;
    }

    private static String hash(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
            result.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return result.toString();
    }

    private String owner(long accountId) throws Exception {
        // The same account id always yields the same string, which is used both as the row owner
        // and in the key alias.
        return hash("account:" + accountId);
    }

    private SecretKey key(String owner) throws Exception {
        // There is one Keystore key per owner, created on first use and found by alias afterwards.
        String alias = "chipter.snapshots.v1." + owner;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    boolean offline() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing manager or no active network counts as offline, but any exception reports
            // online.
            return manager == null || manager.getActiveNetwork() == null;
        } catch (Exception e) { return false; }
    }

    synchronized org.json.JSONObject read(long accountId, String url, long maxStale) {
        try {
            String owner = owner(accountId);
            String key = hash(url);
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT body,at FROM snapshots WHERE owner=? AND k=?", new String[]{owner, key})) {
                // The effective limit is the smaller one. For example, maxStale 3000 gives 3
                // seconds, while any value above 24 hours is capped at MAX_AGE.
                if (!cursor.moveToFirst() || System.currentTimeMillis() - cursor.getLong(1) > Math.min(MAX_AGE, maxStale)) {
                    misses++;
                    return null;
                }
                byte[] record = cursor.getBlob(0);
                // 12 IV bytes plus a 16-byte (128-bit) tag make 28, so at least one byte of
                // ciphertext is required.
                if (record.length < 29) throw new IllegalStateException();
                byte[] iv = Arrays.copyOfRange(record, 0, 12);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(owner), new GCMParameterSpec(128, iv));
                // The associated data binds the ciphertext to its owner and URL hash, so a body
                // read under any other row fails the tag check and doFinal throws.
                cipher.updateAAD((owner + ":" + key).getBytes(StandardCharsets.UTF_8));
                org.json.JSONObject result = new org.json.JSONObject(new String(
                        cipher.doFinal(record, 12, record.length - 12), StandardCharsets.UTF_8));
                hits++;
                // A hit counts as offline when the caller allowed more staleness than the URL's
                // normal freshness window. For example, a history URL with maxStale above 3000
                // counts.
                if (maxStale > freshness(url)) offlineHits++;
                return result;
            }
        } catch (Exception e) {
            // Decryption, key or JSON failures return null without counting a miss.
            return null;
        }
    }

    synchronized void write(long accountId, String url, org.json.JSONObject payload, long writeEpoch) {
        if (writeEpoch != epoch) return;
        try {
            byte[] plain = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Payloads larger than 2 MiB are not cached.
            if (plain.length > 2 * 1024 * 1024) return;
            String owner = owner(accountId);
            String key = hash(url);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates one; getIV below copies its 12 bytes into
            // the record.
            cipher.init(Cipher.ENCRYPT_MODE, key(owner));
            cipher.updateAAD((owner + ":" + key).getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(plain);
            // Stored record: 12-byte IV followed by the ciphertext with its tag.
            byte[] record = new byte[12 + encrypted.length];
            System.arraycopy(cipher.getIV(), 0, record, 0, 12);
            System.arraycopy(encrypted, 0, record, 12, encrypted.length);
            ContentValues values = new ContentValues();
            values.put("owner", owner);
            values.put("k", key);
            values.put("body", record);
            values.put("at", System.currentTimeMillis());
            values.put("bytes", record.length);
            SQLiteDatabase database = getWritableDatabase();
            // This replaces any earlier row for the same owner and URL hash.
            database.insertWithOnConflict("snapshots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Rows older than 24 hours are dropped for all owners.
            database.delete("snapshots", "at<?", new String[]{Long.toString(System.currentTimeMillis() - MAX_AGE)});
            // The oldest rows by at are deleted one per pass until the summed bytes fit in 8 MiB.
            // size() is recomputed on every pass and returns 0 on error, which ends the loop.
            while (size() > MAX_BYTES) {
                database.execSQL("DELETE FROM snapshots WHERE rowid=(SELECT rowid FROM snapshots ORDER BY at LIMIT 1)");
            }
        } catch (Exception ignored) {}
    }

    synchronized void invalidate(long accountId) {
        // Incrementing the epoch first makes any in-flight write that holds the old stamp a no-op.
        epoch++;
        try {
            getWritableDatabase().delete("snapshots", "owner=?", new String[]{owner(accountId)});
        } catch (Exception ignored) {}
    }

    synchronized void clearOwner(long accountId) {
        try {
            String owner = owner(accountId);
            // The account's rows are removed and the epoch bumped before its Keystore key is
            // deleted.
            invalidate(accountId);
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry("chipter.snapshots.v1." + owner);
        } catch (Exception ignored) {}
    }

    synchronized boolean clearAll() {
        epoch++;
        try {
            getWritableDatabase().delete("snapshots", null, null);
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // This deletes every cache key alias, which covers all owners. If any step throws,
            // false is returned even though rows may already be gone.
            for (String alias : Collections.list(store.aliases())) {
                if (alias.startsWith("chipter.snapshots.v1.")) store.deleteEntry(alias);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    synchronized long size() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(bytes),0) FROM snapshots", null)) {
            // COALESCE turns the NULL sum of an empty table into 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (Exception e) { return 0L; }
    }

    synchronized String stats() {
        // Reports the running hit, offline-hit and miss counters, which are kept only in memory.
        return "Локальні читання: " + hits + " · офлайн: " + offlineHits
                + " · мережеві перевірки: " + misses;
    }
}
