/*
 * Lets the user pick a JPEG, PNG or WebP image through the system document picker and uploads it
 * for the current account. choose records a PickerBinding snapshot and the callback, then launches
 * the picker. onResult keeps the returned Uri and calls onStart, which hands the work to
 * host.runRequest only while the host is in the foreground and the binding still matches. That
 * work reads, prepares, validates and uploads the bytes, then passes the returned image URL to the
 * callback. The uploading flag blocks a new pick until a result or an error arrives.
 */
package chat.chipter.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONObject;

final class PersonalImagePicker {
    private final MainActivity host;
    private PickerBinding binding;
    private Consumer<String> complete;
    private Uri selected;
    private boolean uploading;

    PersonalImagePicker(MainActivity host) { this.host = host; }

    /**
     * Rejects data under 12 bytes or over 5 MiB, data whose leading bytes do not match the
     * declared type, and images whose bounds are non-positive, over 20,000 pixels on a side or
     * over 16,000,000 pixels in total. For example, 4,000 by 4,000 passes at exactly the limit,
     * while 4,001 by 4,000 fails. Any other mime leaves signed false.
     */
    static void validate(byte[] data, String mime) throws IOException {
        if (data == null || data.length < 12 || data.length > 5 * 1024 * 1024) throw new IOException("Image size");
        // The leading bytes must carry the magic number of the declared type
        boolean signed = "image/png".equals(mime) ? data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71
                : "image/jpeg".equals(mime) ? data[0] == -1 && data[1] == -40 && data[2] == -1
                    : "image/webp".equals(mime) && data[0] == 82 && data[1] == 73 && data[2] == 70
                        && data[3] == 70 && data[8] == 87 && data[9] == 69 && data[10] == 66 && data[11] == 80;
        if (!signed) throw new IOException("Image signature");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the header is read and no bitmap is allocated, so data that
        // cannot be decoded fails the bounds check below.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 20_000
                || options.outHeight > 20_000 || (long) options.outWidth * options.outHeight > 16_000_000L) {
            throw new IOException("Image dimensions");
        }
    }

    void choose(Consumer<String> complete) {
        // A pending upload blocks a new pick.
        if (uploading) {
            Toast.makeText(host, "Фото ще завантажується.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fresh snapshot ties the eventual result to the current account, session and screen.
        binding = new PickerBinding(host);
        this.complete = complete;
        selected = null;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"image/jpeg", "image/png", "image/webp"});
        try {
            // This request code must match the one onResult checks.
            host.startActivityForResult(intent, 4815);
        } catch (Exception exception) {
            clear();
            Toast.makeText(host, "Засіб вибору фото недоступний.", Toast.LENGTH_LONG).show();
        }
    }

    void clear() {
        binding = null;
        complete = null;
        selected = null;
        uploading = false;
    }

    boolean isPending() { return binding != null || uploading; }

    /**
     * Results for other request codes are ignored, and a cancelled pick or a missing Uri clears
     * all state.
     */
    void onResult(int request, int result, Intent data) {
        if (request != 4815) return;
        if (result != MainActivity.RESULT_OK || data == null || data.getData() == null) {
            clear();
            return;
        }
        selected = data.getData();
        onStart();
    }

    void onStart() {
        // If uploading is still set here, an earlier request never reported back, so the user is
        // warned and the flag is reset without a retry.
        if (uploading) {
            Toast.makeText(host, "Результат завантаження фото не отримано. Перевір перед новим вибором; "
                    + "автоматичного повтору немає.", Toast.LENGTH_LONG).show();
        }
        uploading = false;
        // A pick is discarded once the account, session or screen has changed since choose.
        if (binding != null && !binding.valid(host)) {
            clear();
            return;
        }
        // Local copies are taken before clear() wipes the fields, so the lambdas keep their own
        // references.
        Uri uri = selected;
        Consumer<String> callback = complete;
        PickerBinding current = binding;
        // While the host is in the background, the state is kept so a later onStart can still
        // start the upload.
        if (!host.isForeground() || uri == null || callback == null || current == null) return;
        clear();
        uploading = true;
        // Only content Uris are read, and any other scheme ends the pick without an upload.
        if (!"content".equals(uri.getScheme())) {
            uploading = false;
            return;
        }
        // The first lambda does the work and may throw, the second receives its JSONObject, and
        // the third receives any failure.
        host.runRequest(() -> {
            String mime = host.getContentResolver().getType(uri);
            if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(mime)) {
                throw new IOException("Image type");
            }
            byte[] raw;
            try (InputStream stream = host.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (stream == null) throw new IOException("Image unavailable");
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Raw input is capped at 24 MiB before preparation, and the prepared result
                    // must then fit the 5 MiB limit in validate.
                    if (output.size() + read > 24 * 1024 * 1024) throw new IOException("Image size");
                    output.write(buffer, 0, read);
                }
                raw = output.toByteArray();
            }
            MediaPreparation.Photo prepared;
            try {
                prepared = MediaPreparation.photo(raw, mime);
            } finally {
                // The raw copy is zeroed whether preparation returns or throws.
                Arrays.fill(raw, (byte) 0);
            }
            byte[] data = prepared.data;
            mime = prepared.mime;
            try {
                validate(data, mime);
                // The binding is checked again just before sending, since the session or screen
                // may change while the image is read and prepared.
                if (!current.valid(host)) throw new InterruptedIOException("Selection expired");
                JSONObject acknowledgement = host.api.uploadPersonalImage("post-image", mime, data);
                Arrays.fill(data, (byte) 0);
                return acknowledgement;
            } finally {
                Arrays.fill(data, (byte) 0);
            }
        }, envelope -> {
            uploading = false;
            String url = envelope.optString("imgUrl");
            // A missing or empty imgUrl is treated as a failure.
            if (url.isEmpty()) throw new IOException("Image ACK");
            // The URL is delivered only if the binding still holds.
            if (current.valid(host)) callback.accept(url);
        }, exception -> {
            // A failure clears the flag and shows a notice, and nothing is retried.
            uploading = false;
            host.dialog().setTitle("Завантаження не підтверджено")
                    .setMessage("Фото не буде завантажено повторно автоматично. Перевір з’єднання перед "
                            + "новим вибором.").setPositiveButton("Гаразд", null).show();
        });
    }
}
