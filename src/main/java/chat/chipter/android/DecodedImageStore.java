/*
 * LRU cache of decoded bitmaps, bounded by their total allocation bytes, that serves one account
 * at a time. A get or put for a different account empties the cache and switches the owner, and
 * every method synchronizes on the store.
 */
package chat.chipter.android;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Кэш декодированных изображений до 24 МБ, привязанный к одному аккаунту. */
final class DecodedImageStore {
    private static final int MEMORY_BYTES = 24 * 1024 * 1024;
    private final LruCache<String, Bitmap> images =
            new LruCache<String, Bitmap>(MEMORY_BYTES) {
                @Override
                protected int sizeOf (String key, Bitmap value) {
                    // Weighting entries by allocation bytes makes the 24 MB limit count memory
                    // rather than entries.
                    return value.getAllocationByteCount();
                }
            };
    /**
     * -1 means no owner, so the first call for any account takes ownership after an empty clear.
     */
    private long owner = -1;

    synchronized Bitmap get (long account, String key) {

        if (owner != account) { clear(); owner = account; }
        Bitmap value = images.get(key);
        // A recycled bitmap is reported as a miss rather than returned.
        return value == null || value.isRecycled() ? null : value;
    }

    synchronized void put (long account, String key, Bitmap bitmap) {

        if (owner != account) { clear(); owner = account; }
        if (!bitmap.isRecycled()) images.put(key, bitmap);
    }

    synchronized void clear () {

        images.evictAll();
        owner = -1;
    }
}
