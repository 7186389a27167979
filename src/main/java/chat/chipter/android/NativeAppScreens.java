/*
 * Builds the native feed, profile, single-post, comment, saved and notification screens, plus the
 * side menu, and routes links back into those screens. Every GET goes through read, which keeps up
 * to 20 responses keyed by path, shows a cached model at once and then re-renders only when the
 * server returns something different. Every POST goes through mutate, which locks the calling
 * button and, on success, empties that cache so later reads refetch. Each screen starts with
 * begin, which saves the studio draft and registers the screen's refresh runnable before content
 * is added. The bootstrap release object gates the market entries of the menu.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAppScreens {
    final MainActivity h;
    final NativeMediaScreens media;
    final NativeMarketScreens market;
    final NativePostStudio studio;
    final NativeChannelExtras communities;
    /**
     * The cache is insertion-ordered, so the first key is the oldest; read trims it to 20 entries.
     * The release field stays null until bootstrap succeeds and is reset by clear.
     */
    private final LinkedHashMap<String, JSONObject> models = new LinkedHashMap<>(); private JSONObject release;
    /**
     * The drawer field holds the open menu popup; back, onStop and clear dismiss it.
     */
    private PopupWindow drawer; private String feedMode = "discover"; private String screen = "";

    /**
     * The four helper screens receive this object and use its shared helpers, cache and link
     * routing.
     */
    NativeAppScreens(MainActivity activity) { this.h = activity; media = new NativeMediaScreens(this); market = new NativeMarketScreens(this); studio = new NativePostStudio(this); communities = new NativeChannelExtras(this); }

    /**
     * Builds an object from alternating name/value arguments, e.g. j("op", "follow", "user", 5)
     * gives {"op":"follow","user":5}. An odd count or a non-String name throws inside the try and
     * is rethrown as IllegalArgumentException.
     */
    static JSONObject j(Object... values) { JSONObject object = new JSONObject(); try { for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]); } catch (Exception error) { throw new IllegalArgumentException(error); } return object; }
    /**
     * A random UUID with its dashes removed, 32 hex characters, used as an idempotency key for
     * comments.
     */
    static String nonce() { return UUID.randomUUID().toString().replace("-", ""); }
    /**
     * Never returns null. When the field is missing or not an array, a fresh empty array is
     * returned that is not attached to the object.
     */
    static JSONArray array(JSONObject object, String name) { JSONArray value = object.optJSONArray(name); return value == null ? new JSONArray() : value; }
    /**
     * Takes epoch seconds, not milliseconds, and formats them with a Ukrainian day, short-month
     * and hour:minute pattern in the device time zone.
     */
    static String date(long seconds) { return new SimpleDateFormat("d MMM · HH:mm", new Locale("uk")).format(new Date(seconds * 1000L)); }
    static String q(String value) { return ApiClient.encode(value); }
    void toast(String message) { Toast.makeText(h, message, Toast.LENGTH_SHORT).show(); }

    TextView text(String value, int spSize, int color) { return Ui.text(h, value, spSize, color); }
    /**
     * Returns the new card after adding it with 16dp padding and a 12dp bottom margin, so callers
     * fill it in place.
     */
    LinearLayout card(LinearLayout parent) { LinearLayout result = Ui.column(h); Ui.pad(result, 16); result.setBackground(Ui.surface(h, 20)); LinearLayout.LayoutParams params = Ui.match(); params.bottomMargin = Ui.dp(h, 12); parent.addView(result, params); return result; }
    /**
     * Many callers pass an empty action and then set a new click listener that refers to the
     * returned button itself, because a lambda cannot use the variable it is being assigned to.
     */
    Button button(LinearLayout parent, String label, boolean primary, Runnable action) { Button result = Ui.button(h, label, primary); LinearLayout.LayoutParams params = Ui.match(); params.topMargin = Ui.dp(h, 8); parent.addView(result, params); result.setOnClickListener(v -> action.run()); return result; }
    /**
     * The hint doubles as the accessibility description. Multiline fields start at three lines,
     * grow from the top and capitalise sentences.
     */
    EditText input(LinearLayout parent, String hint, boolean multiline) { EditText result = Ui.input(h, hint); result.setContentDescription(hint); result.setSingleLine(!multiline); if (multiline) { result.setMinLines(3); result.setGravity(Gravity.TOP); result.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); } parent.addView(result, Ui.match()); return result; }

    /**
     * The studio draft is persisted first so leaving a compose screen cannot lose text. The screen
     * name is registered with a "native:" prefix together with the runnable that rebuilds it.
     */
    void begin(String name, String title, Runnable refresh) { studio.persist(); screen = name; h.rememberScreen("native:" + name, refresh); h.begin(title, ""); h.toolbar("search", "Знайти людину", () -> h.sections.people(), "chat", "Чати", h::openChats); }

    // ── Cached reads: the stored model is shown first, then refreshed from the server ──
    void read(String path, MainActivity.Result result) {
        JSONObject cached = models.get(path); if (cached != null) { try { result.accept(cached); } catch (Exception ignored) { } }
        // The previous value is looked up when the response arrives. An identical JSON string
        // skips the callback, so an unchanged page is not redrawn twice. Putting an existing path
        // again keeps its original position, and the while loop removes the oldest paths until 20
        // remain; a 21st new path evicts the first one inserted.
        h.runRequest(() -> h.api.get(path), object -> { JSONObject previous = models.get(path); models.put(path, object); while (models.size() > 20) models.remove(models.keySet().iterator().next()); if (previous != null && previous.toString().equals(object.toString())) return; result.accept(object); },
            error -> { Runnable retry = () -> read(path, result); if (cached != null) { if (!(error instanceof ApiClient.ApiException)) return; int status = ((ApiClient.ApiException) error).status; if (status != 403 && status != 404) return; models.remove(path); h.content.removeAllViews(); } error(error, retry); });
    }
    /**
     * The message is chosen from the HTTP status: 403/404 means unavailable, 409 means stale data,
     * 429 means slow down, and anything else gets the generic text. The retry button removes its
     * own card before retrying, so cards do not pile up.
     */
    void error(Exception error, Runnable retry) { String message = "Не вдалося завантажити. Спробуйте ще раз."; if (error instanceof ApiClient.ApiException) { int status = ((ApiClient.ApiException) error).status; if (status == 403 || status == 404) message = "Ця дія зараз недоступна для вашого акаунта."; if (status == 409) message = "Дані вже змінилися. Оновіть їх і повторіть дію."; if (status == 429) message = "Зачекайте трохи перед наступною спробою."; } LinearLayout block = card(h.content); block.addView(text(message, 14, Ui.MUTED)); button(block, "Спробувати ще", false, () -> { h.content.removeView(block); retry.run(); }); }

    void mutate(String path, JSONObject body, Button source, MainActivity.Result result) {
        // The button stays disabled until either outcome arrives, which blocks double submission
        // of the same write.
        source.setEnabled(false);
        // On success the whole cache is cleared, because one write can change any cached read; the
        // callback then runs. On failure only a toast is shown, chosen by status 409, 429 or
        // other, and the callback is never called.
        h.runRequest(() -> h.api.post(path, body), object -> { models.clear(); source.setEnabled(true); result.accept(object); },
            error -> { source.setEnabled(true); toast(error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).status == 409 ? "Дані змінилися. Оновіть і спробуйте ще раз." : error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).status == 429 ? "Зачекайте трохи перед наступною спробою." : "Не вдалося зберегти. Перевірте дані та повторіть дію."); });
    }

    // ── App-wide facade and menu ─────────────────────────────────────────────────
    void bootstrap() { if (!h.api.hasSession()) return; long account = h.api.accountId(); h.getWindow().getDecorView().post(() -> h.runRequest(() -> h.api.get("/account/nativeAppApi?op=bootstrap"), object -> { if (h.api.accountId() != account) return; release = object.optJSONObject("release"); if (drawer != null && drawer.isShowing()) { drawer.dismiss(); menu(); } }, ignored -> { })); }
    /**
     * Matches a whole quoted element in the serialized features array, so "web56" does not match
     * an element "web56x". Returns false while release is null.
     */
    boolean feature(String name) { return release != null && array(release, "features").toString().contains("\"" + name + "\""); }
    /**
     * Drops every cached model and the release, resets the media and studio helpers and closes the
     * menu, so no data from the previous state remains.
     */
    void clear() { models.clear(); release = null; media.reset(); studio.clear(); if (drawer != null) drawer.dismiss(); }

    void onStart() { media.onStart(); }
    /**
     * Background playback is paused and the draft saved before the activity becomes invisible.
     */
    void onStop() { media.pauseForBackground(); studio.persist(); if (drawer != null) drawer.dismiss(); }
    /**
     * An open menu consumes the back press first; otherwise the media helper decides.
     */
    boolean back() { if (drawer != null && drawer.isShowing()) { drawer.dismiss(); return true; } return media.back(); }
    /**
     * Results are offered to the studio first; the market sees them only when the studio returns
     * false.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) { return studio.onResult(requestCode, resultCode, data) || market.onResult(requestCode, resultCode, data); }

    void channels() { communities.directory(); }

    void pulse(String mode, long id) { h.openPulse(mode, id); }

    void menu() {
        // Opening twice is a no-op. With no release yet, bootstrap is started, but the menu is
        // built now without the gated entries; bootstrap rebuilds it if it is still showing.
        if (drawer != null && drawer.isShowing()) return; if (release == null) bootstrap();
        LinearLayout panel = Ui.column(h); Ui.pad(panel, 20); panel.setBackgroundColor(Ui.CARD);
        ScrollView scroll = new ScrollView(h); scroll.addView(panel); panel.addView(Ui.title(h, "VESTA", 24)); Ui.gap(panel, 12);
        // The subtitle appears only once release is known. The "tester" channel shows its build
        // string instead of the default line.
        if (release != null) panel.addView(text(release.optString("channel").equals("tester") ? "Тестова версія · " + release.optString("build") : "Ваша спільнота", 12, Ui.MUTED));
        // The labels and actions arrays are parallel: index i of one pairs with index i of the
        // other. Both must change together, and an insertion shifts the gated range 3–7 used
        // below.
        String[] labels = {"Мій профіль", "Сповіщення", "Збережене", "Магазин", "Моє коло", "Колекція", "Ринок колекцій", "Баланс VERBA", "Чати", "Групи", "Налаштування", "Про Vesta", "Вийти"};
        Runnable[] actions = {h::openOwnProfile, this::notifications, this::saved, market::directory, market::circle, market::inventory, market::exchange, market::wallet, h::openChats, () -> communities.groups(), h::openSettings, () -> h.startActivity(new Intent(h, AboutActivity.class)), h::openLogout};
        for (int i = 0; i < labels.length; i++) {
            // Market entries appear only when the release enables them
            if (i >= 3 && i <= 7 && !feature("web56")) continue;
            // The index is copied into an effectively final local for the lambda. The drawer is
            // dismissed before the action runs, so the next screen is not covered by the popup.
            Button item = Ui.button(h, labels[i], false); int finalIndex = i; panel.addView(item, Ui.match()); item.setOnClickListener(v -> { drawer.dismiss(); actions[finalIndex].run(); }); Ui.gap(panel, 6);
        }
        // The width is the smaller of 340dp and 88% of the screen. On a 1080px screen at density
        // 3, that is min(1020, 950) = 950px.
        int width = Math.min(Ui.dp(h, 340), (int) (h.getResources().getDisplayMetrics().widthPixels * 0.88));
        // The popup is focusable and closes on outside touches. It fills the height and is pinned
        // to the top-left of the window.
        drawer = new PopupWindow(scroll, width, ViewGroup.LayoutParams.MATCH_PARENT, true); drawer.setBackgroundDrawable(Ui.surface(h, 0)); drawer.setOutsideTouchable(true); drawer.setElevation(Ui.dp(h, 16)); drawer.showAtLocation(h.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
    }

    // ── Feed, posts and comments ─────────────────────────────────────────────────
    void feed(String mode) {
        // The mode is part of the screen key, so each tab is remembered and refreshed separately.
        // Tapping a tab rebuilds the whole screen through feed rather than swapping lists in
        // place.
        feedMode = mode; begin("feed:" + mode, "Стрічка", () -> feed(mode)); LinearLayout tabs = Ui.row(h); h.content.addView(tabs, Ui.match()); String[] values = {"discover", "following", "latest"}; String[] labels = {"Для тебе", "Підписки", "Нові"}; for (int i = 0; i < labels.length; i++) { String value = values[i]; Button tab = Ui.chip(h, labels[i], mode.equals(value)); Ui.segment(tabs, tab); tab.setOnClickListener(v -> feed(value)); }
        // The first page is requested with an empty cursor.
        button(h.content, "＋ Створити допис", false, () -> studio.compose(null)); LinearLayout stream = Ui.column(h); h.content.addView(stream, Ui.match()); feedPage(stream, mode, "", false);
    }
    private void feedPage(LinearLayout stream, String mode, String cursor, boolean append) {
        // Each page gets its own column appended to the stream, so later pages stack below earlier
        // ones and each redraw touches only its own page.
        LinearLayout target = Ui.column(h); stream.addView(target, Ui.match());
        read("/account/nativeAppApi?op=feed&mode=" + q(mode) + "&cursor=" + q(cursor), object -> {
            // The page clears its own column first. A cached render followed by a changed server
            // response therefore replaces the content instead of duplicating it.
            target.removeAllViews(); for (int i = 0; i < array(object, "items").length(); i++) postCard(target, array(object, "items").getJSONObject(i), true);
            // The empty-state text appears on any page that renders no items, not only the first
            // page.
            if (target.getChildCount() == 0) target.addView(text("Тут поки тихо. Знайдіть цікаві канали або створіть свій допис.", 15, Ui.MUTED));
            // A null or empty cursor ends paging. Otherwise the "more" button removes itself and
            // appends the next page below this one.
            if (!object.isNull("cursor") && !object.optString("cursor").isEmpty()) { Button more = button(target, "Показати ще", false, () -> {}); more.setOnClickListener(v -> { target.removeView(more); feedPage(stream, mode, object.optString("cursor"), true); }); }
        }); }

    void profile(long id) {
        begin("profile:" + id, "Профіль", () -> profile(id)); LinearLayout content = Ui.column(h); h.content.addView(content, Ui.match());
        read("/account/nativeAppApi?op=profile&user=" + id, object -> {
            content.removeAllViews(); JSONObject user = object.getJSONObject("profile"); LinearLayout head = card(content);
            if (!user.optString("cover").isEmpty()) { ImageView cover = new ImageView(h); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); head.addView(cover, new LinearLayout.LayoutParams(-1, Ui.dp(h, 140))); h.loadImage(user.optString("cover"), cover); }
            // A missing relation or counts object shows a dash in each counter. Each counter chip
            // opens the matching followers, following or friends list.
            author(head, user.optString("name"), user.optString("photo"), user.optBoolean("verified"), "@" + user.optString("login"), null); head.addView(text(user.optString("bio"), 15, Ui.TEXT)); JSONObject relation = object.optJSONObject("relation"); JSONObject counts = relation == null ? new JSONObject() : relation.optJSONObject("counts"); LinearLayout counters = Ui.row(h); head.addView(counters, Ui.match()); String[] lists = {"followers", "following", "friends"}; String[] labels = {"Підписники", "Підписки", "Друзі"}; for (int i = 0; i < 3; i++) { String value = lists[i]; Button item = Ui.chip(h, (counts == null ? "—" : counts.optLong(value)) + "\n" + labels[i], false); item.setSingleLine(false); Ui.segment(counters, item); item.setOnClickListener(v -> h.sections.relations(id, value)); }
            // Edit and share are offered only on the viewer's own profile; the share link is built
            // from the login.
            if (id == h.api.accountId()) { button(head, "Редагувати профіль", true, h::editMyProfile); button(head, "Поділитися профілем", false, () -> share("https://app.example/" + user.optString("login"))); }
            else { Button follow = button(head, relation != null && relation.optBoolean("following") ? "Відписатися" : "Підписатися", true, () -> {}); follow.setOnClickListener(v -> mutate("/account/socialApi", j("op", "follow", "user", id, "active", relation == null || !relation.optBoolean("following")), follow, done -> profile(id))); button(head, "Написати", false, () -> h.messaging.showDirect(id)); }
            // The rank button is shown only when a rank object exists, labelled with the level's
            // "uk" text or a default.
            JSONObject rank = object.optJSONObject("rank"); if (rank != null) { JSONObject level = rank.optJSONObject("level"); button(head, "✦ " + (level == null ? "Рівень спільноти" : level.optString("uk")), false, () -> rank(rank)); }
            JSONObject reward = object.optJSONObject("collection"); if (reward != null && reward.optJSONObject("item") != null) head.addView(text("Колекція · " + reward.getJSONObject("item").optString("name"), 15, Ui.MINT));
            // The one-element array lets every tab lambda and profileMore share the current tab
            // name. The posts array is shared too and grows as older pages load.
            LinearLayout tabRow = Ui.row(h); content.addView(tabRow, Ui.match()); LinearLayout postTarget = Ui.column(h); content.addView(postTarget, Ui.match()); final String[] selectedTab = {"Дописи"}; String[] tabs = {"Дописи", "Фото", "Відео"}; final JSONArray posts = array(object, "posts");
            // A tab switch only re-filters the posts already loaded, then adds back the "more"
            // button with the original next value.
            for (int i = 0; i < 3; i++) { String tabName = tabs[i]; Button tab = Ui.chip(h, tabName, tabName.equals("Дописи")); Ui.segment(tabRow, tab); final Button selected = tab; tab.setOnClickListener(v -> { selectedTab[0] = tabName; for (int j = 0; j < tabRow.getChildCount(); j++) tabRow.getChildAt(j).setSelected(tabRow.getChildAt(j) == selected); postTarget.removeAllViews(); renderProfilePosts(postTarget, posts, tabName); profileMore(id, object.optLong("next"), posts, postTarget, selectedTab); }); }
            renderProfilePosts(postTarget, posts, "Дописи"); profileMore(id, object.optLong("next"), posts, postTarget, selectedTab); });
    }
    /**
     * A before value of zero or less means there are no older posts. New posts are merged into the
     * shared array by id: with loaded ids 5 and 4 and a page of 4 and 3, only 3 is appended. The
     * list is then fully redrawn for the current tab, and the chain continues with the page's next
     * value.
     */
    private void profileMore(long id, long before, JSONArray posts, LinearLayout target, String[] tab) { if (before <= 0) return; Button more = button(target, "Показати ще", false, () -> {}); more.setOnClickListener(v -> { more.setEnabled(false); read("/account/nativeAppApi?op=profile&user=" + id + "&before=" + before, page -> { JSONArray next = array(page, "posts"); HashSet<Long> known = new HashSet<>(); for (int i = 0; i < posts.length(); i++) known.add(posts.optJSONObject(i).optLong("id")); for (int i = 0; i < next.length(); i++) { JSONObject post = next.getJSONObject(i); if (known.add(post.optLong("id"))) posts.put(post); } target.removeAllViews(); renderProfilePosts(target, posts, tab[0]); profileMore(id, page.optLong("next"), posts, target, tab); }); }); }
    /**
     * On the photo tab, posts without media are skipped. On the video tab, posts with neither
     * videos50 entries nor a video string are skipped. The posts tab shows everything. A failing
     * postCard leaves earlier cards in place and shows a toast.
     */
    private void renderProfilePosts(LinearLayout target, JSONArray posts, String kind) { try { for (int i = 0; i < posts.length(); i++) { JSONObject post = posts.getJSONObject(i); boolean photo = kind.equals("Фото") && array(post, "media").length() == 0; boolean video = kind.equals("Відео") && array(post, "videos50").length() == 0 && post.optString("video").isEmpty(); if (!photo && !video) postCard(target, post, true); } if (target.getChildCount() == 0) target.addView(text("Поки немає публікацій.", 15, Ui.MUTED)); } catch (Exception error) { toast("Не вдалося показати публікації."); } }

    /**
     * Each level's need array is read by position as days, followers, friends and active days; a
     * missing position shows 0.
     */
    private void rank(JSONObject rank) { LinearLayout layout = Ui.column(h); Ui.pad(layout, 20); JSONArray levels = array(rank, "levels"); for (int i = 0; i < levels.length(); i++) { JSONObject level = levels.optJSONObject(i); layout.addView(text("✦ " + level.optString("uk"), 18, Ui.TEXT)); JSONArray need = array(level, "need"); layout.addView(text(need.optInt(0) + " днів · " + need.optInt(1) + " підписників · " + need.optInt(2) + " друзів · " + need.optInt(3) + " активних днів", 12, Ui.MUTED)); Ui.gap(layout, 10); } ScrollView scroll = new ScrollView(h); scroll.addView(layout); h.dialog().setTitle("Рівні спільноти").setView(scroll).setPositiveButton("Готово", null).show(); }

    LinearLayout author(LinearLayout parent, String name, String photo, boolean verified, String date, Runnable open) {
        // Builds a 44dp avatar and a text column beside it, adds the row to the parent and returns
        // the row.
        LinearLayout row = Ui.row(h); FrameLayout avatar = Ui.avatar(h, name, 44); h.bindAvatar(avatar, photo); row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(h, 44), Ui.dp(h, 44))); LinearLayout stack = Ui.column(h); stack.setPadding(Ui.dp(h, 12), 0, 0, 0);
        // The name wraps to at most two lines and is ellipsized; it is sized to its content so the
        // badge can sit right after it.
        LinearLayout nameRow = Ui.row(h); TextView who = Ui.title(h, name, 16); who.setMaxLines(2); who.setEllipsize(TextUtils.TruncateAt.END); nameRow.addView(who, new LinearLayout.LayoutParams(-2, -2));
        // Keep room for the verified badge next to a long name
        nameRow.addOnLayoutChangeListener((layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { int available = Math.max(1, right - left - (verified ? Ui.dp(h, 24) : 0)); if (who.getMaxWidth() != available) who.setMaxWidth(available); });
        // The badge is 18dp wide plus a 6dp left margin, which matches the 24dp the layout
        // listener reserves for it.
        if (verified) { TextView badge = text("✓", 11, Color.WHITE); badge.setGravity(Gravity.CENTER); badge.setBackground(Ui.shape(h, Color.rgb(25, 148, 237), 10)); badge.setContentDescription("Підтверджений акаунт"); LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(Ui.dp(h, 18), Ui.dp(h, 18)); badgeParams.leftMargin = Ui.dp(h, 6); nameRow.addView(badge, badgeParams); }
        // The date line is added only when the text is non-empty; notifications pass a title here
        // instead of a bare date.
        stack.addView(nameRow, Ui.match()); if (!date.isEmpty()) { TextView meta = text(date, 11, Ui.MUTED); meta.setMaxLines(2); meta.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams metaParams = Ui.match(); metaParams.topMargin = Ui.dp(h, 4); stack.addView(meta, metaParams); }
        // The text column takes all width left after the avatar.
        row.addView(stack, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(row, Ui.match());
        // The row is clickable and announced as a profile only when an open action is given.
        if (open != null) { row.setOnClickListener(v -> open.run()); row.setContentDescription("Профіль " + name); }
        Ui.gap(parent, 12); return row;
    }

    void postCard(LinearLayout parent, JSONObject post, boolean collapsed) throws Exception {
        // A post marked unavailable still gets a card, with a notice and no actions.
        if (post.optBoolean("unavailable")) { card(parent).addView(text("Допис більше недоступний.", 14, Ui.MUTED)); return; }
        // The channel_post source type decides whether tapping the author opens the channel or the
        // author's profile.
        LinearLayout card = card(parent); boolean channel = post.optString("source_type").equals("channel_post");
        author(card, post.optString("name"), post.optString("photo"), post.optBoolean("verified"), date(post.optLong("created")), () -> { if (channel) h.channel(post.optLong("channel")); else profile(post.optLong("author")); });
        // The body is selectable and styled from the post's formatting ranges.
        TextView body = text("", 16, Ui.TEXT); body.setText(rich(post.optString("body"), array(post, "formatting"))); body.setTextIsSelectable(true); body.setLineSpacing(Ui.dp(h, 3), 1f); card.addView(body, Ui.match());
        // Only collapsed cards with a body over 500 UTF-16 chars are clamped to 7 lines. The
        // toggle reads the current max lines to decide whether to expand or collapse.
        if (collapsed && post.optString("body").length() > 500) { body.setMaxLines(7); Button readMore = button(card, "Читати далі", false, () -> {}); readMore.setOnClickListener(v -> { boolean expand = body.getMaxLines() == 7; body.setMaxLines(expand ? Integer.MAX_VALUE : 7); readMore.setText(expand ? "Згорнути" : "Читати далі"); }); }
        media.attach(card, post); actions(card, post);
        if (post.optBoolean("canEdit")) { button(card, "Редагувати", false, () -> studio.compose(post)); button(card, "Видалити допис", false, () -> deletePost(post)); }
    }
    /**
     * mutate needs a button, so a detached one is created only to satisfy it. After deletion the
     * latest feed is opened.
     */
    private void deletePost(JSONObject post) { h.dialog().setTitle("Видалити допис?").setMessage("Допис зникне з профілю та стрічки.").setNegativeButton("Залишити", null).setPositiveButton("Видалити", (dialog, which) -> { Button marker = Ui.button(h, "Видалити", false); mutate("/account/previewApi?op=postDelete", j("post", post.optLong("id")), marker, done -> feed("latest")); }).show(); }

    // Offsets in the formatting array are counted in code points
    static CharSequence rich(String source, JSONArray formatting) {
        // Converts code-point ranges to char offsets. For "😀ab" with start 1 and length 2, start
        // becomes 2 and end 4, because the emoji takes two chars.
        SpannableString result = new SpannableString(source);
        // A bad entry, such as a missing key or a range past the end, is skipped alone. Any type
        // other than "bold" is rendered italic.
        for (int i = 0; i < formatting.length(); i++) { try { JSONObject item = formatting.getJSONObject(i); int start = source.offsetByCodePoints(0, item.getInt("start")); int end = source.offsetByCodePoints(start, item.getInt("length")); result.setSpan(new StyleSpan(item.getString("type").equals("bold") ? Typeface.BOLD : Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); } catch (Exception ignored) { } }
        return result;
    }

    void actions(LinearLayout parent, JSONObject post) {
        // The like chip starts selected whenever myReaction is non-null, and the save chip shows a
        // filled star when saved.
        LinearLayout row = Ui.row(h); Ui.gap(parent, 12); parent.addView(row, Ui.match()); Button like = Ui.chip(h, "♡ " + post.optLong("reactionCount"), !post.isNull("myReaction")), comment = Ui.chip(h, "▢ " + post.optLong("commentCount"), false), share = Ui.chip(h, "↗", false), save = Ui.chip(h, post.optBoolean("saved") ? "★" : "☆", post.optBoolean("saved"));
        Button[] buttons = {like, comment, share, save}; for (Button value : buttons) Ui.segment(row, value);
        // When canReact is false (it defaults to true), the tap opens the post instead. Option 0
        // removes the reaction by sending JSON null; the others follow the key order of
        // reactionChoices. After success the chip shows the chosen reaction's label, falling back
        // to a heart, and is selected only for a non-empty code. The post object itself keeps its
        // old reaction fields.
        like.setContentDescription("Реакції"); like.setOnClickListener(v -> { if (!post.optBoolean("canReact", true)) { post(post.optString("source_type"), post.optLong("id")); return; } JSONObject choices = post.optJSONObject("reactionChoices"); if (choices == null) return; ArrayList<String> values = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>(); values.add(""); labels.add("Прибрати реакцію"); for (Iterator<String> keys = choices.keys(); keys.hasNext(); ) { String key = keys.next(); values.add(key); labels.add(choices.optString(key)); } h.dialog().setTitle("Ваша реакція").setItems(labels.toArray(new String[0]), (dialog, which) -> mutate("/account/updateApi", j("op", "react", "source", post.optString("source_type"), "post", post.optLong("id"), "reaction", which == 0 ? JSONObject.NULL : values.get(which)), like, done -> { JSONObject item = done.optJSONObject("item"); if (item != null) { String code = item.optString("myReaction", ""); JSONObject actual = item.optJSONObject("reactionChoices"); if (actual == null) actual = post.optJSONObject("reactionChoices"); like.setText((actual != null ? actual.optString(code, "♡") : "♡") + " " + item.optLong("reactionCount")); like.setSelected(!item.isNull("myReaction") && !code.isEmpty()); } })).show(); });
        // Share expands relative URLs first. After a successful save the local saved flag is
        // flipped, so the next tap sends the opposite value.
        comment.setContentDescription("Коментарі"); comment.setOnClickListener(v -> post(post.optString("source_type"), post.optLong("id"))); share.setContentDescription("Поділитися"); share.setOnClickListener(v -> share(absolute(post.optString("url")))); save.setContentDescription("Зберегти допис"); save.setOnClickListener(v -> mutate("/account/updateApi", j("op", "save", "source", post.optString("source_type"), "post", post.optLong("id"), "active", !post.optBoolean("saved")), save, done -> { post.put("saved", !post.optBoolean("saved")); save.setText(post.optBoolean("saved") ? "★" : "☆"); save.setSelected(post.optBoolean("saved")); }));
    }

    void post(String source, long id) {
        // The single-post view shows the card uncollapsed, then starts comments from before = 0,
        // meaning the newest page.
        begin("post:" + source + ":" + id, "Публікація", () -> post(source, id)); read("/account/nativeAppApi?op=post&source=" + q(source) + "&post=" + id, object -> { h.content.removeAllViews(); JSONObject post = object.getJSONObject("item"); postCard(h.content, post, false); comments(post, 0); });
    }
    private void comments(JSONObject post, long before) {
        // The comment section is a new card appended to the content, with its title as child 0.
        String source = post.optString("source_type"); long id = post.optLong("id"); LinearLayout section = card(h.content); section.addView(Ui.title(h, "Коментарі", 18));
        read("/account/updateApi?op=comments&source=" + q(source) + "&post=" + id + "&before=" + before, object -> {
            while (section.getChildCount() > 1) section.removeViewAt(1); JSONArray items = array(object, "comments"); if (items.length() == 0) section.addView(text("Будьте першим, хто залишить коментар.", 14, Ui.MUTED));
            // Loading earlier comments calls comments again, which appends another section card
            // below rather than replacing this one.
            if (object.optLong("before") > 0) button(section, "Попередні коментарі", false, () -> comments(post, object.optLong("before")));
            // Comment authors open their profiles. Only comments owned by the current account get
            // an edit button.
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); LinearLayout row = card(section); author(row, item.optString("name"), item.optString("photo"), item.optBoolean("verified"), date(item.optLong("created")), () -> profile(item.optLong("owner"))); row.addView(text(item.optString("body"), 15, Ui.TEXT)); if (item.optLong("owner") == h.api.accountId()) button(row, "Редагувати", false, () -> editComment(post, item)); }
            JSONObject policy = object.optJSONObject("policy");
            // A missing policy is treated as permission to comment.
            if (policy == null || policy.optBoolean("canComment")) {
                // Input is capped at 800 chars by the filter.
                EditText field = input(section, "Написати коментар…", true); field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(800) });
                // The nonce is renewed only when the text changes, so a resend of the same text reuses it
                button(section, "☺ Емодзі", false, () -> NativeEmoji.show(h, field)); Button send = button(section, "Надіслати", true, () -> {}); final String[] key = {nonce()}; final String[] lastBody = {null};
                // Blank input is ignored. Sending "hi", failing and resending "hi" reuses the same
                // nonce; changing it to "hi!" draws a new one. Success reloads the whole post
                // screen.
                send.setOnClickListener(v -> { String body = field.getText().toString(); if (body.trim().isEmpty()) return; if (!body.equals(lastBody[0])) { key[0] = nonce(); lastBody[0] = body; } mutate("/account/updateApi", j("op", "comment", "source", source, "post", id, "body", body, "nonce", key[0]), send, done -> post(source, id)); });
            } else {
                // The text depends on whether subscribing would allow commenting or comments are
                // off.
                section.addView(text(policy.optBoolean("canSubscribe") ? "Підпишіться на канал, щоб коментувати." : "Автор вимкнув коментарі до цього допису.", 14, Ui.MUTED));
                if (policy.optBoolean("canSubscribe")) { Button subscribe = button(section, "Підписатися", true, () -> {}); subscribe.setOnClickListener(v -> mutate("/account/updateApi", j("op", "subscribe", "source", source, "post", id), subscribe, done -> post(source, id))); }
            }
        });
    }
    private void editComment(JSONObject post, JSONObject comment) {
        // The Save button is given a null listener here and replaced once the dialog is shown.
        // That keeps the dialog open on failure; it closes only after a successful save.
        LinearLayout body = Ui.column(h); Ui.pad(body, 16); EditText field = input(body, "Коментар", true); field.setText(comment.optString("body")); AlertDialog dialog = h.dialog().setTitle("Редагувати коментар").setView(body).setNegativeButton("Скасувати", null).setPositiveButton("Зберегти", null).create();
        // The SHA-256 of the original text is sent as "expected" so the server can detect concurrent edits
        dialog.setOnShowListener(shownDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(comment.optString("body").getBytes(StandardCharsets.UTF_8)); StringBuilder expected = new StringBuilder(); for (byte item : digest) expected.append(String.format(Locale.ROOT, "%02x", item & 255)); mutate("/account/updateApi", j("op", "editComment", "source", post.optString("source_type"), "post", post.optLong("id"), "comment", comment.optLong("id"), "body", field.getText().toString(), "expected", expected.toString()), dialog.getButton(AlertDialog.BUTTON_POSITIVE), done -> { dialog.dismiss(); post(post.optString("source_type"), post.optLong("id")); }); } catch (Exception ignored) { } }));
        dialog.show();
    }

    /**
     * Starts paging at before = 0.
     */
    void saved() { begin("saved", "Збережене", this::saved); savedPage(h.content, 0); }
    /**
     * The empty hint appears only on the first page. Each "more" button removes itself and appends
     * a page keyed by the server's next value.
     */
    private void savedPage(LinearLayout parent, long before) { LinearLayout target = Ui.column(h); parent.addView(target, Ui.match()); read("/account/updateApi?op=saved&before=" + before, object -> { target.removeAllViews(); JSONArray posts = array(object, "items"); for (int i = 0; i < posts.length(); i++) postCard(target, posts.getJSONObject(i), true); if (posts.length() == 0 && before == 0) target.addView(text("Зберігайте цікаві дописи кнопкою ☆ у стрічці.", 15, Ui.MUTED)); if (object.optLong("next") > 0) { Button more = button(target, "Показати ще", false, () -> {}); more.setOnClickListener(v -> { target.removeView(more); savedPage(parent, object.optLong("next")); }); } }); }

    void notifications() { begin("notifications", "Сповіщення", this::notifications); notificationPage(h.content, ""); }
    /**
     * Paging uses a string cursor; the first request sends an empty one.
     */
    private void notificationPage(LinearLayout parent, String cursor) {
        LinearLayout target = Ui.column(h); parent.addView(target, Ui.match()); read("/account/updateApi?op=notifications&cursor=" + q(cursor), object -> {
            // Unknown kinds fall back to a generic title. A missing actor shows a fixed name with
            // no photo or badge. Opening an event follows its link and sends a fire-and-forget
            // "seen" request for its key. That request skips mutate, so the cache is not cleared
            // and the unread dot stays until the list is re-read.
            target.removeAllViews(); JSONArray events = array(object, "events"); for (int i = 0; i < events.length(); i++) { JSONObject event = events.getJSONObject(i); JSONObject actor = event.optJSONObject("actor"); LinearLayout row = card(target); String kind = event.optString("kind"); String title = kind.equals("comment") ? "Новий коментар" : kind.equals("reaction") ? "Нова реакція" : kind.equals("follow") ? "Новий підписник" : kind.equals("friend") ? "Нова дружба" : "Нова подія"; author(row, actor == null ? "Vesta" : actor.optString("name"), actor == null ? "" : actor.optString("photo"), actor != null && actor.optBoolean("verified"), title + " · " + date(event.optLong("created")), () -> openLink(event.optString("url"))); Button open = button(row, event.optBoolean("read") ? "Відкрити" : "● Відкрити", false, () -> {}); open.setOnClickListener(v -> { openLink(event.optString("url")); h.runRequest(() -> h.api.post("/account/updateApi", j("op", "seen", "keys", new JSONArray().put(event.optString("key")))), done -> {}, ignored -> {}); }); }
            if (events.length() == 0 && cursor.isEmpty()) target.addView(text("Нових сповіщень поки немає.", 15, Ui.MUTED));
            // A null or empty next value ends paging.
            if (!object.isNull("next") && !object.optString("next").isEmpty()) { Button more = button(target, "Попередні сповіщення", false, () -> {}); more.setOnClickListener(v -> { target.removeView(more); notificationPage(parent, object.optString("next")); }); } }); }

    // ── Links and sharing ────────────────────────────────────────────────────────
    static String absolute(String value) { return value.startsWith("/") ? "https://app.example" + value : value; }
    /**
     * Empty URLs are ignored; otherwise the system share chooser receives the link as plain text.
     */
    void share(String url) { if (url.isEmpty()) return; h.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "Поділитися")); }
    /**
     * Only https links to the app's own host are handled, and others return silently. The checks
     * run in order: a channel_post query opens that post, a channel query resolves the channel, a
     * path like "/x/post/12" (split to "", "x", "post", "12") opens user post 12, and a user query
     * opens that profile. Anything else is handed to the system viewer. A non-numeric id ends in
     * the toast.
     */
    void openLink(String link) { try { Uri uri = Uri.parse(absolute(link)); if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost())) return; String channelPost = uri.getQueryParameter("channel_post"); if (channelPost != null) { post("channel_post", Long.parseLong(channelPost)); return; } String publicChannel = uri.getQueryParameter("channel"); if (publicChannel != null) { communities.resolve(publicChannel); return; } String[] parts = uri.getPath().split("/"); if (parts.length >= 4 && parts[2].equals("post")) { post("user_post", Long.parseLong(parts[3])); return; } String profile = uri.getQueryParameter("user"); if (profile != null) { profile(Long.parseLong(profile)); return; } h.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception error) { toast("Не вдалося відкрити посилання."); } }
}
