/*
 * Builds the screen for writing a new user post or editing an existing one: a text body with bold
 * and italic spans, up to four attachments and a submit action. compose resets the per-screen
 * state (nonce, owner account, navigation identity, page generation) and then either restores a
 * stored draft or loads server editor state for the post being edited. Attachments go through the
 * system document picker: onResult collects the chosen URIs and upload sends them one request per
 * file, with video sent in resumable chunks. Typing, formatting and attachment changes call
 * persist, which saves a draft only for a new post on the same account and page generation; send
 * either publishes or saves the edit.
 */
package chat.chipter.android;

import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User publication and editing sheet.
 */
final class NativePostStudio {
    /**
     * Request code that onResult uses to recognise results from the picker started in pick.
     */
    private static final int PICK = 9051;

    private final NativeAppScreens screens;
    private final MainActivity activity;
    private android.widget.EditText body;
    /**
     * Attachment descriptors returned by the upload endpoint; send publishes only their "id"
     * values, and pick and onResult keep the count at four or fewer.
     */
    private JSONArray files = new JSONArray();
    /**
     * Post being edited, or null for a new post; when it is set, persist saves nothing and no
     * attachment buttons are built.
     */
    private JSONObject editing;
    private android.widget.Button submit;
    private android.widget.LinearLayout fileRows;
    /**
     * Attachment kind chosen in pick and read again in onResult when the picker returns.
     */
    private String kind;
    /**
     * True while an upload chain is running; pick, send and the retry button do nothing while it
     * is set.
     */
    private boolean busy;
    /**
     * Token sent with the publish request and stored in the draft, so a restored draft publishes
     * with the same token it had before.
     */
    private String nonce;
    /**
     * Server editor state for the edited post; its revision and formatRevision go into the edit
     * request, and submit stays disabled until it arrives.
     */
    private JSONObject editorState;
    /**
     * Maps a video URI string to an upload token so that a retry of the same URI continues the
     * same server-side upload; it is emptied only by clear.
     */
    private final Map<String, String> videoUploads = new HashMap<>();
    /**
     * Format sent with the video "finish" call, chosen in the dialog that onResult shows.
     */
    private String videoFormat = "short";
    private TextView counter;
    /**
     * Main-looper handler used only to debounce draft saves while typing.
     */
    private final android.os.Handler timer = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Account id captured by compose; upload responses and picker results are dropped once the
     * signed-in account differs.
     */
    private long owner;
    /**
     * Navigation identity captured by compose; onResult ignores picker results if it has changed
     * since.
     */
    private long navigation;
    /**
     * Page generation checked by persist and by video progress updates, so a screen that is no
     * longer current neither saves nor writes status text.
     */
    private int page;

    NativePostStudio(NativeAppScreens screens) {
        this.screens = screens;
        activity = screens.h;
    }

    /**
     * Calls persist before any field is reset, so the previous screen's draft is saved while body,
     * editing and page still describe that screen.
     */
    void compose(JSONObject existing) {
        persist();
        editing = existing;
        editorState = null;
        nonce = NativeAppScreens.nonce();
        owner = activity.api.accountId();
        files = new JSONArray();
        // An upload left on the previous screen never reports back, so it no longer holds busy.
        busy = false;
        // The reload action passed here runs compose again with the same post.
        screens.begin(existing == null ? "compose" : "edit:" + existing.optLong("id"),
                existing == null ? "Новий допис" : "Редагувати допис", () -> compose(existing));
        activity.setSecondaryChrome();
        // Generation and navigation identity are read here so later callbacks can tell whether
        // this screen is still the one being shown.
        page = activity.currentGeneration();
        navigation = activity.navigationIdentity();
        android.widget.LinearLayout panel = screens.card(activity.content);
        body = screens.input(panel, "Чим хочете поділитися?", true);
        body.setMinLines(7);
        // The limit counts code points, so a character stored as a surrogate pair counts once
        // against the 20 000.
        body.setFilters(new android.text.InputFilter[]{new CodePointLimit(20_000)});
        body.setTextSize(17);
        body.setTextColor(Ui.TEXT);
        if (existing == null) {
            // Drafts exist only for new posts; the draft's nonce replaces the fresh one so the
            // restored draft keeps its token.
            JSONObject draft = NativeDraftStore.load(activity, owner);
            if (draft != null) {
                body.setText(NativeAppScreens.rich(draft.optString("body"), NativeAppScreens.array(draft, "formatting")));
                files = NativeAppScreens.array(draft, "files");
                nonce = draft.optString("nonce", nonce);
            }
        } else {
            body.setText(NativeAppScreens.rich(existing.optString("body"), NativeAppScreens.array(existing, "formatting")));
            submitPlaceholder(panel);
            // The post's own text is shown first and then replaced by the server editor state;
            // submit may still be null if this arrives before the button is built, hence the
            // check.
            screens.read("/account/previewApi?op=postEditor&post=" + existing.optLong("id"), state -> {
                editorState = state;
                body.setText(NativeAppScreens.rich(state.optString("body"), NativeAppScreens.array(state, "formatting")));
                if (submit != null) {
                    submit.setEnabled(true);
                }
            });
        }
        android.widget.LinearLayout toolbar = Ui.row(activity);
        panel.addView(toolbar, Ui.match());
        // The click handler branches on the label text, so changing a label means changing the
        // comparisons below as well.
        for (String label : new String[]{"Ж", "К", "☺", "Перегляд"}) {
            android.widget.Button button = Ui.chip(activity, label, false);
            Ui.segment(toolbar, button);
            button.setOnClickListener(earlier -> {
                if (label.equals("☺")) {
                    NativeEmoji.show(activity, body);
                } else if (label.equals("Перегляд")) {
                    preview();
                } else {
                    format(label.equals("Ж") ? android.graphics.Typeface.BOLD : android.graphics.Typeface.ITALIC);
                }
            });
        }
        panel.addView(counter = screens.text("", 12, Ui.MUTED));
        body.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Counting code points keeps the counter in step with CodePointLimit.
                counter.setText(s.toString().codePointCount(0, s.length()) + " / 20 000");
                // Every keystroke cancels all pending messages on this handler and schedules one
                // save 600 ms later, so a burst of typing gives a single persist.
                timer.removeCallbacksAndMessages(null);
                timer.postDelayed(() -> persist(), 600);
            }
            @Override public void afterTextChanged(android.text.Editable s) { }
        });
        // Text set before the watcher was attached did not trigger it, so the counter is filled in
        // once here.
        counter.setText(body.getText().toString().codePointCount(0, body.length()) + " / 20 000");
        fileRows = Ui.column(activity);
        panel.addView(fileRows, Ui.match());
        status = screens.text("", 13, Ui.MUTED);
        panel.addView(status);
        // Attachment buttons appear only for new posts; the edit request sends no files.
        if (existing == null) {
            android.widget.LinearLayout attachments = Ui.row(activity);
            panel.addView(attachments, Ui.match());
            for (String k : new String[]{"photo", "video", "audio", "file"}) {
                android.widget.Button button = Ui.chip(activity, k.equals("photo") ? "Фото" : k.equals("video") ? "Відео"
                        : k.equals("audio") ? "Аудіо" : "Файл", false);
                Ui.segment(attachments, button);
                button.setOnClickListener(earlier -> pick(k));
            }
        }
        submit = screens.button(panel, existing == null ? "Опублікувати" : "Зберегти зміни", true, () -> send());
        if (existing != null) {
            // For an edit, submit is enabled only if the editor state has already arrived;
            // otherwise the read callback enables it.
            submit.setEnabled(editorState != null);
        }
        if (existing == null) {
            // Clearing empties the body and attachments and deletes the stored draft; the setText
            // call also fires the text watcher, which schedules another debounced persist.
            screens.button(panel, "Очистити чернетку", false, () -> activity.dialog().setTitle("Очистити чернетку?")
                    .setNegativeButton("Залишити", null)
                    .setPositiveButton("Очистити", (dialog, button) -> {
                        body.setText("");
                        files = new JSONArray();
                        NativeDraftStore.remove(activity, owner);
                        renderFiles();
                    }).show());
        }
        renderFiles();
    }


    private android.widget.TextView status;

    /**
     * Toggles a style on the selection; min and max normalise a backwards selection, and max with
     * 0 turns a missing selection of -1 into an empty one.
     */
    private void format(int style) {
        int start = Math.max(0, Math.min(body.getSelectionStart(), body.getSelectionEnd()));
        int end = Math.max(start, Math.max(body.getSelectionStart(), body.getSelectionEnd()));
        if (start == end) {
            screens.toast("Виділіть текст, який хочете оформити.");
            return;
        }
        android.text.Editable text = body.getText();
        android.text.style.StyleSpan[] existing = text.getSpans(start, end, android.text.style.StyleSpan.class);
        boolean remove = false;
        for (android.text.style.StyleSpan span : existing) {
            // Only a span of the same style covering exactly the selection is removed; e.g. with
            // bold on 0..10, bolding 2..5 finds no exact match and adds a second bold span.
            if (span.getStyle() == style && text.getSpanStart(span) == start && text.getSpanEnd(span) == end) {
                text.removeSpan(span);
                remove = true;
            }
        }
        if (!remove) {
            text.setSpan(new android.text.style.StyleSpan(style), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        persist();
    }

    /**
     * Pairs arguments as key, value in order; an odd number of arguments makes the last index + 1
     * read past the end of the array.
     */
    static LinkedHashMap<String, String> fields(String... values) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) fields.put(values[index], values[index + 1]);
        return fields;
    }

    /**
     * Flattens possibly overlapping style spans into non-overlapping segments: every span edge
     * becomes a cut, and each segment gets the OR of the styles of all spans covering it, with
     * offsets given in code points.
     */
    static JSONArray formats(android.text.Editable text) {
        JSONArray out = new JSONArray();
        String value = text.toString();
        android.text.style.StyleSpan[] spans = text.getSpans(0, text.length(), android.text.style.StyleSpan.class);
        java.util.TreeSet<Integer> cuts = new java.util.TreeSet<>();
        cuts.add(0);
        cuts.add(text.length());
        for (android.text.style.StyleSpan span : spans) {
            cuts.add(Math.max(0, text.getSpanStart(span)));
            cuts.add(Math.min(text.length(), text.getSpanEnd(span)));
        }
        Integer[] points = cuts.toArray(new Integer[0]);
        // For bold on 0..5 and italic on 3..8 in ten characters, cuts are 0, 3, 5, 8, 10, giving
        // bold [0,3), bold and italic [3,5) as two entries, italic [5,8), and nothing for [8,10).
        for (int index = 0; index + 1 < points.length; index++) {
            int from = points[index];
            int to = points[index + 1];
            if (to <= from) {
                continue;
            }
            int styles = 0;
            for (android.text.style.StyleSpan span : spans) {
                if (text.getSpanStart(span) <= from && text.getSpanEnd(span) >= to) {
                    styles |= span.getStyle();
                }
            }
            // Offsets are converted from UTF-16 units to code points, so one emoji before a
            // segment moves its start by 1, not 2.
            int start = value.codePointCount(0, from);
            int length = value.codePointCount(from, to);
            // A BOLD_ITALIC span has both bits set, so it produces both a bold and an italic
            // entry.
            if ((styles & android.graphics.Typeface.BOLD) != 0) {
                out.put(NativeAppScreens.j("type", "bold", "start", start, "length", length));
            }
            if ((styles & android.graphics.Typeface.ITALIC) != 0) {
                out.put(NativeAppScreens.j("type", "italic", "start", start, "length", length));
            }
        }
        return out;
    }

    /**
     * The preview goes through the same formats conversion that send uses; attachments appear only
     * as their names.
     */
    private void preview() {
        android.widget.LinearLayout card = Ui.column(activity);
        Ui.pad(card, 20);
        android.widget.TextView text = screens.text("", 17, Ui.TEXT);
        text.setText(NativeAppScreens.rich(body.getText().toString(), formats(body.getText())));
        card.addView(text, Ui.match());
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            card.addView(screens.text("📎 " + file.optString("name"), 14, Ui.MUTED));
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(card);
        activity.dialog().setTitle("Очима читача").setView(scroll).setPositiveButton("Повернутися до допису", null).show();
    }

    private void pick(String requestedKind) {
        if (busy) {
            return;
        }
        // Checks the four-attachment cap before the picker opens; onResult checks it again against
        // the actual selection.
        if (files.length() >= 4) {
            screens.toast("До допису можна додати 4 вкладення.");
            return;
        }
        kind = requestedKind;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(android.content.Intent.CATEGORY_OPENABLE)
                .setType(requestedKind.equals("photo") ? "image/*" : requestedKind.equals("video") ? "video/*"
                        : requestedKind.equals("audio") ? "audio/*" : "*/*");
        // The broad type from setType is narrowed to the listed MIME types for each kind.
        intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, requestedKind.equals("photo")
                ? new String[]{"image/jpeg", "image/png", "image/webp", "image/gif", "image/avif"}
                : requestedKind.equals("video") ? new String[]{"video/mp4", "video/webm"}
                : requestedKind.equals("audio") ? new String[]{"audio/mpeg", "audio/mp4", "audio/ogg", "audio/wav"}
                : new String[]{"application/pdf", "text/plain", "text/csv", "application/zip",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"});
        // Multiple selection is offered for every kind except video.
        intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, !requestedKind.equals("video"));
        activity.startActivityForResult(intent, PICK);
    }

    /**
     * Returns true for any result with this request code, even one it drops, so the caller stops
     * dispatching it.
     */
    boolean onResult(int requestCode, int resultCode, android.content.Intent intent) {
        if (requestCode != PICK) {
            return false;
        }
        // Results are dropped after an account switch or navigation away; page is refreshed
        // because the user is still on this screen.
        if (resultCode == android.app.Activity.RESULT_OK && intent != null && owner == activity.api.accountId()
                && navigation == activity.navigationIdentity()) {
            page = activity.currentGeneration();
            ArrayList<Uri> uris = new ArrayList<>();
            if (intent.getClipData() != null) {
                for (int index = 0; index < intent.getClipData().getItemCount(); index++) {
                    uris.add(intent.getClipData().getItemAt(index).getUri());
                }
            } else if (intent.getData() != null) {
                uris.add(intent.getData());
            }
            // The whole selection is rejected if it would pass four; e.g. with 3 attached and 2
            // picked, the message allows 1 and nothing uploads.
            if (uris.size() + files.length() > 4) {
                screens.toast("Оберіть не більше " + (4 - files.length()) + " файлів.");
                return true;
            }
            for (Uri uri : uris) {
                // Persistable read access keeps the URI readable for later retries; providers that
                // refuse it throw, and that is ignored.
                try {
                    activity.getContentResolver().takePersistableUriPermission(uri,
                            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) { }
            }
            // For video, uploading starts only after a format is chosen; dismissing the dialog
            // uploads nothing.
            if (kind.equals("video")) {
                activity.dialog().setTitle("Формат відео").setItems(new String[] {"Пульс", "Повне відео"}, (dialog, item) -> {
                    videoFormat = item == 0 ? "short" : "long";
                    upload(uris, 0, kind);
                }).show();
            } else {
                upload(uris, 0, kind);
            }
        }
        return true;
    }

    /**
     * Uploads the URIs one after another: each success appends the returned file, re-renders, and
     * calls upload with the next index; passing the end clears busy, re-enables submit and saves
     * the draft.
     */
    private void upload(List<Uri> uris, int index, String requestedKind) {
        if (index >= uris.size()) {
            busy = false;
            submit.setEnabled(true);
            status.setText("");
            persist();
            return;
        }
        Uri uri = uris.get(index);
        busy = true;
        submit.setEnabled(false);
        status.setText("Завантаження " + (index + 1) + " / " + uris.size() + "…");
        // Captured so a response that arrives after an account switch is discarded.
        long expectedAccount = owner;
        // The first lambda reads the file and returns the server response, the second handles a
        // success, and the third handles a failure.
        activity.runRequest(() -> {
            String type = activity.getContentResolver().getType(uri);
            String name = "attachment";
            // Stays -1 when the provider reports no size; uploadVideo rejects that because it is
            // below 16.
            long size = -1;
            try (android.database.Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    if (!cursor.isNull(1)) {
                        size = cursor.getLong(1);
                    }
                }
            }
            if (requestedKind.equals("video")) {
                return uploadVideo(uri, name, size);
            }
            byte[] data;
            try (java.io.InputStream input = activity.getContentResolver().openInputStream(uri);
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // The cap is checked before each write, so reading stops as soon as the total
                // would pass 24 MiB for photos or 8 MiB otherwise; a file of exactly 8 MiB still
                // passes.
                int limit = requestedKind.equals("photo") ? 24 * 1024 * 1024 : 8 * 1024 * 1024;
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > limit) {
                        throw new IllegalArgumentException("Файл завеликий.");
                    }
                    output.write(buffer, 0, read);
                }
                data = output.toByteArray();
            }
            // Non-GIF photos are re-encoded by MediaPreparation; the original bytes are zeroed and
            // the file name follows the resulting MIME type.
            if (requestedKind.equals("photo") && !"image/gif".equals(type)) {
                MediaPreparation.Photo photo = MediaPreparation.photo(data, type);
                java.util.Arrays.fill(data, (byte) 0);
                data = photo.data;
                type = photo.mime;
                name = type.equals("image/png") ? "photo.png" : "photo.jpg";
            }
            try {
                return activity.api.uploadField("/account/postApi45", fields("op", "upload", "kind", requestedKind),
                        name, type == null ? "application/octet-stream" : type, data, "file");
            } finally {
                // Zeroes the buffer after the upload whether it returned or threw.
                java.util.Arrays.fill(data, (byte) 0);
            }
        }, response -> {
            if (expectedAccount != activity.api.accountId()) {
                return;
            }
            JSONObject file = response.optJSONObject("file");
            // A response without a "file" object is treated as a failed upload.
            if (file == null) {
                throw new IllegalArgumentException("Upload response");
            }
            files.put(file);
            renderFiles();
            upload(uris, index + 1, requestedKind);
        }, error -> {
            // Files uploaded earlier stay; the retry button restarts at the failed index, and the
            // next renderFiles clears it along with the other rows.
            busy = false;
            submit.setEnabled(true);
            status.setText("Файл не завантажився. Додані раніше вкладення збережено.");
            screens.button(fileRows, "Повторити завантаження", false, () -> {
                if (!busy) {
                    upload(uris, index, requestedKind);
                }
            });
        });
    }

    /**
     * Accepts videos from 16 bytes to 64 MiB, sends them in 512 KiB chunks starting where the
     * server stopped, then asks the server to finish.
     */
    private JSONObject uploadVideo(Uri uri, String name, long size) throws Exception {
        if (size < 16 || size > 64 * 1024 * 1024) {
            throw new IllegalArgumentException("Відео має бути до 64 МБ.");
        }
        // The same URI always gets the same token, so "begin" returns the state of an earlier
        // attempt.
        String upload = videoUploads.computeIfAbsent(uri.toString(), key -> NativeAppScreens.nonce());
        JSONObject state = activity.api.post("/account/videoUploadApi", NativeAppScreens.j(
                "op", "begin", "nonce", upload, "name", name, "bytes", size));
        // A "file" object in the begin response means the server already has the whole upload.
        if (state.optJSONObject("file") != null) {
            return state;
        }
        // Resume from the byte count the server already holds.
        long offset = state.optLong("received");
        try (java.io.InputStream input = activity.getContentResolver().openInputStream(uri)) {
            // skip may move fewer bytes than asked, so it loops until the whole offset is
            // consumed.
            for (long remaining = offset; remaining > 0;) {
                long skipped = input.skip(remaining);
                if (skipped <= 0) throw new java.io.IOException("Video seek");
                remaining -= skipped;
            }
            byte[] block = new byte[512 * 1024];
            while (offset < size) {
                int length = 0;
                // Fills the block fully unless the stream ends, so every chunk except the last is
                // exactly 512 KiB.
                while (length < block.length) {
                    int read = input.read(block, length, block.length - length);
                    if (read == -1) break;
                    length += read;
                }
                if (length == 0) throw new java.io.IOException("Video interrupted");
                byte[] part = java.util.Arrays.copyOf(block, length);
                state = activity.api.uploadField("/account/videoUploadApi", fields("nonce", upload, "offset", Long.toString(offset)),
                        "chunk.bin", "application/octet-stream", part, "file");
                long accepted = state.optLong("received", -1);
                // The server must report exactly offset + length; e.g. offset 1 048 576 with
                // length 524 288 must give 1 572 864, and anything else stops the upload until a
                // retry resumes it through "begin".
                if (accepted != offset + length) throw new java.io.IOException("Invalid upload progress");
                java.util.Arrays.fill(part, (byte) 0);
                offset = accepted;
                // Computed in long before the cast; at 16 MiB of 64 MiB this gives 25.
                int percent = (int) (100 * offset / size);
                activity.runOnUiThread(() -> { if (page == activity.currentGeneration()) status.setText("Відео · " + percent + " %"); });
            }
            java.util.Arrays.fill(block, (byte) 0);
        }
        return activity.api.post("/account/videoUploadApi", NativeAppScreens.j(
                "op", "finish", "nonce", upload, "format", videoFormat));
    }

    /**
     * Rebuilds every row from files; removal shifts later indices, so the full re-render gives
     * each remove button its current slot.
     */
    private void renderFiles() {
        if (fileRows == null) {
            return;
        }
        fileRows.removeAllViews();
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            android.widget.LinearLayout row = Ui.row(activity);
            fileRows.addView(row, Ui.match());
            android.widget.TextView name = screens.text("📎 " + file.optString("name", "Вкладення"), 13, Ui.TEXT);
            row.addView(name, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
            android.widget.Button remove = Ui.chip(activity, "✕", false);
            row.addView(remove);
            remove.setContentDescription("Прибрати вкладення");
            int slot = index;
            remove.setOnClickListener(view -> {
                files.remove(slot);
                renderFiles();
                persist();
            });
            // Photos with a server URL get a 120 dp image preview below their row.
            if (file.optString("kind").equals("photo") && !file.optString("url").isEmpty()) {
                android.widget.ImageView image = new android.widget.ImageView(activity);
                image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                fileRows.addView(image, new android.widget.LinearLayout.LayoutParams(-1, Ui.dp(activity, 120)));
                activity.loadImage(file.optString("url"), image);
            }
        }
    }

    private void send() {
        if (busy) {
            return;
        }
        String text = body.getText().toString();
        // A post needs text that is not blank or at least one attachment.
        if (text.trim().isEmpty() && files.length() == 0) {
            screens.toast("Напишіть текст або додайте файл.");
            return;
        }
        org.json.JSONArray formatting = formats(body.getText());
        // Publishing sends only the attachment ids; on success the draft is deleted and body is
        // nulled, so a pending debounced persist saves nothing.
        if (editing == null) {
            org.json.JSONArray ready = new org.json.JSONArray();
            for (int index = 0; index < files.length(); index++) {
                ready.put(files.optJSONObject(index).optLong("id"));
            }
            JSONObject request = NativeAppScreens.j("op", "publish", "body", text, "files", ready, "nonce", nonce, "formatting", formatting);
            screens.mutate("/account/postApi45", request, submit, response -> {
                NativeDraftStore.remove(activity, owner);
                body = null;
                files = new JSONArray();
                screens.toast("Допис опубліковано");
                screens.feed("latest");
            });
        } else {
            // An edit is sent only after editor state has loaded, because its revision values are
            // part of the request.
            if (editorState == null) {
                return;
            }
                    JSONObject request = NativeAppScreens.j("post", editing.optLong("id"), "body", text,
                            "revision", editorState.optString("revision"), "formatting", formatting,
                            "formatRevision", editorState.optString("formatRevision"));
                    screens.mutate("/account/previewApi?op=postEdit", request, submit,
                            response -> screens.post("user_post", editing.optLong("id")));
        }
    }

    private void submitPlaceholder(android.widget.LinearLayout panel) {
    }

    void persist() {
        // Saves nothing when the body view is gone, while editing, with no signed-in account, or
        // after the page generation has moved on.
        if (body == null || editing != null || owner <= 0 || page != activity.currentGeneration()) {
            return;
        }
        JSONObject draft = NativeAppScreens.j(
                "body", body.getText().toString(),
                "formatting", formats(body.getText()),
                "files", files, "nonce", nonce);
        NativeDraftStore.save(activity, owner, draft);
    }

    /**
     * Saves the draft first, then drops the screen's references and cancels any pending debounced
     * save.
     */
    void clear() {
        persist();
        videoUploads.clear();
        body = null;
        files = new JSONArray();
        editing = null;
        timer.removeCallbacksAndMessages(null);
    }

    /**
     * Caps the text at a number of code points rather than UTF-16 units.
     */
    static final class CodePointLimit implements android.text.InputFilter {
        final int max;

        CodePointLimit(int value) {
            max = value;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest,
                                   int destinationStart, int destinationEnd) {
            // Room is the limit minus the current count plus whatever the edit replaces; e.g. max
            // 10, 9 present, nothing replaced and 3 pasted gives 1, so one code point is kept.
            int available = max - Character.codePointCount(dest, 0, dest.length())
                    + Character.codePointCount(dest, destinationStart, destinationEnd);
            // Returning null accepts the input unchanged.
            if (Character.codePointCount(source, start, end) <= available) {
                return null;
            }
            if (available <= 0) {
                return "";
            }
            int position = start;
            int count = 0;
            // Advances by whole code points, so a surrogate pair is never split at the cut.
            while (count < available && position < end) {
                int code = Character.codePointAt(source, position);
                position += Character.charCount(code);
                count++;
            }
            return source.subSequence(start, Math.min(position, end));
        }
    }
}
