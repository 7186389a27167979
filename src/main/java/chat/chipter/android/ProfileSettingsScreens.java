/*
 * Builds the profile-editing and privacy screens inside the host activity's content area, and
 * picks and uploads a new profile photo or cover image. Each screen loads its settings with
 * host.request and renders controls for them. On save it posts only the values that differ from
 * what was loaded, and reloads the screen once the server answers saved. An upload runs in stages:
 * choosePhoto opens the document picker, onActivityResult stores the returned Uri and calls
 * onStart, and onStart checks it and uploads it in the background. The selected, pickerType,
 * pickerBinding and uploading fields carry state across those calls.
 */
package chat.chipter.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileSettingsScreens {
    /**
     * Labels for the privacy audiences; an option's stored value is an index into this array, so
     * PrivacyChoice.select accepts only 0 and 1.
     */
    private static final String[] PRIVACY_AUDIENCES = {"Усі", "Лише взаємні друзі"};
    private final MainActivity host;
    /**
     * Uri returned by the picker, held until onStart consumes it; it is cleared before each new
     * pick and as soon as an upload attempt begins.
     */
    private Uri selected;
    /**
     * Target of the pending pick: choosePhoto is called with 0 for the profile photo and 1 for the
     * cover, and the upload response is read to match.
     */
    private int pickerType;
    /**
     * Created fresh for each pick; onStart drops the pending selection whenever its valid check
     * fails, and the upload checks it once more just before sending.
     */
    private PickerBinding pickerBinding;
    /**
     * True from the moment an upload is handed to runRequest until a callback or onStart clears
     * it; while set, choosePhoto refuses to start another pick.
     */
    private boolean uploading;

    ProfileSettingsScreens(MainActivity host) { this.host = host; }

    /**
     * Starts a pick for the given target, and refuses while an upload is in flight so two uploads
     * never overlap.
     */
    private void choosePhoto(int type) {
        if (uploading) { Toast.makeText(host, "Фото ще завантажується.", Toast.LENGTH_SHORT).show(); return; }
        // Resetting selected and replacing the binding drops any earlier pick that was still
        // waiting for onStart.
        pickerBinding = new PickerBinding(host);
        selected = null;
        pickerType = type;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
        // Request code 4814 must match the check in onActivityResult, which ignores every other
        // code.
        host.startActivityForResult(intent, 4814);
    }

    /**
     * Handles the picker result; a cancelled or empty result also discards the binding, so a stale
     * pick can't resume later.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 4814) return;
        // Calling onStart here starts the upload at once if the activity is in the foreground;
        // otherwise the Uri waits for the next onStart.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) { selected = data.getData(); onStart(); }
        else { selected = null; pickerBinding = null; }
    }

    /**
     * Resets all pick and upload state, including the in-flight flag, so a later onStart neither
     * warns nor uploads.
     */
    void clearPrivateMemory() { pickerBinding = null; selected = null; uploading = false; }

    /**
     * Consumes a pending selection at most once. If uploading is still set here, an earlier upload
     * has not yet reported through its callbacks, so the user is warned it may have completed on
     * the server and the flag is cleared.
     */
    void onStart() {
        if (uploading) { Toast.makeText(host, "Оновлення фото могло завершитися на сервері. Онови профіль перед новим завантаженням.", Toast.LENGTH_LONG).show(); }
        uploading = false;
        // An invalid binding discards the whole pick, even while the activity is in the
        // background.
        if (pickerBinding != null && !pickerBinding.valid(host)) { selected = null; pickerBinding = null; return; }
        // Returning here keeps selected and pickerBinding, so the upload resumes on a later
        // onStart once the activity is in the foreground.
        if (!host.isForeground() || selected == null || pickerBinding == null) return;
        // Clearing selected before any further check means neither a failing nor a repeated
        // onStart can upload the same Uri twice.
        Uri upload = selected; selected = null;
        // Only content Uris are read, because both the stream and the metadata come from the
        // ContentResolver.
        if (!"content".equals(upload.getScheme())) { pickerBinding = null; return; }
        // The binding, type and Uri are copied to locals, so a pick started after this point can't
        // change what this upload sends.
        PickerBinding boundSelection = pickerBinding;
        pickerBinding = null;
        int type = pickerType;
        uploading = true;
        host.runRequest(() -> {
            // The MIME type is taken from the provider, not from the file name; a null type is not
            // in the list and is rejected.
            String mime = host.getContentResolver().getType(upload);
            List<String> accepted = Arrays.asList("image/jpeg", "image/png", "image/webp");
            if (!accepted.contains(mime)) throw new IllegalArgumentException("Image type");
            String name = "profile-image";
            // The name stays profile-image when the provider returns no cursor or no row.
            try (Cursor metadata = host.getContentResolver().query(upload, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (metadata != null && metadata.moveToFirst()) name = metadata.getString(0);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = host.getContentResolver().openInputStream(upload)) {
                if (input == null) throw new IOException("Image unavailable");
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // The limit is checked before each write, so the buffer never exceeds 5242880
                    // bytes (5 × 1024 × 1024); a file of exactly that size passes and one byte
                    // more fails.
                    if (output.size() + count > 5242880) throw new IOException("Image size");
                    output.write(buffer, 0, count);
                }
            }
            byte[] bytes = output.toByteArray();
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Decoding only the bounds reads the width and height without allocating pixels;
                // data that can't be decoded leaves non-positive sizes, which the next check
                // rejects.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The product is computed as a long so that large sides can't overflow int; for
                // example 4000 × 4000 = 16,000,000 passes, while 4001 × 4000 fails.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) {
                    throw new IOException("Image dimensions");
                }
                PersonalImagePicker.validate(bytes, mime);
                // The binding is checked again after the slow reading and decoding, so a selection
                // that became invalid in the meantime is not sent.
                if (!boundSelection.valid(host)) throw new InterruptedIOException("Selection expired");
                return host.api.uploadProfileImage(type, name, mime, bytes);
            } finally {
                // Wipe the image bytes once they are no longer needed.
                Arrays.fill(bytes, (byte) 0);
            }
        }, response -> {
            uploading = false;
            // A photo upload (type 0) is confirmed by normalPhotoUrl, falling back to
            // originPhotoUrl, and a cover by the matching cover keys; optString gives an empty
            // string when both keys are absent.
            String changed = (type == 0) ? response.optString("normalPhotoUrl", response.optString("originPhotoUrl")) : response.optString("normalCoverUrl", response.optString("originCoverUrl"));
            // An empty URL throws instead of reloading the profile, so the update is not treated
            // as confirmed.
            if (changed.isEmpty()) throw new Exception("Image update not confirmed");
            profile();
        }, e -> {
            uploading = false;
            // Nothing is retried on failure; the dialog's button only reloads the profile so the
            // user can see what the server kept.
            host.dialog().setTitle("Оновлення фото не підтверджено")
                .setMessage("Перевір профіль перед повторним завантаженням. Вибране зображення не повторюється автоматично.")
                .setPositiveButton("Оновити", (dialog, which) -> profile()).show();
        });
    }

    /**
     * Registers itself as the current screen with the host, loads the privacy settings, and
     * renders one row per option followed by a save button.
     */
    void privacy() {
        host.rememberScreen("privacy-settings", this::privacy);
        host.begin("Приватність", "Хто може бачити твої дані");
        host.request(() -> host.api.get("/account/previewApi?op=privacySettings"), r -> {
            JSONObject settings = r.getJSONObject("privacySettings");
            LinkedHashMap<String, PrivacyChoice> controls = new LinkedHashMap<>();
            LinearLayout group = Ui.column(host);
            group.setBackground(Ui.surface(host, 16));
            group.setClipToOutline(true);
            group.setPadding(Ui.dp(host, 1), Ui.dp(host, 1), Ui.dp(host, 1), Ui.dp(host, 1));
            host.content.addView(group, Ui.match());
            String[][] rows = {{"allowShowMyInfo", "Інформація про мене"}, {"allowShowMyFriends", "Список друзів"}, {"allowShowMyGallery", "Фотогалерея"}, {"allowShowMyGifts", "Подарунки"}};
            for (String[] row : rows) {
                // A divider goes before every row except the first, so the four rows get three
                // dividers.
                if (group.getChildCount() > 0) {
                    View divider = new View(host);
                    divider.setBackgroundColor(Ui.LINE);
                    divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams inset = new LinearLayout.LayoutParams(-1, Ui.dp(host, 1));
                    inset.setMargins(Ui.dp(host, 14), 0, Ui.dp(host, 14), 0);
                    group.addView(divider, inset);
                }
                // optInt returns 0 for a missing key, which selects the first audience; a stored
                // value outside the label range throws from PrivacyChoice.select.
                PrivacyChoice audience = new PrivacyChoice(settings.optInt(row[0])); group.addView(privacyChoiceRow(row[1], audience), Ui.match()); controls.put(row[0], audience);
            }
            Ui.gap(host.content, 16);
            Button save = Ui.button(host, "Зберегти приватність", true); host.content.addView(save, Ui.match());
            save.setOnClickListener(v -> {
                JSONObject values = new JSONObject();
                try {
                    // Only options whose selected index differs from the loaded value are sent.
                    for (Map.Entry<String, PrivacyChoice> c : controls.entrySet()) if (c.getValue().getSelectedItemPosition() != settings.optInt(c.getKey())) values.put(c.getKey(), c.getValue().getSelectedItemPosition());
                    // With no changes the click does nothing; otherwise the button stays disabled
                    // until the request ends, so the same values can't be posted twice.
                    if (values.length() == 0) return; save.setEnabled(false);
                    // Success counts only when the response has saved set to true, and then the
                    // screen reloads from the server; on error the button is enabled again so the
                    // user can retry.
                    host.runRequest(() -> host.api.post("/account/previewApi?op=privacySettings", values), response -> { if (!response.optBoolean("saved")) throw new Exception("Save not confirmed"); privacy(); }, e -> { save.setEnabled(true); Toast.makeText(host, "Збереження не підтверджено. Онови налаштування.", Toast.LENGTH_LONG).show(); });
                } catch (JSONException ignored) { }
            });
        }, this::privacy);
    }

    private LinearLayout privacyChoiceRow(String label, PrivacyChoice choice) {
        ChoiceRow row = new ChoiceRow(host); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(Ui.dp(host, 48)); row.setPadding(Ui.dp(host, 14), Ui.dp(host, 10), Ui.dp(host, 14), Ui.dp(host, 10));
        // Blocking focus on the children and hiding both texts from accessibility makes the row a
        // single focus target, whose content description carries both the label and the value.
        row.setFocusable(true); row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Java applies & before |, so the ripple takes MINT's colour with its alpha replaced by
        // 0x22.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.MINT & 0x00ffffff | 0x22000000), null, Ui.shape(host, Color.WHITE, 0)));
        LinearLayout text = Ui.column(host); text.setPadding(0, 0, Ui.dp(host, 12), 0); TextView name = Ui.title(host, label, 14), value = Ui.text(host, choice.label(), 13, Ui.MUTED);
        for (TextView part : new TextView[]{name, value}) { part.setSingleLine(false); part.setHorizontallyScrolling(false); part.setEllipsize(null); part.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        text.addView(name, Ui.match()); Ui.gap(text, 3); text.addView(value, Ui.match()); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); row.addView(Ui.icon(host, "chevron", Ui.MUTED, 18));
        row.setContentDescription(label + ", " + choice.label() + ". Змінити аудиторію");
        // The dialog preselects the current index. Choosing an item updates the PrivacyChoice, the
        // value text and the description together, then closes the dialog; Cancel leaves the
        // choice unchanged.
        row.setOnClickListener(v -> host.dialog().setTitle(label).setSingleChoiceItems(PRIVACY_AUDIENCES, choice.getSelectedItemPosition(), (d, which) -> { choice.select(which); value.setText(choice.label()); row.setContentDescription(label + ", " + choice.label() + ". Змінити аудиторію"); d.dismiss(); }).setNegativeButton("Скасувати", null).show());
        return row;
    }

    /**
     * Reports its class name to accessibility services as Button, so the row is announced as a
     * button.
     */
    class ChoiceRow extends LinearLayout {
        ChoiceRow(Context context) { super(context); }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName()); }
    }

    /**
     * Draws a small downward chevron near the right edge of its bounds; styleSelector sets it as a
     * spinner's foreground.
     */
    private static final class SelectorArrow extends Drawable {
        private final float density; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
        SelectorArrow(Context context) { density = context.getResources().getDisplayMetrics().density; paint.setColor(Ui.MUTED); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density * 1.5f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        /**
         * The chevron is centred 19dp from the right edge and is 8dp wide and 4dp high; one path
         * is reset and reused on every draw.
         */
        @Override public void draw(Canvas canvas) { Rect b = getBounds(); float cx = b.right - density * 19f, cy = b.exactCenterY(); path.reset(); path.moveTo(cx - density * 4f, cy - density * 2f); path.lineTo(cx, cy + density * 2f); path.lineTo(cx + density * 4f, cy - density * 2f); canvas.drawPath(path, paint); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Holds the selected audience index for one privacy option; select keeps it within the range
     * of the label array.
     */
    static final class PrivacyChoice {
        private int value;
        PrivacyChoice(int value) { select(value); }
        int getSelectedItemPosition() { return value; }
        String label() { return PRIVACY_AUDIENCES[value]; }
        void select(int position) { if (position < 0 || position >= PRIVACY_AUDIENCES.length) throw new IllegalArgumentException("Privacy audience"); value = position; }
    }

    /**
     * Registers the profile screen, loads profileSettings and passes the resulting object to
     * render.
     */
    void profile() {
        host.rememberScreen("profile-settings", this::profile);
        host.begin("Редагувати профіль", "");
        host.setSecondaryChrome();
        host.request(() -> host.api.get("/account/previewApi?op=profileSettings"), r -> render(r.getJSONObject("profileSettings")), this::profile);
    }

    /**
     * Renders the header with cover and avatar, the text fields, the gender selector, the
     * birth-date picker and the option switches. It wires the save button to post only the values
     * that differ from d.
     */
    private void render(JSONObject d) {
        // The local host shadows the field: here it is the activity's content layout, while
        // this.host is the activity itself.
        LinearLayout host = this.host.content; LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
        // Clipping is turned off so the header, placed with negative margins, can draw over the
        // content padding.
        host.setClipChildren(false); host.setClipToPadding(false);
        FrameLayout header = new FrameLayout(this.host);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, Ui.dp(this.host, 206));
        // Negative margins equal to the content padding let the 206dp header reach the left, top
        // and right edges.
        hp.setMargins(-host.getPaddingLeft(), -host.getPaddingTop(), -host.getPaddingRight(), 0); host.addView(header, hp);
        FrameLayout cover = new FrameLayout(this.host); cover.setBackgroundColor(Ui.CARD); header.addView(cover, new FrameLayout.LayoutParams(-1, Ui.dp(this.host, 140)));
        String coverUrl = d.optString("coverUrl"); if (!coverUrl.isEmpty()) { ImageView coverImage = new ImageView(this.host); coverImage.setContentDescription("Твоя обкладинка"); coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.addView(coverImage, new FrameLayout.LayoutParams(-1, -1)); this.host.loadImage(coverUrl, coverImage); }
        FrameLayout changeCover = Ui.iconButton(this.host, "image", "Змінити обкладинку", () -> choosePhoto(1));
        // The button's default content is removed and replaced below with an icon and a two-line
        // label, inside a button 148dp wide.
        changeCover.removeAllViews(); changeCover.setBackground(Ui.surface(this.host, 12)); changeCover.setPadding(Ui.dp(this.host, 12), Ui.dp(this.host, 8), Ui.dp(this.host, 12), Ui.dp(this.host, 8));
        // Hiding this row's children from accessibility leaves the button itself as the only
        // element that is read out.
        LinearLayout coverContent = Ui.row(this.host); coverContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        coverContent.addView(Ui.icon(this.host, "image", Ui.TEXT, 22));
        TextView coverLabel = Ui.text(this.host, "Змінити\nобкладинку", 12, Ui.TEXT); LinearLayout.LayoutParams coverText = new LinearLayout.LayoutParams(0, -2, 1); coverText.setMargins(Ui.dp(this.host, 8), 0, 0, 0); coverContent.addView(coverLabel, coverText);
        changeCover.addView(coverContent, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
        FrameLayout.LayoutParams changeCoverParams = new FrameLayout.LayoutParams(Ui.dp(this.host, 148), -2, Gravity.END | Gravity.TOP); changeCoverParams.setMargins(Ui.dp(this.host, 10), Ui.dp(this.host, 10), Ui.dp(this.host, 10), 0); header.addView(changeCover, changeCoverParams);
        // The anchor starts 94dp down, so it overlaps the bottom of the 140dp cover and ends at
        // 198dp, inside the 206dp header.
        FrameLayout avatarAnchor = new FrameLayout(this.host); FrameLayout.LayoutParams aa = new FrameLayout.LayoutParams(Ui.dp(this.host, 112), Ui.dp(this.host, 104), Gravity.TOP | Gravity.CENTER_HORIZONTAL); aa.topMargin = Ui.dp(this.host, 94); header.addView(avatarAnchor, aa);
        // A 104dp ring with radius 52 is a circle, and its 4dp padding leaves exactly 96dp for the
        // avatar, the size passed to Ui.avatar.
        FrameLayout avatarRing = new FrameLayout(this.host); avatarRing.setBackground(Ui.shape(this.host, Ui.BG, 52)); avatarRing.setPadding(Ui.dp(this.host, 4), Ui.dp(this.host, 4), Ui.dp(this.host, 4), Ui.dp(this.host, 4)); avatarAnchor.addView(avatarRing, new FrameLayout.LayoutParams(Ui.dp(this.host, 104), Ui.dp(this.host, 104), Gravity.START | Gravity.TOP));
        FrameLayout avatar = Ui.avatar(this.host, d.optString("fullname"), 96); this.host.bindAvatar(avatar, d.optString("photoUrl")); avatarRing.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        // The anchor is 8dp wider than the ring, which sits at its start, so this 48dp button at
        // the bottom end overhangs the avatar's right side.
        FrameLayout changeAvatar = Ui.iconButton(this.host, "image", "Змінити фото профілю", () -> choosePhoto(0)); changeAvatar.setBackground(Ui.outlined(this.host, Ui.CARD, 24)); FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(Ui.dp(this.host, 48), Ui.dp(this.host, 48), Gravity.END | Gravity.BOTTOM); avatarAnchor.addView(changeAvatar, ap);
        Ui.gap(host, 12);
        // Each field is keyed by its server name for the save diff. Lengths are capped at 64 for
        // fullname, 400 for status, 100 for location and 255 for each link, and only status allows
        // several lines.
        for (String[] spec : new String[][]{{"fullname", "Ім’я"}, {"status", "Про себе"}, {"location", "Місто"}, {"facebook_page", "Facebook · https://…"}, {"instagram_page", "Instagram · https://…"}}) { host.addView(Ui.text(this.host, spec[1], 12, Ui.MUTED)); Ui.gap(host, 6); EditText input = Ui.input(this.host, spec[1]); input.setText(d.optString(spec[0])); int limit = spec[0].equals("fullname") ? 64 : spec[0].equals("status") ? 400 : spec[0].equals("location") ? 100 : 255; input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); if (spec[0].equals("status")) { input.setSingleLine(false); input.setMinLines(3); } host.addView(input, Ui.match()); Ui.gap(host, 18); fields.put(spec[0], input); }
        // The loaded gender is clamped to the three entries, so 5 shows as 2 and -1 as 0; the save
        // compares the selected position with the unclamped value.
        Spinner gender = new Spinner(this.host); styleSelector(gender); gender.setAdapter(new ArrayAdapter<>(this.host, android.R.layout.simple_spinner_dropdown_item, new String[]{"Не вказано", "Чоловіча", "Жіноча"})); gender.setSelection(Math.max(0, Math.min(2, d.optInt("gender")))); host.addView(Ui.text(this.host, "Стать", 12, Ui.MUTED)); host.addView(gender, Ui.match()); Ui.gap(host, 16);
        // One-element arrays hold the date and the flag so the lambdas can change them. The month
        // is zero-based, so year 1990, month 4, day 7 shows as 07.05.1990; a year below 1915
        // counts as no date.
        int[] date = {d.optInt("year"), d.optInt("month"), d.optInt("day")}; boolean[] dateChanged = {false}; Button picker = Ui.button(this.host, date[0] >= 1915 ? String.format(Locale.ROOT, "%02d.%02d.%04d", date[2], date[1] + 1, date[0]) : "Додати дату народження", false); host.addView(picker, Ui.match());
        // With no date set, the dialog opens on 1 January 2000. Selectable dates run from 1
        // January 1915, matching the 1915 threshold, up to the current moment.
        picker.setOnClickListener(v -> { Calendar now = Calendar.getInstance(); DatePickerDialog dialog = new DatePickerDialog(this.host, (view, y, m, day) -> { date[0] = y; date[1] = m; date[2] = day; dateChanged[0] = true; picker.setText(String.format(Locale.ROOT, "%02d.%02d.%04d", day, m + 1, y)); }, date[0] >= 1915 ? date[0] : 2000, date[0] >= 1915 ? date[1] : 0, date[2] > 0 ? date[2] : 1); dialog.getDatePicker().setMaxDate(now.getTimeInMillis()); Calendar min = Calendar.getInstance(); min.set(1915, Calendar.JANUARY, 1); dialog.getDatePicker().setMinDate(min.getTimeInMillis()); dialog.show(); });
        Ui.gap(host, 16); LinkedHashMap<String, Switch> switches = new LinkedHashMap<>();
        // The checked state is listed first because a ColorStateList uses the first matching
        // entry, and the empty set matches every state.
        for (String[] spec : new String[][]{{"allowComments", "Коментарі до дописів"}, {"allowGalleryComments", "Коментарі до фото"}, {"allowMessages", "Повідомлення від усіх"}}) { Switch option = new Switch(this.host); option.setText(spec[1]); option.setTextSize(14); option.setTextColor(Ui.TEXT); option.setMinimumHeight(Ui.dp(this.host, 56)); option.setBackground(Ui.surface(this.host, 16)); option.setPadding(Ui.dp(this.host, 14), Ui.dp(this.host, 8), Ui.dp(this.host, 14), Ui.dp(this.host, 8)); option.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Ui.MINT, Ui.MUTED})); option.setChecked(d.optBoolean(spec[0])); host.addView(option, Ui.match()); Ui.gap(host, 10); switches.put(spec[0], option); }
        // Collects only changed values: each text field against its loaded string, gender, each
        // switch, and all three date keys together, sent only after the user picked a date. With
        // no changes a toast shows. Otherwise the button stays disabled until the request ends;
        // success needs saved set to true and reloads the screen, and failure enables the button
        // again with no automatic retry.
        Ui.gap(host, 18); Button save = Ui.button(this.host, "Зберегти зміни", true); host.addView(save, Ui.match()); save.setOnClickListener(v -> { JSONObject changed = new JSONObject(); try { for (Map.Entry<String, EditText> e : fields.entrySet()) { String value = e.getValue().getText().toString(); if (!value.equals(d.optString(e.getKey()))) changed.put(e.getKey(), value); } if (gender.getSelectedItemPosition() != d.optInt("gender")) changed.put("gender", gender.getSelectedItemPosition()); for (Map.Entry<String, Switch> e : switches.entrySet()) if (e.getValue().isChecked() != d.optBoolean(e.getKey())) changed.put(e.getKey(), e.getValue().isChecked()); if (dateChanged[0]) changed.put("year", date[0]).put("month", date[1]).put("day", date[2]); if (changed.length() == 0) { Toast.makeText(this.host, "Немає нових змін.", Toast.LENGTH_SHORT).show(); return; } save.setEnabled(false); this.host.runRequest(() -> this.host.api.post("/account/previewApi?op=profileSettings", changed), r -> { if (!r.optBoolean("saved")) throw new Exception("Save not confirmed"); Toast.makeText(this.host, "Профіль збережено.", Toast.LENGTH_SHORT).show(); profile(); }, e -> { save.setEnabled(true); this.host.dialog().setTitle("Зміни не підтверджено").setMessage("Перевір обмеження полів або онови профіль перед новою спробою. Автоматичного повтору немає.").setPositiveButton("Гаразд", null).show(); }); } catch (JSONException ignored) { } });
    }

    /**
     * The 36dp end padding leaves room for the SelectorArrow foreground, whose chevron lies
     * between 15dp and 23dp from the right edge.
     */
    private void styleSelector(Spinner spinner) { spinner.setBackground(Ui.surface(host, 16)); spinner.setMinimumHeight(Ui.dp(host, 52)); spinner.setPadding(Ui.dp(host, 14), Ui.dp(host, 4), Ui.dp(host, 36), Ui.dp(host, 4)); spinner.setForeground(new SelectorArrow(host)); }
}
