/*
 * Saves an attachment into a document location the user picks. save records the loader, MIME type,
 * account and a new PickerBinding, then opens the create-document picker. onResult keeps the
 * chosen content URI and calls onStart, which the host can also call again later. onStart copies
 * the state into locals, clears it and runs the export through host.runRequest: it fetches the
 * bytes, checks them against the type, and writes them in 8 KiB chunks. The export stops if the
 * binding, account or session generation changes, or if the app leaves the foreground, and the
 * bytes are zeroed afterwards.
 */
package chat.chipter.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class AttachmentExporter {
    interface Fetch {
        byte[] run() throws Exception;
    }

    private final MainActivity host;
    private Fetch pending;
    private String mime;
    private Uri selected;
    private PickerBinding binding;
    private long account;

    AttachmentExporter(MainActivity host) { this.host = host; }

    /**
     * Accepts 1 to 5,242,880 bytes (5 MiB), then checks the content against the declared type. Any
     * type other than PDF, plain text or an image is rejected, and non-GIF images are passed on to
     * PersonalImagePicker.validate.
     */
    static void validate(byte[] data, String type) throws Exception {
        if (data == null || data.length == 0 || data.length > 5_242_880) throw new IllegalArgumentException("File size");
        if ("application/pdf".equals(type)) {
            if (data.length < 5 || data[0] != '%' || data[1] != 'P' || data[2] != 'D' || data[3] != 'F' || data[4] != '-') {
                throw new IllegalArgumentException("PDF signature");
            }
            return;
        }
        if ("text/plain".equals(type)) {
            // With REPORT set, invalid UTF-8 throws CharacterCodingException, so the decoded
            // result is discarded and only the exception matters.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
            // A NUL byte is valid UTF-8, so it is rejected separately here.
            for (byte item : data) if (item == 0) throw new IllegalArgumentException("Binary text");
            return;
        }
        if (type != null && type.startsWith("image/")) {
            if (!"image/gif".equals(type)) {
                PersonalImagePicker.validate(data, type);
                return;
            }
            // The header must be exactly GIF87a or GIF89a.
            if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F' || data[3] != '8'
                    || (data[4] != '7' && data[4] != '9') || data[5] != 'a') {
                throw new IllegalArgumentException("GIF signature");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the header size without allocating pixels, and a non-positive width or
            // height means the data could not be decoded. For example, 4000x4000 is 16,000,000 and
            // passes, while 4001x4000 fails; the long cast keeps the product from overflowing int.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * (long) bounds.outHeight > 16_000_000L) {
                throw new IllegalArgumentException("Image dimensions");
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported MIME");
    }

    /**
     * Resets the selection so that onStart finds nothing pending; mime is left as it is because
     * save always overwrites it.
     */
    void clear() {
        pending = null;
        selected = null;
        binding = null;
        account = 0;
    }

    void onResult(int request, int result, Intent data) {
        // Results for other request codes are ignored, and this code must match the one used in
        // save.
        if (request != 4813) return;
        if (result != MainActivity.RESULT_OK || data == null || data.getData() == null) {
            clear();
            return;
        }
        selected = data.getData();
        // Only content URIs are accepted, and the binding from save must still be valid for the
        // host.
        if (!"content".equals(selected.getScheme()) || binding == null || !binding.valid(host)) {
            clear();
            return;
        }
        onStart();
    }

    void onStart() {
        if (binding != null && !binding.valid(host)) {
            clear();
            return;
        }
        // Returns without clearing while in the background, so a later onStart in the foreground
        // can still run the export.
        if (!host.isForeground() || selected == null || pending == null) return;
        // These values are copied into locals before clear() so the background task keeps them
        // even if a new save starts meanwhile.
        Fetch fetch = pending;
        String expected = mime;
        long expectedAccount = account;
        long generation = host.api.sessionGeneration();
        PickerBinding exportBinding = binding;
        Uri destination = selected;
        clear();
        host.runRequest(() -> {
            byte[] bytes = fetch.run();
            try {
                validate(bytes, expected);
                // This check runs before opening the destination in "w" mode, so a cancelled
                // export does not truncate the file.
                if (!exportBinding.valid(host) || expectedAccount != host.api.accountId() || generation != host.api.sessionGeneration()
                        || !host.isForeground()) {
                    throw new InterruptedIOException("Export cancelled");
                }
                try (OutputStream out = host.getContentResolver().openOutputStream(destination, "w")) {
                    if (out == null) throw new IOException("Destination unavailable");
                    // For 20,000 bytes the writes are 8,192, 8,192 and 3,616, and the same cancel
                    // checks run before every chunk.
                    for (int offset = 0; offset < bytes.length; offset += 8_192) {
                        if (!exportBinding.valid(host) || expectedAccount != host.api.accountId()
                                || generation != host.api.sessionGeneration() || !host.isForeground()) {
                            throw new InterruptedIOException("Export cancelled");
                        }
                        out.write(bytes, offset, Math.min(8_192, bytes.length - offset));
                    }
                    out.flush();
                }
                return new JSONObject().put("saved", true);
            } finally {
                // Wipe the attachment contents from memory once written or on failure
                Arrays.fill(bytes, (byte) 0);
            }
        }, value -> Toast.makeText(host, "Файл збережено в обране місце.", Toast.LENGTH_LONG).show(),
           error -> Toast.makeText(host, "Не вдалося зберегти файл повністю. Перевір доступ і обране місце.",
                   Toast.LENGTH_LONG).show());
    }

    void save(String filename, String type, Fetch loader) {
        // Does nothing without a session, and the account id taken here is compared again during
        // the write.
        if (!host.api.hasSession()) return;
        pending = loader;
        mime = type;
        account = host.api.accountId();
        binding = new PickerBinding(host);
        selected = null;
        // A null or blank filename becomes "attachment"; otherwise control characters, / and \
        // become _ (so "a/b.pdf" becomes "a_b.pdf") and the title is cut to 120 chars.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type)
                .putExtra(Intent.EXTRA_TITLE, (filename == null || filename.trim().isEmpty()
                        ? "attachment" : filename.replaceAll("[\\p{Cntrl}/\\\\]", "_"))
                        .substring(0, Math.min(120, (filename == null || filename.trim().isEmpty()
                                ? "attachment" : filename.replaceAll("[\\p{Cntrl}/\\\\]", "_")).length())));
        try {
            host.startActivityForResult(intent, 4813);
        } catch (Exception ignored) {
            // Only pending is cleared, which is enough to make onStart return at its pending
            // check.
            pending = null;
            Toast.makeText(host, "Засіб збереження файлів недоступний.", Toast.LENGTH_LONG).show();
        }
    }
}
