/*
 * Keeps fetched media bytes under the app cache directory, one folder per owner, each file AES-GCM
 * encrypted with that owner's Android Keystore key and bound to its owner and path as associated
 * data. load resolves the path against one fixed HTTPS origin, hashes owner and URL into file
 * names, serves a fresh entry or revalidates through the caller's Fetcher, then writes back. The
 * static DISK lock guards file and key access, striped flight locks serialise loads of one item,
 * and an epoch counter stops loads begun before a clear from writing back.
 */
package chat.chipter.android;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PrivateMediaCache {
  static final long LIMIT = 128L * 1024L * 1024L;
  /**
   * Upper bound on a payload, 8 MiB, checked on responses and on decrypted entries.
   */
  private static final int MAX = 8 * 1024 * 1024;
  private static final String PREFIX = "chipter.media.cache.v1.";
  private static final Object DISK = new Object();
  /**
   * Lock stripes for load; distinct items may share a stripe, but the same owner and path always
   * map to the same one.
   */
  private static final Object[] FLIGHTS = new Object[32];
  /**
   * Incremented by clear under DISK; load compares it with the value seen at its start.
   */
  private static long epoch;
  static {
    for (int i = 0; i < FLIGHTS.length; ++i) FLIGHTS[i] = new Object();
  }
  private final File root;
  private final long limit;
  private final boolean privateAssets;
  /**
   * Only 64, 128, 256 or 512 from settings are honoured; anything else falls back to 128, e.g. 256
   * gives 268,435,456 bytes.
   */
  static long configured(android.content.Context context) {
    final int mb =
        context.getSharedPreferences("cache-settings", android.content.Context.MODE_PRIVATE)
            .getInt("images-mb", 128);
    return (mb == 64 || mb == 128 || mb == 256 || mb == 512 ? mb : 128) * 1048576L;
  }

  PrivateMediaCache(android.content.Context context) {
    this(context, configured(context), false);
  }

  PrivateMediaCache(android.content.Context context, boolean privateAssets) {
    this(context, configured(context), privateAssets);
  }

  PrivateMediaCache(android.content.Context context, long limit) {
    this(context, limit, false);
  }

  private PrivateMediaCache(android.content.Context context, long limit, boolean privateAssets) {
    root = new File(context.getCacheDir(), "private-media-v1");
    this.limit = limit;
    this.privateAssets = privateAssets;
  }

  private static String hash(String value) throws Exception {
    byte[] digest =
        MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // Each byte becomes two lowercase hex digits, so a digest gives the 64-character names that
    // files() accepts.
    for (byte item : digest) out.append(String.format(java.util.Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }

  private static String namespace(long owner) throws Exception {
    // Negative owners are rejected, so no folder is made for them.
    if (owner < 0) throw new IllegalArgumentException("Media owner");
    return hash("account:" + owner);
  }

  private static String canonical(String imagePath) throws Exception {
    // Only the exact HTTPS origin, without user info or a custom port, is accepted as a cache key.
    URL base = new URL("https://app.example"), url = new URL(base, imagePath);
    if (!"https".equals(url.getProtocol())
        || !"app.example".equals(url.getHost())
        || url.getUserInfo() != null
        || (url.getPort() != -1 && url.getPort() != 443))
      throw new IllegalArgumentException("Media origin");
    return url.toExternalForm();
  }

  byte[] load(long owner, String imagePath, Fetcher fetcher, java.util.function.BooleanSupplier active)
      throws Exception { // Loads of the same owner and path are serialised on one flight lock.
    String ownerKey = namespace(owner), key = hash(canonical(imagePath));
    // Masking the sign bit keeps the index non-negative before the modulo.
    synchronized (FLIGHTS[((ownerKey + key).hashCode() & 0x7fffffff) % FLIGHTS.length]) {
      if (!active.getAsBoolean()) throw new InterruptedIOException("Media cancelled");
      long before;
      Entry current;
      // Network work stays outside the disk lock.
      synchronized (DISK) {
        // The epoch is captured together with the read so a clear during the fetch can be
        // detected.
        before = epoch;
        current = read(ownerKey, key);
      }
      // A still-fresh entry skips the network; if the load was cancelled its bytes are zeroed
      // before throwing.
      if (current != null && current.expires > System.currentTimeMillis()) {
        if (active.getAsBoolean()) return current.data;
        Arrays.fill(current.data, (byte) 0);
        throw new InterruptedIOException("Media cancelled");
      }
      ApiClient.ImageResponse response;
      try {
        // With nothing cached, empty etag and date are passed.
        response =
            fetcher.fetch(
                current == null ? "" : current.etag, current == null ? "" : current.modified);
      } catch (Exception error) {
        if (current != null) Arrays.fill(current.data, (byte) 0);
        throw error;
      }
      // A not-modified reply reuses the cached bytes; without a cached entry it falls back to the
      // response body, and null or empty fails below.
      byte[] data = response.notModified && current != null ? current.data : response.data;
      if (data == null || data.length == 0 || data.length > MAX)
        throw new IOException("Invalid cached media response");
      // The old buffer is wiped only when it is being replaced, not when it is returned.
      if (current != null && data != current.data) Arrays.fill(current.data, (byte) 0);
      if (!active.getAsBoolean()) {
        Arrays.fill(data, (byte) 0);
        throw new InterruptedIOException("Media cancelled");
      }
      synchronized (DISK) {
        // If a clear ran since the read, the data is returned but not written, so cleared items
        // stay gone.
        if (before != epoch || !active.getAsBoolean()) return data;
        // No-store drops any stored copy, except for private assets, which are kept.
        if (response.noStore && !privateAssets) {
          remove(new File(new File(root, ownerKey), key + ".bin"));
        } else {
          // A negative max-age keeps the previous lifetime when there is one, else 0; e.g. max-age
          // -1 with a 60000 ms entry keeps 60000.
          long lifetime =
              response.maxAgeMillis < 0 && current != null
                  ? current.lifetime
                  : Math.max(0, response.maxAgeMillis);
          // Private assets that would not otherwise be kept live for 86,400,000 ms, one day.
          if (privateAssets && (response.noStore || lifetime == 0))
            lifetime = 86_400_000L;
          // On not-modified, validators the server left empty are carried over from the old entry.
          write(
              ownerKey,
              key,
              new Entry(
                  System.currentTimeMillis() + lifetime,
                  lifetime,
                  response.etag.isEmpty() && current != null && response.notModified
                      ? current.etag
                      : response.etag,
                  response.modified.isEmpty() && current != null && response.notModified
                      ? current.modified
                      : response.modified,
                  data));
        }
        return data;
      }
    }
  }

  /**
   * Returns the owner's AES key under PREFIX plus owner hash, or null when absent and create is
   * false; generated keys require randomized encryption, so the cipher picks its own IV.
   */
  private SecretKey key(String ownerKey, boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    String alias = PREFIX + ownerKey;
    if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
    if (!create) return null;
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
    return generator.generateKey();
  }

  /**
   * File layout is a 12-byte IV then GCM ciphertext; the plaintext holds version 1, expiry,
   * lifetime, etag, date, length and payload.
   */
  private Entry read(String ownerKey, String key) {
    File file = new File(new File(root, ownerKey), key + ".bin");
    if (!file.isFile()) return null;
    byte[] plain = null;
    try {
      // Size is checked before reading, so oversized or truncated files never reach the cipher.
      if (file.length() < 32 || file.length() > MAX + 20000L) throw new IOException("Cache size");
      SecretKey secret = key(ownerKey, false);
      if (secret == null) throw new IOException("Cache key");
      byte[] sealed = Files.readAllBytes(file.toPath());
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
      // The owner and item hashes are associated data, so a file copied to another name or folder
      // fails authentication.
      cipher.updateAAD((ownerKey + key).getBytes(StandardCharsets.UTF_8));
      plain = cipher.doFinal(sealed, 12, sealed.length - 12);
      try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain))) {
        if (in.readInt() != 1) throw new IOException("Cache format");
        long expires = in.readLong(), lifetime = in.readLong();
        String etag = in.readUTF(), modified = in.readUTF();
        int size = in.readInt();
        // The declared length must equal the remaining bytes, rejecting trailing data.
        if (size < 1 || size > MAX || size != in.available())
          throw new IOException("Cache payload");
        byte[] data = new byte[size];
        in.readFully(data);
        file.setLastModified(System.currentTimeMillis()); // LRU only after authentication.
        return new Entry(expires, lifetime, etag, modified, data);
      }
    } catch (Exception ignored) {
      remove(file);
      return null; // Unreadable or tampered entries are dropped.
    } finally {
      // The decrypted buffer is wiped on every path, including failures.
      if (plain != null) Arrays.fill(plain, (byte) 0);
    }
  }

  /**
   * Encrypts into a .part file, syncs it, renames it atomically over the .bin file and trims; any
   * failure removes the .part and leaves the old entry.
   */
  private void write(String ownerKey, String key, Entry entry) {
    File directory = new File(root, ownerKey), partial = new File(directory, key + ".part");
    byte[] plain = null;
    try {
      // When the folder cannot be made, nothing is written and no error reaches the caller.
      if (!directory.isDirectory() && !directory.mkdirs()) return;
      java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
      try (DataOutputStream out = new DataOutputStream(buffer)) {
        out.writeInt(1);
        out.writeLong(entry.expires);
        out.writeLong(entry.lifetime);
        out.writeUTF(entry.etag);
        out.writeUTF(entry.modified);
        out.writeInt(entry.data.length);
        out.write(entry.data);
      }
      plain = buffer.toByteArray();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(ownerKey, true));
      cipher.updateAAD((ownerKey + key).getBytes(StandardCharsets.UTF_8));
      try (FileOutputStream out = new FileOutputStream(partial)) {
        // The IV is written first because read takes the first 12 bytes as the IV.
        out.write(cipher.getIV());
        out.write(cipher.doFinal(plain));
        out.getFD().sync();
      }
      Files.move(
          partial.toPath(),
          new File(directory, key + ".bin").toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
      trim();
    } catch (Exception ignored) {
      remove(partial);
    } finally {
      if (plain != null) Arrays.fill(plain, (byte) 0);
    }
  }

  /**
   * Lists .bin and .part files in owner folders with 64-hex names, so leftover partials also count
   * toward size and are cleared.
   */
  private List<File> files() {
    List<File> result = new ArrayList<>();
    File[] owners = root.listFiles();
    if (owners == null) return result;
    for (File owner : owners) {
      if (!owner.isDirectory() || !owner.getName().matches("[a-f0-9]{64}")) continue;
      File[] children = owner.listFiles();
      if (children == null) continue;
      for (File child : children) {
        if (child.isFile() && child.getName().matches("[a-f0-9]{64}\\.(bin|part)"))
          result.add(child);
      }
    }
    return result;
  }

  private static boolean remove(File file) {
    // A file already missing counts as removed.
    return !file.exists() || file.delete();
  }

  /**
   * Deletes the least recently modified files until the total fits; e.g. limit 100 with files 60,
   * 50 and 30 oldest first removes only the 60. Callers hold DISK.
   */
  private void trim() {
    List<File> cached = files();
    long size = 0;
    for (File file : cached) size += file.length();
    cached.sort(Comparator.comparingLong(File::lastModified));
    for (File file : cached) {
      if (size <= limit) break;
      long length = file.length();
      // A file that cannot be deleted does not lower the running total.
      if (remove(file)) size -= length;
    }
  }

  long size() {
    synchronized (DISK) {
      long result = 0;
      for (File file : files()) result += file.length();
      return result;
    }
  }

  void enforceLimit() {
    synchronized (DISK) {
      trim();
    }
  }

  boolean clearAll() {
    return clear(null);
  }

  /**
   * A negative owner gives false instead of throwing.
   */
  boolean clearOwner(long owner) {
    try {
      return clear(namespace(owner));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * A null owner hash clears every owner; returns false if any file or keystore entry could not be
   * removed.
   */
  private boolean clear(String ownerKey) {
    boolean ok = true;
    synchronized (DISK) { // Bumping the epoch keeps in-flight loads from writing back.
      ++epoch;
      for (File file : files())
        if ((ownerKey == null || file.getParentFile().getName().equals(ownerKey))
            && !remove(file)) ok = false;
      try {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Deleting the keys makes any ciphertext left behind undecryptable, since read needs the
        // owner's key.
        for (String alias : Collections.list(store.aliases())) {
          if (alias.startsWith(PREFIX)
              && (ownerKey == null || alias.equals(PREFIX + ownerKey))) store.deleteEntry(alias);
        }
      } catch (Exception ignored) {
        ok = false;
      }
      return ok;
    }
  }

  interface Fetcher {
    /**
     * Receives the stored etag and modification date, or empty strings when nothing is cached.
     */
    ApiClient.ImageResponse fetch(String etag, String modified) throws Exception;
  }

  private static final class Entry {
    /**
     * expires is an absolute wall-clock time in milliseconds; lifetime is the duration it was
     * computed from.
     */
    long expires, lifetime;
    String etag, modified;
    byte[] data;

    Entry(long expires, long lifetime, String etag, String modified, byte[] data) {
      this.expires = expires;
      this.lifetime = lifetime;
      this.etag = etag;
      this.modified = modified;
      this.data = data;
    }
  }
}
