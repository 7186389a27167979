/*
 * Builds the media parts of a post and the viewers they open. attach adds a photo carousel, a
 * tappable preview for the first short-video entry or a plain play button, and download buttons
 * for other attachments. The carousel opens gallery, a zoomable, swipeable photo dialog, and the
 * preview opens pulse, which loads a video list through NativePulseLibrary and renders one entry
 * at a time with showPulse, fetching further pages on demand. video() is shared by the Pulse
 * screen and playDialog and records its VideoView and MediaPlayer in fields, so stopPlayer,
 * pauseForBackground and back act on whichever player was created last.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Post media carousel, photo gallery and Pulse video screens.
final class NativeMediaScreens {
    private final NativeAppScreens screens;
    private final MainActivity activity;
    private final NativePulseLibrary library;

    NativeMediaScreens(NativeAppScreens screens) {
        this.screens = screens;
        activity = screens.h;
        // Each instance owns its own library, which reset() clears.
        library = new NativePulseLibrary(screens);
    }

    /**
     * Adds views in a fixed order: carousel when "media" is non-empty, then either a preview of
     * the first "videos50" entry or, only when that array is empty, a button for the plain "video"
     * URL, then one download button per non-media attachment.
     */
    void attach(LinearLayout content, JSONObject item) {
        JSONArray media = NativeAppScreens.array(item, "media");
        if (media.length() > 0) carousel(content, media);
        JSONArray videos = NativeAppScreens.array(item, "videos50");
        if (videos.length() > 0) {
            JSONObject video = videos.optJSONObject(0);
            FrameLayout shell = new FrameLayout(activity); shell.setBackground(Ui.surface(activity, 18));
            int height = Ui.dp(activity, 280);
            content.addView(shell, new LinearLayout.LayoutParams(-1, height));
            // The poster is added before the play glyph so the glyph draws over it.
            if (!video.optString("poster").isEmpty()) { ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); shell.addView(poster, new FrameLayout.LayoutParams(-1, -1)); activity.loadImage(video.optString("poster"), poster); }
            TextView play = screens.text("▶", 54, Color.WHITE); play.setGravity(Gravity.CENTER); shell.addView(play, new FrameLayout.LayoutParams(-1, -1));
            // Only the format "short" is labelled as Пульс; any other value, including a missing
            // one, gets the generic video label.
            TextView format = screens.text(video.optString("format").equals("short") ? "Пульс" : "Відео", 13, Color.WHITE); format.setPadding(24, 16, 24, 16); shell.addView(format, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            shell.setContentDescription("Відкрити відео у Пульсі");
            // A missing format falls back to "short" and a missing id to 0, which pulse() turns
            // into showing the catalog.
            shell.setOnClickListener(v -> screens.pulse(video.optString("format", "short"), video.optLong("id")));
        } else if (!item.optString("video").isEmpty()) screens.button(content, "▶ Дивитися відео", false, () -> playDialog(NativeAppScreens.j("url", item.optString("video"), "provider", "file")));
        JSONArray files = NativeAppScreens.array(item, "attachments");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            // Photos and videos are skipped because the carousel and preview already show them;
            // null entries are skipped too, and a missing name shows as "Файл" but is saved as
            // "file".
            if (file != null && !file.optString("kind").equals("photo") && !file.optString("kind").equals("video"))
                screens.button(content, "⇩ " + file.optString("name", "Файл"), false, () -> activity.saveAttachment(file.optString("name", "file"), file.optString("mime", "application/octet-stream"), () -> activity.api.download(file.optString("url"), 8 << 20)));
        }
    }

    /**
     * Shows one image at a time; the index lives in a one-element array so the arrow and tap
     * lambdas can change it.
     */
    void carousel(LinearLayout content, JSONArray media) {
        FrameLayout shell = new FrameLayout(activity); shell.setBackground(Ui.surface(activity, 16));
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); shell.addView(image, new FrameLayout.LayoutParams(-1, -1));
        content.addView(shell, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 300)));
        int[] index = {0}; TextView counter = screens.text("", 12, Ui.TEXT); counter.setPadding(16, 12, 16, 12); shell.addView(counter, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        // Loads the "thumb" URL, falling back to "url"; the counter stays empty for a single
        // photo.
        Runnable show = () -> { JSONObject item = media.optJSONObject(index[0]); if (item != null) activity.loadImage(item.optString("thumb", item.optString("url")), image); counter.setText(media.length() > 1 ? (index[0] + 1) + " / " + media.length() : ""); };
        image.setContentDescription("Фото допису"); image.setOnClickListener(v -> gallery(media, index[0]));
        // Adding media.length() before the modulo keeps the index non-negative: with 3 photos at
        // index 0, going back gives (0 - 1 + 3) % 3 = 2.
        if (media.length() > 1) for (int direction : new int[]{-1, 1}) { Button arrow = Ui.chip(activity, direction < 0 ? "‹" : "›", false); shell.addView(arrow, new FrameLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 48), (direction < 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL)); arrow.setContentDescription(direction < 0 ? "Попереднє фото" : "Наступне фото"); arrow.setOnClickListener(v -> { index[0] = (index[0] + direction + media.length()) % media.length(); show.run(); }); }
        show.run();
    }

    /**
     * Only one gallery dialog exists at a time; opening another dismisses the previous one.
     */
    private AlertDialog photoDialog;
    void gallery(JSONArray media, int start) {
        // stop() ends any Pulse playback before the photo viewer opens.
        stop(); if (photoDialog != null) photoDialog.dismiss(); FrameLayout shell = new FrameLayout(activity); shell.setBackgroundColor(Color.BLACK); ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); shell.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // scale is the current zoom, tx/ty the translation when the finger went down, and sx/sy
        // the raw touch-down position.
        final int[] index = {start}; final float[] scale = {1f}, tx = {0}, ty = {0}, sx = {0}, sy = {0};
        TextView count = screens.text("", 16, Color.WHITE); count.setPadding(24, 24, 24, 24); shell.addView(count, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Every photo change resets zoom and pan and loads the full "url", not the carousel
        // thumbnail.
        Runnable show = () -> { scale[0] = 1; image.setScaleX(1); image.setScaleY(1); image.setTranslationX(0); image.setTranslationY(0); JSONObject item = media.optJSONObject(index[0]); if (item != null) activity.loadImage(item.optString("url"), image); count.setText((index[0] + 1) + " / " + media.length()); };
        // Zoom is clamped to 1–4: at scale 3 a pinch factor of 1.5 gives 4.5, stored as 4.
        // Clamping with Math.max(1, ...) lands on exactly 1, which the swipe check below compares
        // against.
        ScaleGestureDetector detector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() { @Override public boolean onScale(ScaleGestureDetector detector) { scale[0] = Math.max(1, Math.min(4, scale[0] * detector.getScaleFactor())); image.setScaleX(scale[0]); image.setScaleY(scale[0]); return true; } });
        // The scale detector sees every event first. Panning needs one pointer and a zoom above 1;
        // a photo change needs zoom exactly 1, more than 100 raw pixels of horizontal travel and
        // at least two photos, and a leftward swipe moves forward.
        image.setOnTouchListener((v, event) -> { detector.onTouchEvent(event); if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { sx[0] = event.getRawX(); sy[0] = event.getRawY(); tx[0] = image.getTranslationX(); ty[0] = image.getTranslationY(); }
            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && scale[0] > 1) { image.setTranslationX(tx[0] + event.getRawX() - sx[0]); image.setTranslationY(ty[0] + event.getRawY() - sy[0]); }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP && scale[0] == 1 && Math.abs(event.getRawX() - sx[0]) > 100 && media.length() > 1) { index[0] = (index[0] + (event.getRawX() < sx[0] ? 1 : -1) + media.length()) % media.length(); show.run(); }
            // Returning true consumes the whole stream so the image keeps receiving MOVE and UP
            // events.
            return true; });
        // Arrows are always created but hidden when there is only one photo, so the swipe and
        // arrow paths share the same index and wrap rule.
        for (int direction : new int[]{-1, 1}) { Button arrow = Ui.chip(activity, direction < 0 ? "‹" : "›", false); shell.addView(arrow, new FrameLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48), (direction < 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL)); arrow.setOnClickListener(v -> { index[0] = (index[0] + direction + media.length()) % media.length(); show.run(); }); arrow.setVisibility(media.length() > 1 ? View.VISIBLE : View.GONE); }
        // The listener reads the photoDialog field at click time, which holds this dialog until
        // another gallery replaces it.
        Button close = Ui.chip(activity, "✕", false); shell.addView(close, new FrameLayout.LayoutParams(Ui.dp(activity, 52), Ui.dp(activity, 48), Gravity.TOP | Gravity.RIGHT)); close.setContentDescription("Закрити фото"); close.setOnClickListener(v -> photoDialog.dismiss());
        // The window is resized to full screen after show(), and the first photo loads only once
        // the dialog exists.
        photoDialog = (activity.api.hasSession() ? activity.dialog() : activity.guestDialog()).setView(shell).create(); photoDialog.show(); photoDialog.getWindow().setLayout(-1, -1); show.run();
    }

    /**
     * The VideoView created by the latest video() call, or null after stopPlayer or when the item
     * is a YouTube link.
     */
    private VideoView playing;
    /**
     * True while the Pulse screen is active, so back() returns to the catalog instead of leaving.
     */
    private boolean pulse;
    void pulse(String format, long id) {
        // Ids of 0 or below open the catalog instead of a video.
        if (id <= 0) { library.show(); return; }
        // Passes a key and a runnable that re-enters this method with the same arguments. Any
        // format other than "long" is normalised to "short".
        screens.begin("pulse-video:" + id, "Пульс", () -> pulse(format, id)); pulse = true; mode = "long".equals(format) ? "long" : "short"; provider = "native"; activity.setMainHeaderVisible(false);
        screens.button(activity.content, "‹ Каталог відео", false, library::show);
        LinearLayout content = Ui.column(activity); activity.content.addView(content, Ui.match()); content.addView(screens.text("Завантажуємо відео…", 14, Ui.MUTED), Ui.match());
        // A successful response replaces the whole list, resets the position to the first item and
        // lets the server override format and provider. On failure, a 404 shows a fixed message
        // and any other error offers a retry that reruns this method.
        library.read("op=watch&format=" + mode + "&selected=" + id, response -> { videos = NativeAppScreens.array(response, "items"); next = response.optLong("next"); index = 0; mode = response.optString("format", mode); provider = response.optString("provider", "native"); showPulse(content); }, error -> { content.removeAllViews(); if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException)error).status == 404) content.addView(screens.text("Відео недоступне.", 15, Ui.MUTED)); else screens.button(content, "Не вдалося завантажити. Повторити", false, () -> pulse(format, id)); });
    }
    /**
     * mode and provider are sent with every later page request, so they must match the list being
     * extended.
     */
    private String mode = "short"; private String provider = "native";
    /**
     * next is the paging cursor from the last response; 0 or below means no further page.
     */
    private JSONArray videos = new JSONArray(); private int index; private long next;
    /**
     * Rebuilds the whole content area for videos[index], stopping the previous player first so
     * only one VideoView plays.
     */
    private void showPulse(LinearLayout content) {
        stopPlayer(); content.removeAllViews(); JSONObject item = videos.optJSONObject(index);
        if (item == null) { content.addView(screens.text("Тут з’являться відео спільноти.", 17, Ui.MUTED)); return; }
        boolean portrait = "short".equals(item.optString("format"));
        FrameLayout shell = new FrameLayout(activity) {
            // Fits a 9:16 box for short videos and 16:9 otherwise. With maxWidth 1000 and 1400 px
            // available, landscape height is min(1400, 562) = 562 and width 999; portrait height
            // is min(1400, 1777) = 1400 and width 787.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maxWidth = Math.min(MeasureSpec.getSize(widthSpec), Ui.dp(activity, 800));
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int maxHeight = Math.max(1, Math.min(Math.max(Ui.dp(activity, 128), screenHeight - Ui.dp(activity, 225)), portrait ? maxWidth * 16 / 9 : maxWidth * 9 / 16));
                int width = portrait ? maxHeight * 9 / 16 : maxHeight * 16 / 9;
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            }
        };
        // The wrap-content params only place the box; its size always comes from onMeasure above.
        shell.setBackgroundColor(Color.BLACK); LinearLayout.LayoutParams shellParams = new LinearLayout.LayoutParams(-2, -2); shellParams.gravity = Gravity.CENTER_HORIZONTAL; content.addView(shell, shellParams); video(shell, item);
        LinearLayout nav = Ui.row(activity); content.addView(nav, Ui.match()); Button up = Ui.chip(activity, "↑", false), down = Ui.chip(activity, "↓", true);
        nav.addView(up, new LinearLayout.LayoutParams(0, -2, 1)); nav.addView(down, new LinearLayout.LayoutParams(0, -2, 1)); up.setContentDescription("Попереднє відео"); down.setContentDescription("Наступне відео");
        Runnable previous = () -> { if (index > 0) { index--; showPulse(content); } };
        // Moves within the loaded list; at its end it requests the page before the cursor,
        // disabling the down button while the request runs.
        Runnable following = () -> {
            if (index + 1 < videos.length()) { index++; showPulse(content); return; }
            // Replies arriving after the screen was left are dropped. New items are de-duplicated
            // by id. A cursor that does not decrease is reset to 0 (before 500, reply next 500
            // gives 0), which stops further requests. The index advances only if something was
            // appended.
            long before = next; if (before <= 0) return; down.setEnabled(false); library.read("op=watch&format=" + mode + "&provider=" + provider + "&before=" + before, response -> { if (!content.isAttachedToWindow()) return; HashSet<Long> seen = new HashSet<>(); for (int i = 0; i < videos.length(); i++) seen.add(videos.optJSONObject(i).optLong("id")); JSONArray more = NativeAppScreens.array(response, "items"); for (int i = 0; i < more.length(); i++) { JSONObject candidate = more.optJSONObject(i); if (candidate != null && seen.add(candidate.optLong("id"))) videos.put(candidate); } next = response.optLong("next"); if (next >= before) next = 0; if (index + 1 < videos.length()) index++; showPulse(content); }, error -> { screens.toast("Не вдалося завантажити наступне відео."); down.setEnabled(true); });
        };
        // Down stays enabled while loaded items remain or the cursor is still positive.
        int previousIndex = index; up.setEnabled(previousIndex > 0); down.setEnabled(videos.length()-1 > index || next > 0);
        up.setOnClickListener(v -> previous.run()); down.setOnClickListener(v -> following.run());
        // Swipes are wired only when video() built a VideoView; YouTube items leave playing null.
        if (playing != null) {
            GestureDetector swipe = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                    // A fling needs at least 70 dp of vertical travel and 150 px/s; an upward
                    // fling clicks down (next video) and a downward one clicks up.
                    if (start == null || Math.abs(end.getY() - start.getY()) < Ui.dp(activity, 70) || Math.abs(velocityY) < 150) return false;
                    (end.getY() < start.getY() ? down : up).performClick(); return true;
                }
            });
            // The VideoView consumes pointer input, so read swipes from its
            // touch stream. Play/pause/seek controls still receive the event.
            playing.setOnTouchListener((view, event) -> { swipe.onTouchEvent(event); return false; });
        }
        boolean account = activity.api.hasSession();
        // The author row links to a profile only for signed-in users viewing a "user_post" source.
        screens.author(content, item.optString("name"), item.optString("photo"), item.optBoolean("verified"), "", account && "user_post".equals(item.optString("source")) ? () -> screens.profile(item.optLong("owner")) : null);
        TextView text = screens.text(item.optString("body"), 14, Ui.TEXT); text.setMaxLines(3); content.addView(text);
        if (account) {
            LinearLayout actions = Ui.column(activity); content.addView(actions, Ui.match());
            // Post actions load asynchronously and are drawn only if the container is still on
            // screen.
            screens.read("/account/nativeAppApi?op=post&source=" + NativeAppScreens.q(item.optString("source")) + "&post=" + item.optLong("post"), response -> { if (actions.isAttachedToWindow()) { actions.removeAllViews(); screens.actions(actions, response.getJSONObject("item")); } });
        }
        // The first choice maps to "short" and the second to "long"; after the change is saved,
        // pulse() reloads the same id in the chosen format.
        if (item.optBoolean("canChoose")) screens.button(content, "Змінити формат", false, () -> { Button save = Ui.button(activity, "Зберегти", true); (activity.api.hasSession() ? activity.dialog() : activity.guestDialog()).setTitle("Формат відео").setItems(new String[]{"Пульс", "Повне відео"}, (dialog, selected) -> screens.mutate("/account/videoApi", NativeAppScreens.j("op", "format", "id", item.optLong("id"), "format", selected == 0 ? "short" : "long"), save, response -> pulse(selected == 0 ? "short" : "long", item.optLong("id")))).show(); });
    }

    private void video(FrameLayout shell, JSONObject item) {
        // YouTube items open the external watch page via ACTION_VIEW instead of playing inline.
        if (item.optString("provider").equals("youtube")) { TextView label = screens.text("▶ Відкрити YouTube", 20, Color.WHITE); label.setGravity(Gravity.CENTER); shell.addView(label, new FrameLayout.LayoutParams(-1, -1)); label.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + item.optString("providerId"))))); return; }
        // The source URL is made absolute and sent with request headers from the API client. When
        // prepared, the player is kept for the sound toggle; playback pauses if the activity is
        // not in the foreground, loops only in short mode and always starts muted.
        try { VideoView view = new VideoView(activity); playing = view; shell.addView(view, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)); MediaController controller = new MediaController(activity); view.setMediaController(controller); controller.setAnchorView(shell); view.setVideoURI(Uri.parse(NativeAppScreens.absolute(item.optString("url"))), activity.api.mediaHeaders(item.optString("url"))); view.setOnPreparedListener(mediaPlayer -> { activeMedia = mediaPlayer; if (!activity.isForeground()) { view.pause(); return; } mediaPlayer.setLooping(mode.equals("short")); mediaPlayer.setVolume(0f, 0f); view.start(); });
            view.setOnErrorListener((mediaPlayer, what, extra) -> { screens.toast("Не вдалося відтворити відео. Перевірте інтернет."); return true; });
            // The flag starts true to match the muted start; each tap flips it and sets volume 0
            // while true and 1 while false.
            Button sound = Ui.chip(activity, "♫ Звук", false); shell.addView(sound, new FrameLayout.LayoutParams(-2, Ui.dp(activity, 48), Gravity.TOP | Gravity.RIGHT)); boolean[] enabled = {true}; sound.setOnClickListener(v -> { enabled[0] = !enabled[0]; if (activeMedia != null) activeMedia.setVolume(enabled[0] ? 0 : 1, enabled[0] ? 0 : 1); sound.setText(enabled[0] ? "♫ Звук" : "♫ Без звуку"); });
            Button fullscreen = Ui.chip(activity, "⛶", false); shell.addView(fullscreen, new FrameLayout.LayoutParams(Ui.dp(activity, 52), Ui.dp(activity, 48), Gravity.BOTTOM | Gravity.RIGHT)); fullscreen.setContentDescription("На весь екран");
            // Hidden while the full-screen dialog is already showing.
            fullscreen.setVisibility(videoDialog != null && videoDialog.isShowing() ? View.GONE : View.VISIBLE);
            // Opens the same item in the full-screen dialog, whose playDialog stops this inline
            // player first.
            fullscreen.setOnClickListener(v -> playDialog(item));
        } catch (Exception error) { screens.toast("Відео недоступне."); }
    }
    void publicVideo(String url) { playDialog(NativeAppScreens.j("url", url, "provider", "file")); }
    private AlertDialog videoDialog;
    /**
     * The previous player is stopped before the dialog's own VideoView replaces it in playing.
     * Both the Close button and any dismissal stop playback.
     */
    private void playDialog(JSONObject item) { stopPlayer(); FrameLayout shell = new FrameLayout(activity); shell.setBackgroundColor(Color.BLACK); videoDialog = (activity.api.hasSession() ? activity.dialog() : activity.guestDialog()).setView(shell).setNegativeButton("Закрити", (dialog, which) -> stopPlayer()).create(); videoDialog.setOnDismissListener(dialog -> stopPlayer()); videoDialog.show(); videoDialog.getWindow().setLayout(-1, -1); video(shell, item); }
    private MediaPlayer activeMedia;
    /**
     * Both fields are cleared even when stopPlayback throws; activeMedia is cleared only when a
     * VideoView was recorded.
     */
    private void stopPlayer() { if (playing != null) { try { playing.stopPlayback(); } catch (Exception ignored) {} playing = null; activeMedia = null; } }
    void onStart() {}
    /**
     * Drops the library's state as well as stopping playback.
     */
    void reset() { library.clear(); stop(); }
    void stop() { pulse = false; stopPlayer(); }
    /**
     * Pauses without releasing, so playing and activeMedia stay set.
     */
    void pauseForBackground() { if (playing != null) playing.pause(); }

    /**
     * Handles back in order: photo dialog, then video dialog, then Pulse screen to catalog. False
     * lets the caller handle it.
     */
    boolean back() {
        if (photoDialog != null && photoDialog.isShowing()) { photoDialog.dismiss(); return true; }
        if (videoDialog != null && videoDialog.isShowing()) { videoDialog.dismiss(); return true; }
        if (pulse) { library.show(); return true; } return false;
    }
}
