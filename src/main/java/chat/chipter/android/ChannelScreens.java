/*
 * Builds the channel screens of the app and runs their server calls. These are the paged channel
 * list, a channel page with its posts, the post composer, the create and settings form, the member
 * and invite admin, and file picking with upload. Each server call goes through host.request or
 * host.runRequest to a /channelApi op, and its callback builds or refreshes the views. A repeating
 * ReceiptTick scans the post cards in visiblePosts and sends view and read receipts for the
 * channel chosen by open or watchNative. pickFile stores an upload target, onActivityResult picks
 * up the chosen document, and onStart uploads it once.
 */
package chat.chipter.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelScreens {
    /**
     * Every view, dialog, screen change and API call in this class goes through this activity.
     */
    private final MainActivity host;
    /**
     * The channel object from the latest history page. compose uses it for its subtitle and
     * reopenAfterMutate uses it to choose what to reload. It stays null until a channel page has
     * loaded.
     */
    private JSONObject current;
    /**
     * Bound to the main looper, so scanVisible runs on the UI thread where it can read view
     * geometry.
     */
    private final Handler visibilityHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each registered post card to its post id. Keys are held strongly in insertion order, so
     * the scan visits cards in the order they were added. open, watchNative and clearPrivateMemory
     * empty it.
     */
    private final java.util.Map<View, Long> visiblePosts = new java.util.LinkedHashMap<>();
    /**
     * Ids of posts whose view receipt the server acknowledged, so each post is reported as viewed
     * at most once per watch session.
     */
    private final Set<Long> viewedPosts = new HashSet<>();
    /**
     * The elapsedRealtime moment each card first met the visibility threshold. It has weak keys,
     * and an entry is dropped as soon as its card falls below the threshold, which restarts the
     * one-second dwell.
     */
    private final java.util.Map<View, Long> visibleSince = new WeakHashMap<>();
    private final Runnable receiptTick = new ReceiptTick();
    /**
     * The scope captured when watching starts. scanVisible and sendReceipts do nothing once it is
     * null or its valid(host) check fails.
     */
    private PickerBinding watchBinding;
    private long watchChannel;
    /**
     * The highest post id acknowledged as read. A read receipt is only sent for a larger id.
     */
    private long lastRead;
    /**
     * Read receipts go out only when the watched channel reports the viewer as subscribed. View
     * receipts go out either way.
     */
    private boolean watchMember;
    /**
     * Allows only one receipt request at a time. It is cleared by the request callbacks,
     * stopWatching and onStart.
     */
    private boolean receiptBusy;
    /**
     * Set while an upload request is running. It makes pickFile refuse a second pick.
     */
    private boolean uploading;
    /**
     * The document URI returned by the picker, held until onStart consumes it.
     */
    private Uri selected;
    /**
     * Channel id, purpose and completion callback are saved at pick time, because the picker
     * result arrives later through onActivityResult.
     */
    private long uploadChannel;
    private String uploadPurpose;
    private LongConsumer uploadComplete;
    /**
     * The scope captured at pick time. onStart discards the pending pick when it is no longer
     * valid.
     */
    private PickerBinding pickerBinding;

    ChannelScreens(MainActivity host) {
        this.host = host;
    }

/**
 * The receipt timer is stopped first, so no tick runs against the caches being cleared. Channel
 * data, pending picker state and the card maps are then dropped.
 */
void clearPrivateMemory() {
        stopWatching();
        current = null;
        uploading = false;
        uploadComplete = null;
        pickerBinding = null;
        selected = null;
        watchBinding = null;
        visiblePosts.clear();
        viewedPosts.clear();
        visibleSince.clear();
    }
/**
 * Builds the channel list for one tab and search query. The remembered key holds both arguments,
 * so the stored lambda rebuilds exactly this tab and query.
 */
void list(boolean discover, String query) {
        host.rememberScreen("channels:" + discover + ":" + query,
                () -> list(discover, query));
        host.begin("Канали", "");
        LinearLayout tabs = Ui.row(host);
        // The two chips share the row width equally through weight 1. Only the left chip carries
        // an 8dp gap.
        Button mine = Ui.chip(host, "Мої", !discover);
        Button find = Ui.chip(host, "Цікаве", discover);
        LinearLayout.LayoutParams tabParams =
                new LinearLayout.LayoutParams(0, Ui.dp(host, 44), 1);
        tabParams.rightMargin = Ui.dp(host, 8);
        tabs.addView(mine, tabParams);
        tabs.addView(find, new LinearLayout.LayoutParams(0, Ui.dp(host, 44), 1));
        tabs.addView(Ui.iconButton(host, "add", "Створити канал",
                this::create));
        host.content.addView(tabs);
        // Switching tabs always starts a new list with an empty query.
        mine.setOnClickListener(v -> list(false, ""));
        find.setOnClickListener(v -> list(true, ""));
        Ui.gap(host.content, 12);
        EditText input = Ui.input(host, "Пошук каналів");
        input.setText(query);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only search, reloads the list with the trimmed text. It returns
        // true so the event is consumed.
        input.setOnEditorActionListener((v, id, event) -> {
            list(discover, input.getText().toString().trim());
            return true;
        });
        host.content.addView(input, Ui.match());
        Ui.gap(host.content, 10);
        button(host.content, "Приєднатися за запрошенням", false,
                () -> join());
        Ui.gap(host.content, 10);
        LinearLayout rows = Ui.column(host);
        host.content.addView(rows, Ui.match());
        // before = 0 asks for the first page. Later pages pass the cursor returned as "next".
        loadList(rows, discover, query, 0);
    }

/**
 * Each page is rendered into the same rows container, so older pages stay and new ones append
 * below them. The third callback rebuilds the whole list screen.
 */
private void loadList(LinearLayout rows, boolean discover,
            String query, long before) {
        host.request(() -> fetchChannels(discover, query, before), page -> {
            renderChannels(before, discover, rows, query, page);
        }, () -> list(discover, query));
    }

private JSONObject fetchChannels(boolean discover, String query,
            long before) throws Exception {
        // discover is sent as 1 or 0 and the query is URL-encoded, so spaces or ampersands in a
        // search cannot break the query string.
        return host.api.get("/channelApi?op=list&discover=" + (discover ? 1 : 0)
                + "&query=" + ApiClient.encode(query) + "&before=" + before);
    }

/**
 * Placeholder action handed to button() for the "more" button. renderChannels replaces that
 * listener right away.
 */
private void nothingAfterList() {
        // No-op downstream result.
    }

/**
 * Appends one page of channel rows. The empty-state block appears only when the first page (before
 * == 0) is empty, so an empty later page adds nothing.
 */
private void renderChannels(long before, boolean discover, LinearLayout rows, String query,
            JSONObject page) throws Exception {
        JSONArray items = page.getJSONArray("channels");
        if (before == 0 && items.length() == 0) {
            LinearLayout empty = Ui.column(host);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(Ui.dp(host, 24), Ui.dp(host, 40),
                    Ui.dp(host, 24), Ui.dp(host, 36));
            empty.addView(Ui.icon(host, "channels", Ui.MUTED, 48));
            Ui.gap(empty, 20);
            TextView text = Ui.text(host, discover
                    ? "Каналів не знайдено. Спробуй інший запит."
                    : "Підпишись на канали, щоб бачити їх тут.",
                    14, Ui.MUTED);
            text.setGravity(Gravity.CENTER);
            text.setLineSpacing(Ui.dp(host, 4), 1);
            empty.addView(text, Ui.match());
            rows.addView(empty, Ui.match());
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            LinearLayout row = Ui.row(host);
            row.setPadding(0, Ui.dp(host, 16), 0, Ui.dp(host, 16));
            FrameLayout avatar = Ui.avatar(host, item.optString("name"), 58);
            host.bindAvatar(avatar, item.optString("photo"));
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(host, 58), Ui.dp(host, 58)));
            LinearLayout text = Ui.column(host);
            text.setPadding(Ui.dp(host, 13), 0, Ui.dp(host, 8), 0);
            TextView title = Ui.title(host, item.optString("name"), 16);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            Ui.gap(text, 6);
            // When a channel has no preview text, its @slug is shown instead.
            TextView preview = Ui.text(host, item.optString("text").isEmpty()
                    ? "@" + item.optString("slug") : item.optString("text"), 13, Ui.MUTED);
            preview.setMaxLines(2);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(preview);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout right = Ui.column(host);
            right.setGravity(Gravity.END);
            // lastAt is in seconds and is multiplied by 1000 for the formatter. A missing or zero
            // value hides the time.
            if (item.optLong("lastAt") > 0) {
                TextView time = Ui.text(host, NativeDates.format("HH:mm",
                        item.optLong("lastAt") * 1000), 11, Ui.MUTED);
                time.setSingleLine(true);
                right.addView(time, new LinearLayout.LayoutParams(-2, -2));
            }
            // The badge caps its text at "99+": 150 unread shows "99+" and 42 shows "42". The
            // content description always carries the exact count.
            if (item.optInt("unread") > 0) {
                Ui.gap(right, 9);
                int count = item.optInt("unread");
                TextView unread = Ui.title(host,
                        count > 99 ? "99+" : Integer.toString(count), 12);
                unread.setSingleLine(true);
                unread.setContentDescription("Непрочитаних дописів: " + count);
                unread.setTextColor(Ui.ON_ACCENT);
                unread.setGravity(Gravity.CENTER);
                unread.setMinWidth(Ui.dp(host, 26));
                unread.setMinHeight(Ui.dp(host, 26));
                unread.setBackground(Ui.shape(host, Ui.MINT, 20));
                unread.setPadding(Ui.dp(host, 6), Ui.dp(host, 4),
                        Ui.dp(host, 6), Ui.dp(host, 4));
                right.addView(unread, new LinearLayout.LayoutParams(-2, -2));
            }
            row.addView(right, new LinearLayout.LayoutParams(-2, -2));
            rows.addView(row, Ui.match());
            // Opens the channel by its id. optLong gives 0 when the id is missing.
            row.setOnClickListener(v -> open(item.optLong("id")));
            View divider = new View(host);
            divider.setBackgroundColor(Ui.LINE);
            LinearLayout.LayoutParams dividerParams =
                    new LinearLayout.LayoutParams(-1, Ui.dp(host, 1));
            // A 71dp inset equals the 58dp avatar plus the 13dp text padding, so the divider
            // starts under the text column.
            dividerParams.leftMargin = Ui.dp(host, 71);
            rows.addView(divider, dividerParams);
        }
        // A positive "next" is the cursor for older items. The button removes itself before
        // loading, so only one such button exists at the end of the list.
        long next = page.optLong("next", 0);
        if (next > 0) {
            Button more = button(rows, "Показати ще", false,
                    () -> nothingAfterList());
            more.setOnClickListener(v -> {
                rows.removeView(more);
                loadList(rows, discover, query, next);
            });
        }
    }

/**
 * Package-level entry points that let other screens open this class's channel and post menus.
 */
void nativeMenu(JSONObject channel) {
        menu(channel);
    }

void nativePostMenu(JSONObject channel, JSONObject post) {
        postMenu(channel, post);
    }

/**
 * When host.appScreens exists, the communities screen takes over and no watch state here is
 * touched. Otherwise the receipt state is reset and the first history page is loaded with a fresh
 * shown-id set.
 */
void open(long id) {
        if (host.appScreens != null) {
            host.appScreens.communities.open(id);
            return;
        }
        host.rememberScreen("channel:" + id, () -> open(id));
        host.begin("Канал", "");
        watchBinding = new PickerBinding(host);
        watchChannel = id;
        visiblePosts.clear();
        viewedPosts.clear();
        visibleSince.clear();
        lastRead = 0;
        LinearLayout posts = Ui.column(host);
        host.content.addView(posts, Ui.match());
        // initial = true makes the first page also build the channel header, the composer button
        // and the pinned row.
        loadHistory(id, 0, posts, new HashSet<>(), true);
    }

void createNative() {
        create();
    }

/**
 * A new post has postId 0, version 0 and an empty starting body.
 */
void composeNative(long id) {
        compose(id, 0, 0, "");
    }

/**
 * Starts receipt tracking for a channel page built elsewhere, which registers its cards through
 * visibleNative. Pending ticks are removed before posting, so only one tick chain runs. The first
 * scan comes after one second.
 */
void watchNative(JSONObject channel) {
        watchBinding = new PickerBinding(host);
        watchChannel = channel.optLong("id");
        watchMember = channel.optBoolean("subscribed");
        visiblePosts.clear();
        viewedPosts.clear();
        visibleSince.clear();
        lastRead = 0;
        visibilityHandler.removeCallbacks(receiptTick);
        visibilityHandler.postDelayed(receiptTick, 1000);
    }

/**
 * Registers a card so the receipt scan can measure it. A card registered again keeps its map
 * position and gets the new id.
 */
void visibleNative(View card, long post) {
        visiblePosts.put(card, post);
    }

/**
 * Cancels the next tick and forgets dwell times, so watching again needs a fresh second of
 * visibility. The card map and watch scope are kept.
 */
void stopWatching() {
        visibilityHandler.removeCallbacks(receiptTick);
        receiptBusy = false;
        visibleSince.clear();
    }

/**
 * The first page builds the header. Later "earlier posts" pages share the same posts container and
 * shown set. The third callback reopens the channel.
 */
private void loadHistory(long id,
            long before, LinearLayout posts, Set<Long> shown, boolean initial) {
        host.request(() -> fetchHistory(id, before), page -> {
            renderChannel(initial, id, posts, shown, page);
        }, () -> open(id));
    }

private JSONObject fetchHistory(long id, long before) throws Exception {
        return host.api.get("/channelApi?op=history&channel=" + id + "&before=" + before);
    }

/**
 * Each page updates current and watchMember and restarts the receipt tick with a two-second delay.
 * This includes later pages, so loading more postpones the next scan.
 */
private void renderChannel(boolean header, long id,
            LinearLayout posts, Set<Long> shown, JSONObject page) throws Exception {
        JSONObject channel = page.getJSONObject("channel");
        current = channel;
        watchMember = channel.optBoolean("subscribed");
        visibilityHandler.removeCallbacks(receiptTick);
        visibilityHandler.postDelayed(receiptTick, 2000);
        host.setPageHeading(channel.optString("name"), "@" + channel.optString("slug"));
        if (header) {
            LinearLayout info = Ui.column(host);
            info.setPadding(0, Ui.dp(host, 4), 0, Ui.dp(host, 8));
            LinearLayout top = Ui.row(host);
            FrameLayout avatar = Ui.avatar(host, channel.optString("name"), 48);
            host.bindAvatar(avatar, channel.optString("photo"));
            top.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48)));
            LinearLayout title = Ui.column(host);
            title.setPadding(Ui.dp(host, 13), 0, 0, 0);
            TextView name = Ui.title(host, channel.optString("name"), 17);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            title.addView(name);
            Ui.gap(title, 7);
            title.addView(Ui.text(host, channel.optInt("subscribers") + " підписників",
                    12, Ui.MUTED));
            top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            top.addView(Ui.iconButton(host, "more", "Дії з каналом",
                    () -> menu(channel)));
            info.addView(top, Ui.match());
            Ui.gap(info, 6);
            TextView type = Ui.text(host, channel.optString("visibility").equals("private")
                    ? "Приватний канал" : "Публічний канал", 11, Ui.MINT);
            type.setBackground(Ui.shape(host, Ui.SOFT, 20));
            type.setPadding(Ui.dp(host, 8), Ui.dp(host, 3),
                    Ui.dp(host, 8), Ui.dp(host, 3));
            info.addView(type);
            String description = channel.optString("description");
            if (!description.isEmpty()) {
                Ui.gap(info, 6);
                TextView about = Ui.text(host, description, 13, Ui.MUTED);
                about.setLineSpacing(Ui.dp(host, 2), 1);
                info.addView(about, Ui.match());
            }
            // The subscribe or unsubscribe button is hidden when the viewer is the owner.
            if (channel.optLong("owner") != host.api.accountId()) {
                Ui.gap(info, 8);
                button(info, channel.optBoolean("subscribed") ? "Відписатися" : "Підписатися",
                        !channel.optBoolean("subscribed"),
                        () -> toggleSubscription(channel, id));
            }
            // The notification switch appears only for subscribers. Its listener is attached after
            // setChecked, so setting the stored value does not send a mutation.
            if (channel.optBoolean("subscribed")) {
                Ui.gap(info, 8);
                Switch notify = new Switch(host);
                notify.setText("Сповіщення каналу");
                notify.setTextColor(Ui.TEXT);
                notify.setTextSize(13);
                notify.setMinimumHeight(Ui.dp(host, 48));
                notify.setPadding(0, Ui.dp(host, 2), 0, Ui.dp(host, 2));
                styleSwitch(notify);
                notify.setChecked(channel.optBoolean("notify"));
                info.addView(notify, Ui.match());
                notify.setOnCheckedChangeListener(
                        (button, checked) -> setNotify(id, button, checked));
            }
            // open added the posts container first, so the content goes from [posts] to [info,
            // posts]. The composer at index 1 gives [info, composer, posts], and the pinned row,
            // inserted at the index of posts, gives [info, composer, pinned, posts].
            host.content.addView(info, 0);
            // Bit 1 of the channel permissions allows publishing.
            if ((channel.optInt("permissions") & 1) != 0) {
                Button composer = Ui.button(host, "Написати допис", true);
                LinearLayout.LayoutParams params = Ui.match();
                params.topMargin = Ui.dp(host, 12);
                params.bottomMargin = Ui.dp(host, 4);
                host.content.addView(composer, 1, params);
                composer.setOnClickListener(v -> compose(id, 0, 0, ""));
            }
            // The pinned row shows only the first line of the pinned body and has no click action.
            JSONObject pinned = page.optJSONObject("pinned");
            if (pinned != null) {
                LinearLayout row = Ui.row(host);
                Ui.pad(row, 9);
                row.setBackground(Ui.surface(host, 16));
                View pin = Ui.icon(host, "pin", Ui.MINT, 19);
                LinearLayout.LayoutParams pinParams =
                        new LinearLayout.LayoutParams(Ui.dp(host, 19), Ui.dp(host, 19));
                pinParams.rightMargin = Ui.dp(host, 12);
                row.addView(pin, pinParams);
                LinearLayout copy = Ui.column(host);
                TextView label = Ui.title(host, "Закріплено", 11);
                label.setTextColor(Ui.MINT);
                copy.addView(label);
                Ui.gap(copy, 3);
                TextView text = Ui.text(host, pinned.optString("body"), 13, Ui.TEXT);
                text.setMaxLines(1);
                text.setEllipsize(TextUtils.TruncateAt.END);
                copy.addView(text, Ui.match());
                row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams params = Ui.match();
                params.topMargin = Ui.dp(host, 6);
                params.bottomMargin = Ui.dp(host, 2);
                host.content.addView(row, host.content.indexOfChild(posts), params);
            }
        }
        JSONArray array = page.getJSONArray("posts");
        // The "no posts" text is added only on the first page.
        if (header && array.length() == 0) {
            Ui.gap(posts, 32);
            TextView empty = Ui.text(host, "У каналі ще немає дописів.", 14, Ui.MUTED);
            empty.setGravity(Gravity.CENTER);
            posts.addView(empty, Ui.match());
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject post = array.getJSONObject(i);
            // Set.add returns false for an id already rendered, so a post repeated across
            // overlapping pages appears only once.
            if (shown.add(post.getLong("id"))) {
                post(posts, channel, post);
            }
        }
        long next = page.optLong("next", 0);
        if (next > 0) {
            // Placeholder action. The listener set next replaces it, removes the button and loads
            // the older page with the "next" cursor.
            Button more = button(posts, "Попередні дописи", false, () -> nothingAfterHistoryMore());
            more.setOnClickListener(v -> {
                posts.removeView(more);
                loadHistory(id, next, posts, shown, false);
            });
        }
    }

private void nothingAfterHistoryMore() {
        // No-op downstream result.
    }

/**
 * Builds one post card and registers it in visiblePosts, so it takes part in receipt scanning
 * right away.
 */
private void post(LinearLayout posts, JSONObject channel,
            JSONObject post) {
        LinearLayout card = Ui.column(host);
        Ui.pad(card, 14);
        card.setBackground(Ui.surface(host, 18));
        LinearLayout.LayoutParams params = Ui.match();
        params.topMargin = Ui.dp(host, 12);
        posts.addView(card, params);
        visiblePosts.put(card, post.optLong("id"));
        LinearLayout top = Ui.row(host);
        FrameLayout avatar = Ui.avatar(host, channel.optString("name"), 42);
        host.bindAvatar(avatar, channel.optString("photo"));
        top.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(host, 42), Ui.dp(host, 42)));
        LinearLayout meta = Ui.column(host);
        meta.setPadding(Ui.dp(host, 10), 0, Ui.dp(host, 6), 0);
        TextView channelName = Ui.title(host, channel.optString("name"), 14);
        channelName.setMaxLines(1);
        channelName.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(channelName);
        Ui.gap(meta, 5);
        // created is in seconds. A "changed" suffix is appended when the post is marked edited.
        meta.addView(Ui.text(host, date(post.optLong("created")) + (post.optBoolean("edited")
                ? " · змінено" : ""), 11, Ui.MUTED));
        top.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(Ui.iconButton(host, "more", "Дії з дописом",
                () -> postMenu(channel, post)));
        card.addView(top, Ui.match());
        Ui.gap(card, 12);
        TextView body = Ui.text(host, post.optString("body"), 15, Ui.TEXT);
        body.setLineSpacing(Ui.dp(host, 4), 1);
        // The body is cut at nine lines. The "read more" link is added whenever the body is
        // non-empty, even if it fits. Tapping it lifts the limit and hides itself.
        body.setMaxLines(9);
        body.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(body, Ui.match());
        if (!post.optString("body").isEmpty()) {
            TextView expand = Ui.text(host, "Читати далі", 12, Ui.MINT);
            expand.setPadding(0, Ui.dp(host, 8), 0, Ui.dp(host, 8));
            card.addView(expand);
            expand.setOnClickListener(v -> {
                body.setMaxLines(Integer.MAX_VALUE);
                expand.setVisibility(View.GONE);
            });
        }
        JSONObject file = post.optJSONObject("file");
        if (file != null) {
            Ui.gap(card, 12);
            // An image attachment starts hidden in a 228dp frame, and host.loadImage receives the
            // view. Tapping opens the full image, and a flat button below saves it.
            if (file.optString("mime").startsWith("image/")) {
                ImageView image = new ImageView(host);
                image.setContentDescription(file.optString("name", "Фото каналу"));
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(Ui.shape(host, Ui.RAISED, 14));
                image.setClipToOutline(true);
                image.setVisibility(View.GONE);
                card.addView(image, new LinearLayout.LayoutParams(-1, Ui.dp(host, 228)));
                host.loadImage(file.optString("url"), image);
                image.setOnClickListener(v -> showPhoto(file, v));
                Button saveImage = button(card, "Зберегти фото", false, () -> savePhoto(file));
                saveImage.setTextSize(12);
                saveImage.setTextColor(Ui.MUTED);
                saveImage.setBackgroundColor(Color.TRANSPARENT);
            } else {
                button(card, (file.optString("mime").equals("application/pdf")
                                ? "Зберегти файл · " : "") + file.optString("name", "Вкладення"),
                        false, () -> viewFile(file));
            }
        }
        Ui.gap(card, 8);
        LinearLayout reactions = Ui.row(host);
        JSONObject counts = post.optJSONObject("reactions");
        // Three fixed reaction keys. A count appears only when it is above zero, and a chip is
        // selected when its key matches myReaction. For non-subscribers the chips are disabled and
        // drawn at 55% opacity.
        for (String key : new String[]{"like", "heart", "fire"}) {
            int count = counts == null ? 0 : counts.optInt(key);
            Button button = Ui.chip(host, (key.equals("like") ? "♡" : key.equals("heart") ? "♥" : "🔥")
                            + (count > 0 ? " " + count : ""),
                    key.equals(post.optString("myReaction")));
            button.setTextSize(13);
            reactions.addView(button, new LinearLayout.LayoutParams(0,
                    Ui.dp(host, 44), 1));
            button.setEnabled(channel.optBoolean("subscribed"));
            button.setAlpha(channel.optBoolean("subscribed") ? 1 : .55f);
            button.setOnClickListener(
                    v -> reactToPost(channel, post, key, v));
        }
        // Shares a link to this post inside the channel.
        reactions.addView(Ui.iconButton(host, "share", "Поділитися",
                () -> share(channel, post.optLong("id"))));
        card.addView(reactions, Ui.match());
        // The view count comes from the loaded page. It is not updated when a view receipt is
        // sent.
        TextView views = Ui.text(host, post.optInt("views") + " переглядів", 10, Ui.MUTED);
        views.setGravity(Gravity.END);
        card.addView(views, Ui.match());
    }

/**
 * Tapping the reaction already chosen sends JSON null, which clears it. Any other key replaces it.
 * The channel is then reopened so counts and selection come from the server.
 */
private void reactToPost(JSONObject channel, JSONObject post,
            String key, View button) {
        mutate("react", object("channel", channel.optLong("id"),
                        "post", post.optLong("id"),
                        "reaction", key.equals(post.optString("myReaction"))
                                ? JSONObject.NULL : key),
                () -> open(channel.optLong("id")));
    }

/**
 * Permission bits choose the entries: 2 edit, 32 pin and 4 delete. Share is always offered. add
 * keeps labels and actions index-aligned for the dialog's which argument.
 */
private void postMenu(JSONObject channel, JSONObject post) {
        List<String> items = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        add(items, actions, "Поділитися", () -> share(channel, post.optLong("id")));
        int permissions = channel.optInt("permissions");
        if ((permissions & 2) != 0) {
            add(items, actions, "Редагувати", () -> compose(channel.optLong("id"),
                    post.optLong("id"), post.optInt("version"), post.optString("body")));
        }
        if ((permissions & 32) != 0) {
            // Pinning is a toggle. When this post is the channel's pinned post, post 0 is sent to
            // unpin it.
            add(items, actions, channel.optLong("pinned") == post.optLong("id")
                            ? "Відкріпити" : "Закріпити",
                    () -> mutate("pin", object("channel", channel.optLong("id"),
                                    "post", channel.optLong("pinned") == post.optLong("id")
                                            ? 0L : post.optLong("id")),
                            () -> open(channel.optLong("id"))));
        }
        if ((permissions & 4) != 0) {
            // Delete asks for confirmation first and sends the post version the card was built
            // from.
            add(items, actions, "Видалити", () ->
                    confirm("Видалити допис?", () -> mutate("delete",
                            object("channel", channel.optLong("id"), "post", post.optLong("id"),
                                    "version", post.optInt("version")),
                            () -> open(channel.optLong("id")))));
        }
        host.dialog().setItems(items.toArray(new String[0]),
                (dialog, which) -> actions.get(which).run()).show();
    }

/**
 * Builds a plain-text link carrying the URL-encoded slug. A post parameter is added only for a
 * positive post id, and the link is offered through the system chooser.
 */
private void share(JSONObject channel, long post) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://talkbox.example/?channel="
                + ApiClient.encode(channel.optString("slug"))
                + (post > 0 ? "&post=" + post : ""));
        host.startActivity(Intent.createChooser(intent, "Поділитися каналом"));
    }

/**
 * Opens the composer for a new post (postId 0) or an edit. The scope captured here is checked
 * before every submission, including retries, and nothing is sent once it fails.
 */
private void compose(long channelId, long postId, int version,
            String initialBody) {
        host.begin(postId > 0 ? "Редагувати допис" : "Новий допис",
                current == null ? "" : current.optString("name"));
        PickerBinding pickerScope = new PickerBinding(host);
        EditText input = Ui.input(host, "Поділися думкою…");
        input.setSingleLine(false);
        input.setMinLines(6);
        // The 20,000 code point limit matches the check in sendPost, so a pasted overlong text is
        // rejected at both points.
        input.setFilters(new InputFilter[]{new NativePostStudio.CodePointLimit(20000)});
        input.setText(initialBody);
        host.content.addView(input, Ui.match());
        LinearLayout tools = Ui.row(host);
        host.content.addView(tools, Ui.match());
        // Bold and italic chips add a StyleSpan over the selection. The emoji chip opens the
        // picker, and preview renders the current text with its formats in a dialog.
        for (String tool : new String[]{"Ж", "К", "☺", "Перегляд"}) {
            Button toolButton = Ui.chip(host, tool, false);
            tools.addView(toolButton, new LinearLayout.LayoutParams(0, -2, 1));
            toolButton.setOnClickListener(v -> {
                if (tool.equals("☺")) {
                    NativeEmoji.show(host, input);
                    return;
                }
                if (tool.equals("Перегляд")) {
                    TextView preview = Ui.text(host, "", 17, Ui.TEXT);
                    Ui.pad(preview, 20);
                    preview.setText(NativeAppScreens.rich(input.getText().toString(),
                            NativePostStudio.formats(input.getText())));
                    ScrollView scroll = new ScrollView(host);
                    scroll.addView(preview);
                    host.dialog().setTitle("Очима читача").setView(scroll)
                            .setPositiveButton("Готово", null).show();
                    return;
                }
                // The selection gives -1 with none, so it is clamped to 0, and a backward selection
                // is read from its smaller end. An empty range only shows a hint.
                int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
                int end = Math.max(start, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
                if (end > start) {
                    input.getText().setSpan(new StyleSpan(tool.equals("Ж")
                            ? Typeface.BOLD : Typeface.ITALIC), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    Toast.makeText(host, "Виділіть текст", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // When editing, the stored post is fetched again with its formatting and replaces the
        // plain initialBody. Errors are ignored, and the plain body stays in the field.
        if (postId > 0) host.runRequest(() -> host.api.get(
                "/account/nativeAppApi?op=post&source=channel_post&post=" + postId),
                result -> {
                    JSONObject post = result.getJSONObject("item");
                    input.setText(NativeAppScreens.rich(post.optString("body"),
                            NativeAppScreens.array(post, "formatting")));
                }, e -> {});
        Ui.gap(host.content, 12);
        // A one-element holder the picker callback can write into. 0 means no attached file.
        long[] file = {0};
        TextView fileStatus = Ui.text(host, "", 12, Ui.MUTED);
        host.content.addView(fileStatus);
        // Attaching a file is offered only for new posts. When editing, fileButton is null and
        // sendPost skips it.
        Button fileButton = postId == 0 ? button(
                host.content,
                "Додати фото або файл",
                false,
                () -> pickPostFile(channelId, file, fileStatus)
        ) : null;
        Ui.gap(host.content, 16);
        // Placeholder action. The next line installs the real send listener.
        Button save = button(host.content,
                postId > 0 ? "Зберегти" : "Опублікувати", true,
                () -> nothingAfterCompose());
        save.setOnClickListener(v -> sendPost(input, channelId, file,
                postId, version, fileButton, pickerScope, save, v));
    }

/**
 * Uploads with purpose "post" and stores the returned file id for sendPost.
 */
private void pickPostFile(long channel, long[] file, TextView status) {
        pickFile(channel, "post", id -> {
            file[0] = id;
            status.setText("Файл готовий до публікації");
        });
    }

private void nothingAfterCompose() {
        // No-op downstream result.
    }

/**
 * Refuses text over 20,000 code points, and a new post with neither body nor file. An edit may
 * clear its body. A new post gets a 32-character nonce from a UUID with its dashes removed, made
 * once, so every retry sends the same request.
 */
private void sendPost(EditText input, long channelId, long[] file,
            long postId, int version, Button fileButton, PickerBinding pickerScope, Button save, View button) {
        String body = input.getText().toString();
        if (body.codePointCount(0, body.length()) > 20000
                || (postId == 0 && body.isEmpty() && file[0] == 0)) return;
        JSONObject payload = postId > 0
                ? object("channel", channelId, "post", postId,
                "version", version, "body", body)
                : object("channel", channelId, "body", body, "file", file[0],
                "nonce", UUID.randomUUID().toString().replace("-", ""));
        // If the formatting cannot be stored, it returns before anything is disabled, and the user
        // can keep editing.
        try {
            payload.put("formatting", NativePostStudio.formats(input.getText()));
        } catch (Exception invalidFormatting) {
            return;
        }
        // Once the payload is fixed, the text field and file button are locked so the screen
        // matches what is sent and retried.
        input.setEnabled(false);
        if (fileButton != null) fileButton.setEnabled(false);
        // A one-element array lets the lambda refer to itself, so the retry button and dialog can
        // run the same submission again.
        final Runnable[] submit = new Runnable[1];
        submit[0] = () -> {
            if (!pickerScope.valid(host)) return;
            save.setEnabled(false);
            host.runRequest(() -> submitPost(postId, payload), ack -> {
                reopen(channelId);
            }, e -> {
                // Only new posts get an in-place retry, because their nonce repeats. For an edit
                // the dialog offers a reload instead, since its version may be stale.
                if (postId == 0) {
                    save.setText("Повторити той самий запит");
                    save.setOnClickListener(again -> submit[0].run());
                    save.setEnabled(true);
                }
                host.dialog().setTitle("Надсилання не підтверджено")
                        .setMessage(postId > 0
                                ? "Онови допис перед повторним редагуванням."
                                : "Повторення цього самого запиту не створить дублікат. Текст і вкладення зафіксовано для цього повтору.")
                        .setNegativeButton("Залишитися", null)
                        .setPositiveButton(postId > 0 ? "Оновити"
                                : "Повторити", (d, w) -> {
                            if (!pickerScope.valid(host)) return;
                            if (postId > 0) reopen(channelId);
                            else submit[0].run();
                        }).show();
            });
        };
        submit[0].run();
    }

/**
 * Posts to op "edit" when a post id is given, otherwise to "publish".
 */
private JSONObject submitPost(long postId, JSONObject payload) throws Exception {
        return host.api.post("/channelApi?op="
                + (postId > 0 ? "edit" : "publish"), payload);
    }

private void confirm(String title, Runnable action) {
        host.dialog().setTitle(title).setNegativeButton("Скасувати", null)
                .setPositiveButton("Підтвердити", (d, w) -> action.run()).show();
    }

private void reopen(long id) {
        open(id);
    }

/**
 * A PDF goes to host.saveAttachment with a lazy download. Other types are downloaded, capped at 5
 * MiB, and shown as text. The Base64 wrapper lets raw bytes travel through runRequest's JSONObject
 * result.
 */
private void viewFile(JSONObject attachment) {
        if (attachment.optString("mime").equals("application/pdf")) {
            host.saveAttachment(attachment.optString("name", "document.pdf"),
                    "application/pdf", () -> downloadPdf(attachment));
            return;
        }
        host.runRequest(() -> downloadAsBase64(attachment), result -> {
            showTextFile(attachment, result);
        }, e -> {
            Toast.makeText(host,
                    "Вкладення недоступне.", Toast.LENGTH_LONG).show();
        });
    }

private JSONObject downloadAsBase64(JSONObject attachment) throws Exception {
        byte[] bytes = host.api.download(attachment.optString("url"),
                5 * 1024 * 1024, attachment.optString("mime"));
        // NO_WRAP keeps the encoding on one line. showTextFile decodes it back to the same bytes.
        return new JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

/**
 * Only text/plain is shown. Bytes of any other type are dropped with a toast. Validation runs
 * before the bytes are decoded as UTF-8 for display.
 */
private void showTextFile(JSONObject attachment, JSONObject result)
            throws Exception {
        byte[] bytes = Base64.decode(result.getString("data"), Base64.DEFAULT);
        if (!attachment.optString("mime").equals("text/plain")) {
            Toast.makeText(host,
                    "Цей формат не підтримує текстовий перегляд.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        AttachmentExporter.validate(bytes, "text/plain");
        ScrollView scroll = new ScrollView(host);
        TextView body = Ui.text(host,
                new String(bytes, StandardCharsets.UTF_8), 14, Ui.TEXT);
        Ui.pad(body, 16);
        scroll.addView(body);
        host.dialog().setTitle(attachment.optString("name"))
                .setView(scroll).setPositiveButton("Готово", null).show();
    }

/**
 * Falls back to the name "photo" when the attachment has none, and downloads only when
 * saveAttachment asks for the bytes.
 */
private void savePhoto(JSONObject attachment) {
        host.saveAttachment(attachment.optString("name", "photo"),
                attachment.optString("mime"),
                () -> downloadPhoto(attachment));
    }

/**
 * The op is chosen from the subscribed flag the page was built with. The channel is then reopened
 * to show the new state.
 */
private void toggleSubscription(JSONObject channel, long id) {
        mutate(channel.optBoolean("subscribed")
                        ? "unsubscribe" : "subscribe", object("channel", id),
                () -> open(id));
    }

/**
 * Only the new flag is sent. On success nothing is reloaded, so the switch keeps the position the
 * user set.
 */
private void setNotify(long id, CompoundButton button, boolean value) {
        mutate("notify", object("channel", id, "enabled", value),
                () -> nothingAfterNotify());
    }

private void nothingAfterNotify() {
        // No-op downstream result.
    }

/**
 * Accepts either a bare 64-character lowercase hex token or a link. The link must be https on the
 * expected host, with no user info, no explicit port, path exactly "/" and no fragment. The invite
 * parameter must pass the same hex pattern. An explicit :443 makes getPort return 443, not -1, so
 * that link is rejected.
 */
private void join() {
        EditText input = Ui.input(host, "Посилання або код запрошення");
        host.dialog().setTitle("Приєднатися до каналу").setView(input)
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Приєднатися",
                        (d, w) -> {
                            String raw = input.getText().toString().trim();
                            try {
                                String token;
                                if (raw.matches("[a-f0-9]{64}")) token = raw;
                                else {
                                    Uri value = Uri.parse(raw);
                                    if (!"https".equals(value.getScheme()) ||
                                            !"talkbox.example".equals(value.getHost()) ||
                                            value.getUserInfo() != null ||
                                            value.getPort() != -1 ||
                                            !"/".equals(value.getPath()) ||
                                            value.getFragment() != null) {
                                        throw new IllegalArgumentException("Invitation URL");
                                    }
                                    token = value.getQueryParameter("invite");
                                }
                                // Uppercase hex fails this pattern, and so does a link without an
                                // invite parameter, where token is null.
                                if (token == null || !token.matches("[a-f0-9]{64}")) {
                                    throw new IllegalArgumentException("Invitation token");
                                }
                                // Validation errors and anything thrown while starting the request
                                // fall into the one toast below.
                                host.runRequest(() -> joinByToken(token),
                                        ack -> openJoined(ack),
                                        e -> showJoinFailed(e));
                            } catch (Exception invalid) {
                                Toast.makeText(host,
                                        "Встав коректне посилання Talkbox або код запрошення.", Toast.LENGTH_LONG).show();
                            }
                        }).show();
    }

private JSONObject joinByToken(String token) throws Exception {
        return host.api.post("/channelApi?op=join", object("token", token));
    }

/**
 * Channel ids must be positive. A zero or negative id throws instead of opening a channel that
 * does not exist.
 */
private void openJoined(JSONObject ack) throws Exception {
        long channelId = ack.getLong("channel");
        if (channelId <= 0) throw new JSONException("Channel ACK");
        reopen(channelId);
    }

private void showJoinFailed(Exception error) {
        Toast.makeText(host,
                "Запрошення недійсне, вичерпане або недоступне.",
                Toast.LENGTH_LONG).show();
    }

private void create() {
        channelForm(null);
    }

private void settings(JSONObject channel) {
        channelForm(channel);
    }

/**
 * One form serves both cases: existing == null creates and otherwise edits. The positive button
 * gets a null listener here and its real one in the show listener, because the dialog's default
 * handler would dismiss it even when validation fails.
 */
private void channelForm(JSONObject existing) {
        boolean create = existing == null;
        LinearLayout form = Ui.column(host);
        Ui.pad(form, 20);
        if (!create) {
            form.addView(settingsIdentity(existing), Ui.match());
            Ui.gap(form, 20);
        }
        // In edit mode the fields are filled from the existing channel. The identity header with
        // avatar and @slug is shown only then.
        EditText title = Ui.input(host, "Назва каналу");
        EditText slug = Ui.input(host, "Адреса: latin_username");
        EditText description = Ui.input(host, "Опис");
        description.setSingleLine(false);
        description.setMinLines(3);
        if (!create) {
            title.setText(existing.optString("name"));
            slug.setText(existing.optString("slug"));
            description.setText(existing.optString("description"));
        }
        form.addView(Ui.text(host, "Назва каналу", 12, Ui.MUTED));
        Ui.gap(form, 7);
        form.addView(title, Ui.match());
        Ui.gap(form, 16);
        form.addView(Ui.text(host, "Посилання", 12, Ui.MUTED));
        Ui.gap(form, 7);
        form.addView(slug, Ui.match());
        Ui.gap(form, 16);
        form.addView(Ui.text(host, "Опис каналу", 12, Ui.MUTED));
        Ui.gap(form, 7);
        description.setGravity(Gravity.TOP | Gravity.START);
        form.addView(description, Ui.match());
        Ui.gap(form, 12);
        // The switch starts checked only when an existing channel's visibility is "private".
        Switch priacy = new Switch(host);
        priacy.setText("Приватний канал");
        priacy.setTextColor(Ui.TEXT);
        priacy.setTextSize(14);
        priacy.setMinimumHeight(Ui.dp(host, 52));
        styleSwitch(priacy);
        priacy.setChecked(!create && existing.optString("visibility")
                .equals("private"));
        form.addView(priacy);
        // Only the owner may change the address and visibility.
        boolean ownerEditsIdentity = create || existing.optLong("owner") == host.api.accountId();
        // For non-owners these controls are disabled, and validateAndSave also drops their values
        // from the payload.
        slug.setEnabled(ownerEditsIdentity);
        priacy.setEnabled(ownerEditsIdentity);
        // A photo can only be changed for an existing channel, since the upload needs its id.
        if (!create) button(form, "Змінити фото", false,
                () -> pickAvatar(existing));
        ScrollView scroll = new ScrollView(host);
        scroll.addView(form);
        AlertDialog dialog = host.dialog()
                .setTitle(create ? "Новий канал" : "Налаштування каналу")
                .setView(scroll)
                .setNegativeButton("Скасувати", null)
                .setPositiveButton(create ? "Створити" : "Зберегти", null)
                .create();
        dialog.setOnShowListener(d -> bindPositiveButton(dialog, title, slug,
                description, priacy, create, existing, ownerEditsIdentity));
        dialog.show();
        NativeFormSurface.present(host, dialog, scroll,
                create ? "Новий канал" : "Налаштування каналу",
                true);
    }

private LinearLayout settingsIdentity(JSONObject channel) {
        LinearLayout row = Ui.row(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatar = Ui.avatar(host, channel.optString("name"), 64);
        host.bindAvatar(avatar, channel.optString("photo"));
        row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(host, 64),
                Ui.dp(host, 64)));
        LinearLayout copy = Ui.column(host);
        copy.setPadding(Ui.dp(host, 14), 0, 0, 0);
        copy.addView(Ui.title(host, channel.optString("name"), 16));
        Ui.gap(copy, 5);
        String slug = channel.optString("slug");
        if (!slug.isEmpty()) copy.addView(Ui.text(host, "@" + slug, 12, Ui.MUTED));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

/**
 * ColorStateList uses the first matching state set. The checked set comes first, and the empty
 * array matches every other state as the fallback.
 */
private void styleSwitch(Switch control) {
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[0]};
        control.setThumbTintList(new ColorStateList(states,
                new int[]{Ui.MINT, Ui.MUTED}));
        control.setTrackTintList(new ColorStateList(states,
                new int[]{Ui.SOFT, Ui.LINE}));
    }

/**
 * Purpose "avatar" limits the picker to images, and uploadPicked rejects non-image types for it.
 */
private void pickAvatar(JSONObject channel) {
        pickFile(channel.optLong("id"), "avatar", fileId -> saveAvatar(channel, fileId));
    }

/**
 * Sends the version read when the menu was opened, so settings changed in between make the
 * mutation fail rather than overwrite them.
 */
private void saveAvatar(JSONObject channel, long fileId) {
        mutate("settings", object("channel", channel.optLong("id"),
                "version", channel.optInt("version"), "avatar", fileId),
                () -> open(channel.optLong("id")));
    }

/**
 * Rules: the trimmed name is 1 to 100 chars, the slug is a letter followed by 3 to 39 letters,
 * digits or underscores (4 to 40 in all), and the description is at most 1000 chars. "ab_1"
 * passes, while "1abc" and "abc" fail. The slug is checked for non-owners as well, with its
 * prefilled value.
 */
private void validateAndSave(EditText title, EditText slug,
            EditText description, Switch priacy, boolean create,
            JSONObject existing, boolean ownerEditsIdentity, AlertDialog dialog,
            View button) {
        String name = title.getText().toString().trim();
        String address = slug.getText().toString().trim();
        if (name.isEmpty() || name.length() > 100
                || !address.matches("[a-zA-Z][a-zA-Z0-9_]{3,39}")
                || description.length() > 1000) {
            Toast.makeText(host,
                    "Перевір назву, опис і адресу (4–40 латинських символів, перша — літера).",
                    Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject payload = object("title", name,
                "description", description.getText().toString(),
                "slug", address,
                "visibility", priacy.isChecked() ? "private" : "public");
        // Edits add the id and version. For non-owners the slug and visibility are removed,
        // leaving only title and description to change.
        if (!create) {
            try {
                payload.put("channel", existing.getLong("id"))
                        .put("version", existing.getInt("version"));
                if (!ownerEditsIdentity) {
                    payload.remove("slug");
                    payload.remove("visibility");
                }
            }
            catch (Exception ignored) { return; }
        }
        // Disabled during the request to block double submits, and re-enabled by onSaveFailed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        host.runRequest(() -> submitChannelForm(create, payload),
                ack -> onChannelSaved(dialog, create, existing, ack),
                e -> onSaveFailed(dialog, create, existing, e));
    }

/**
 * Called from the show listener, because getButton returns null until the dialog is shown.
 */
private void bindPositiveButton(AlertDialog dialog, EditText title, EditText slug,
            EditText description, Switch priacy, boolean create, JSONObject existing,
            boolean ownerEditsIdentity) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                validateAndSave(title, slug, description, priacy, create, existing,
                        ownerEditsIdentity, dialog, v));
    }

private JSONObject submitChannelForm(boolean create, JSONObject payload)
            throws Exception {
        return host.api.post("/channelApi?op=" + (create ? "create" : "settings"), payload);
    }

/**
 * A new channel's id comes from the ack. An edit reopens the existing id.
 */
private void onChannelSaved(AlertDialog dialog, boolean create,
            JSONObject existing, JSONObject ack) throws Exception {
        dialog.dismiss();
        reopen(create ? ack.getLong("channel") : existing.getLong("id"));
    }

/**
 * Re-enables saving and explains the outcome. Create requests carry no nonce, so "refresh" for a
 * create returns to the list rather than retrying.
 */
private void onSaveFailed(AlertDialog dialog, boolean create,
            JSONObject existing, Exception error) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        host.dialog().setTitle("Зміни не підтверджено")
                .setMessage(create
                        ? "Створення не має ідентифікатора повтору. Перевір список каналів перед новою спробою."
                        : "Можливо, налаштування вже змінилися. Онови канал перед новою спробою.")
                .setPositiveButton("Оновити", (d, w) -> {
                    dialog.dismiss();
                    if (create) list(false, "");
                    else reopen(existing.optLong("id"));
                }).show();
    }

/**
 * The remembered key holds the channel id, so the stored lambda rebuilds this member list. The
 * third callback reloads the list.
 */
private void members(JSONObject channel) {
        host.rememberScreen("channel-members:" + channel.optLong("id"),
                () -> members(channel));
        host.begin("Учасники", channel.optString("name"));
        host.request(() -> fetchMembers(channel),
                page -> renderMembers(channel, page),
                () -> refreshMembersOnDone(channel));
    }

private JSONObject fetchMembers(JSONObject channel) throws Exception {
        return host.api.get("/channelApi?op=members&channel=" + channel.optLong("id"));
    }

private void refreshMembersOnDone(JSONObject channel) {
        members(channel);
    }

/**
 * ownerApp is true only when the viewer owns the channel. Each member gets a row with a role
 * label. The admin label colour depends on the dark theme.
 */
private void renderMembers(JSONObject channel, JSONObject page) throws Exception {
        boolean ownerApp = (channel.optLong("owner") == host.api.accountId());
        JSONArray members = page.getJSONArray("members");
        for(int i = 0; i < members.length(); i ++) {
            JSONObject member = members.getJSONObject(i);
            long userId = member.optLong("user_id");
            String role = member.optString("role");
            LinearLayout row = Ui.row(host);
            row.setPadding(0, Ui.dp(host, 14), 0, Ui.dp(host, 14));
            row.addView(Ui.avatar(host, member.optString("login"), 44),
                    new LinearLayout.LayoutParams(Ui.dp(host, 44), Ui.dp(host, 44)));
            TextView name = Ui.title(host, member.optString("login"), 14);
            name.setPadding(Ui.dp(host, 12), 0, Ui.dp(host, 8), 0);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView label = Ui.text(host,
                    role.equals("owner") ? "Власник" :
                            role.equals("admin") ? "Адміністратор" : "Підписник",
                    10, role.equals("owner") ? Ui.MINT :
                            role.equals("admin") ? Color.parseColor(Ui.dark() ? "#7CCFF6" : "#17628A") : Ui.MUTED);
            label.setBackground(Ui.outlined(host,
                    role.equals("owner") ? Ui.SOFT : Ui.RAISED, 20));
            label.setPadding(Ui.dp(host, 10), Ui.dp(host, 6), Ui.dp(host, 10), Ui.dp(host, 6));
            row.addView(label);
            host.content.addView(row, Ui.match());
            View divider = new View(host);
            divider.setBackgroundColor(Ui.LINE);
            host.content.addView(divider, new LinearLayout.LayoutParams(-1, Ui.dp(host, 1)));

            // No actions for the viewer, the owner by id, or anyone with the owner role.
            if (userId == host.api.accountId() ||
                    userId == channel.optLong("owner") || role.equals("owner")) continue;
            List<String> items = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            // Only the owner sets permissions or demotes admins. Removal is offered to the owner
            // for anyone and to other viewers only for non-admins. A non-owner viewing an admin
            // gets no items, so that row has no chevron and no click.
            if (ownerApp) {
                add(items, actions, "Налаштувати права",
                        () -> memberPermissions(channel, member));
                if(role.equals("admin")) {
                    add(items, actions, "Зробити підписником",
                            () -> makeSubscriber(channel, userId));
                }
            }
            if (ownerApp || !role.equals("admin")) {
                add(items, actions, "Видалити учасника",
                        () -> confirmRemove(channel, userId));
            }
            if (items.isEmpty()) continue;

            View options = Ui.icon(host,"more",Ui.MUTED, 18);
            LinearLayout.LayoutParams optionParams =
                    new LinearLayout.LayoutParams(Ui.dp(host, 18),
                            Ui.dp(host, 18));
            optionParams.leftMargin = Ui.dp(host, 10);
            row.addView(options, optionParams);
            row.setOnClickListener(v -> showItemsDialog(items, actions, v));
        }
        // Invites are listed only with permission bit 64 and a non-empty array. Each card shows
        // "#id · uses/max". A revoked invite shows its state instead of the expiry and has no
        // revoke button.
        JSONArray invites = page.optJSONArray("invites");
        if((channel.optInt("permissions") & 64) != 0 && invites != null
                && invites.length() > 0) {
            Ui.gap(host.content, 24);
            host.content.addView(Ui.title(host, "Запрошення", 16));
            Ui.gap(host.content, 12);
            for (int i = 0; i < invites.length(); i ++) {
                JSONObject invite = invites.getJSONObject(i);
                boolean revoked = invite.optInt("revoked") != 0;
                LinearLayout card = Ui.column(host);
                Ui.pad(card, 14);
                card.setBackground(Ui.surface(host, 14));
                LinearLayout.LayoutParams params = Ui.match();
                params.bottomMargin = Ui.dp(host, 10);
                host.content.addView(card, params);
                card.addView(Ui.title(host, "#" + invite.optLong("id")
                        + " · " + invite.optInt("uses") + "/"
                        + invite.optInt("max_uses"), 13));
                Ui.gap(card, 7);
                card.addView(Ui.text(host, revoked ? "Відкликано"
                        : date(invite.optLong("expires_at")), 12, Ui.MUTED));
                if (!revoked) {
                    Ui.gap(card, 10);
                    Button revoke = button(card, "Відкликати", false,
                            () -> confirmRevoke(channel, invite));
                    revoke.setTextColor(Ui.DANGER);
                }
            }
        }

    }

/**
 * Keeps labels and actions at the same index, which the dialog's which argument relies on.
 */
private void add(List<String> labels, List<Runnable> actions, String label, Runnable action) {
        labels.add(label);
        actions.add(action);
    }

private void showItemsDialog(List<String> labels,
                                                    List<Runnable> actions, View anchor) {
        host.dialog().setItems(labels.toArray(new String[0]),
                (dialog, which) -> actions.get(which).run()).show();
    }

private void confirmRemove(JSONObject channel, long userId) {
        confirm("Видалити учасника?",
                () -> mutate("removeMember", object("channel", channel.optLong("id"),
                        "user", userId), () -> refreshMembersOnRefresh(channel)));
    }

private void refreshMembersOnRefresh(JSONObject channel) {
        members(channel);
    }

/**
 * Demotion sends the subscriber role with permissions 0.
 */
private void makeSubscriber(JSONObject channel, long userId) {
        mutate("role", object("channel", channel.optLong("id"), "user", userId,
                "role", "subscriber", "permissions", 0),
                () -> refreshMembersOnTap(channel));
    }

private void refreshMembersOnTap(JSONObject channel) {
        members(channel);
    }

/**
 * The names follow the bit order used elsewhere: 1 publish, 2 edit, 4 delete, 8 settings, 16
 * members, 32 pin, 64 invites. A mask of 5 checks publish and delete.
 */
private void memberPermissions(JSONObject channel, JSONObject member) {
        String[] names = {
                "Публікувати дописи", "Редагувати дописи", "Видаляти дописи",
                "Налаштування каналу", "Учасники", "Закріплювати дописи", "Запрошення"
        };
        // Each entry maps to one bit of the admin permission mask.
        boolean[] values = new boolean[7];
        int mask = member.optInt("permissions");
        // Bit i of the stored mask sets checkbox i, for bits 0 to 6.
        for (int i = 0; i < 7; i ++) values[i] = (mask & (1 << i)) != 0;
        host.dialog().setTitle("Права адміністратора")
                .setMultiChoiceItems(names, values, (dialog, index, selected) ->
                        values[index] = selected)
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Зберегти",
                        (dialog, way) -> {
                            // The mask is rebuilt from the checkboxes, and the member is saved
                            // with the admin role even when no box is checked.
                            int result = 0;
                            for (int i = 0; i < 7; i ++) {
                                if (values[i]) result |= 1 << i;
                            }
                            mutate("role", object("channel", channel.optLong("id"),
                                            "user", member.optLong("user_id"), "role","admin",
                                            "permissions", result),
                                    () -> refreshMembersOnRole(channel));
                        }).show();

    }

private void refreshMembersOnRole(JSONObject channel) {
        members(channel);
    }

/**
 * Defaults are 24 hours and one use. Values outside 1 to 168 hours or 1 to 20 uses, or
 * non-numbers, make the dialog close without a request.
 */
private void invite(JSONObject channel) {
        LinearLayout form = Ui.column(host);
        Ui.pad(form, 20);
        EditText hours = Ui.input(host, "Строк: годин (1–168)");
        EditText uses = Ui.input(host, "Кількість використань (1–20)");
        hours.setInputType(InputType.TYPE_CLASS_NUMBER);
        uses.setInputType(InputType.TYPE_CLASS_NUMBER);
        hours.setText("24");
        uses.setText("1");
        form.addView(Ui.text(host, "Строк дії", 12, Ui.MUTED));
        Ui.gap(form, 7);
        form.addView(hours, Ui.match());
        Ui.gap(form, 16);
        form.addView(Ui.text(host, "Кількість використань", 12, Ui.MUTED));
        Ui.gap(form, 7);
        form.addView(uses, Ui.match());
        host.dialog().setTitle("Запрошення в канал").setView(form)
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Створити",
                        (dialog, which) -> {
                            try {
                                int hoursValue = Integer.parseInt(hours.getText().toString());
                                int usesValue = Integer.parseInt(uses.getText().toString());
                                if (hoursValue < 1 || hoursValue > 168
                                        || usesValue < 1 || usesValue > 20) return;
                                // On success the token is shared at once. The third callback
                                // reopens the channel.
                                host.request(() -> createInvite(channel, hoursValue, usesValue),
                                        invite -> shareInvite(channel, invite),
                                        () -> openAfterInvite(channel));
                            } catch (NumberFormatException ignored) { }
                        }).show();
    }

private JSONObject createInvite(JSONObject channel, int hours, int uses) throws Exception {
        return host.api.post("/channelApi?op=invite", object("channel",
                channel.optLong("id"), "hours", hours, "uses", uses));
    }

/**
 * The shared link carries the encoded slug and the raw token. join reads the token from that
 * invite parameter.
 */
private void shareInvite(JSONObject channel, JSONObject invite) throws Exception {
        String token = invite.getString("token");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                "https://talkbox.example/?channel=" + ApiClient.encode(channel.optString("slug"))
                        + "&invite=" + token);
        host.startActivity(Intent.createChooser(share, "Поділитися запрошенням"));
    }

private void openAfterInvite(JSONObject channel) {
        reopen(channel.optLong("id"));
    }

private void confirmRevoke(JSONObject channel, JSONObject invite) {
        confirm("Відкликати запрошення?",
                () -> revokeInvite(channel, invite));
    }

/**
 * After revoking, the member and invite screen is reloaded.
 */
private void revokeInvite(JSONObject channel, JSONObject invite) {
        mutate("revokeInvite", object("channel", channel.optLong("id"),
                "invite", invite.optLong("id")),
                () -> refreshMembersOnDone(channel));
    }

/**
 * Share is always first. Bits 8, 16 and 64 add settings, members and invites. Only the owner gets
 * archive or restore, and delete.
 */
private void menu(JSONObject channel) {
        List<String> items = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        add(items, actions, "Поділитися каналом", () -> shareChannel(channel));
        int permissions = channel.optInt("permissions");
        if ((permissions & 8) != 0) {
            add(items, actions, "Налаштування каналу",
                    () -> settings(channel));
        }
        if ((permissions & 16) != 0) {
            add(items, actions, "Учасники й адміністратори",
                    () -> members(channel));
        }
        if ((permissions & 64) != 0) {
            add(items, actions, "Створити запрошення",
                    () -> invite(channel));
        }
        if (channel.optLong("owner") == host.api.accountId()) {
            add(items, actions, channel.optString("state").equals("archived")
                    ? "Відновити канал" : "Архівувати канал",
                    () -> archiveToggle(channel));
            add(items, actions, "Видалити канал",
                    () -> deleteChannelAction(channel));
        }
        showChannelMenu(channel, items, actions);
    }

/**
 * Draws the menu entries as tappable rows in a dialog under a channel header. Each row dismisses
 * the menu before running its action, so the next dialog is not stacked over it.
 */
private void showChannelMenu(JSONObject channel, List<String> labels, List<Runnable> actions) {
        LinearLayout sheet = Ui.column(host);
        Ui.pad(sheet, 18);
        LinearLayout header = Ui.row(host);
        FrameLayout avatar = Ui.avatar(host, channel.optString("name"), 58);
        host.bindAvatar(avatar, channel.optString("photo"));
        header.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(host, 58), Ui.dp(host, 58)));
        LinearLayout copy = Ui.column(host);
        copy.setPadding(Ui.dp(host, 12), 0, 0, 0);
        copy.addView(Ui.title(host, channel.optString("name"), 17));
        Ui.gap(copy, 5);
        copy.addView(Ui.text(host, "@" + channel.optString("slug"), 12, Ui.MUTED));
        header.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        sheet.addView(header, Ui.match());
        Ui.gap(sheet, 18);
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(false);
        scroll.addView(sheet);
        AlertDialog dialog = host.dialog()
                .setTitle("Керування каналом")
                .setView(scroll).setNegativeButton("Закрити", null).create();
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            Runnable action = actions.get(i);
            // Destructive actions are drawn in the danger colour.
            boolean danger = label.startsWith("Видалити") || label.startsWith("Архівувати");
            // The icon is picked by substring. Entries matching none of the three labels, such as
            // archive or delete, get the share icon.
            LinearLayout row = Ui.row(host);
            row.setMinimumHeight(Ui.dp(host, 52));
            row.setPadding(Ui.dp(host, 12), Ui.dp(host, 8), Ui.dp(host, 12), Ui.dp(host, 8));
            row.setBackground(Ui.outlined(host, Ui.CARD, 12));
            String icon = label.contains("Учасники") ? "groups"
                    : label.contains("Налаштування") ? "settings"
                    : label.contains("запрошення") ? "add" : "share";
            row.addView(Ui.icon(host, icon, danger ? Ui.DANGER : Ui.TEXT, 20));
            TextView text = Ui.text(host, label, 14, danger ? Ui.DANGER : Ui.TEXT);
            text.setPadding(Ui.dp(host, 12), 0, Ui.dp(host, 8), 0);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(Ui.icon(host, "chevron", danger ? Ui.DANGER : Ui.MUTED, 16));
            LinearLayout.LayoutParams params = Ui.match();
            params.bottomMargin = Ui.dp(host, 7);
            sheet.addView(row, params);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                action.run();
            });
        }
        dialog.show();
        NativeFormSurface.present(host, dialog, scroll, "Керування каналом", false);
    }

/**
 * Post 0 leaves the post parameter out of the link.
 */
private void shareChannel(JSONObject channel) {
        share(channel, 0);
    }

/**
 * The op follows the state the menu was built with: archived channels are restored, others
 * archived.
 */
private void archiveToggle(JSONObject channel) {
        changeState(channel, channel.optString("state").equals("archived")
                ? "restore" : "archive");
    }

private void deleteChannelAction(JSONObject channel) {
        changeState(channel, "deleteChannel");
    }

/**
 * Restoring needs only a confirmation. Archiving and deleting require typing the slug in a second
 * dialog.
 */
private void changeState(JSONObject channel, String operation) {
        if(operation.equals("restore")) {
            confirm("Відновити канал?", () -> changeStateMutate(operation, channel));
            return;
        }

        EditText confirmation = Ui.input(host,
                "Введи " + channel.optString("slug"));
        host.dialog()
                .setTitle(operation.equals("archive") ? "Архівувати канал?" : "Видалити канал?")
                .setMessage("Для підтвердження введи точний username каналу.")
                .setView(confirmation).setNegativeButton("Скасувати", null)
                .setPositiveButton("Підтвердити",
                        (dialog, which) -> confirmStateChange(confirmation, channel,

                                operation)).show();
    }

/**
 * The comparison is exact and case-sensitive. On a mismatch the dialog closes with no request, and
 * the typed slug is sent as the confirm field.
 */
private void confirmStateChange(EditText input, JSONObject channel, String operation) {
        if (input.getText().toString().equals(channel.optString("slug"))) {
            mutate(operation, object("channel", channel.optLong("id"),
                            "version", channel.optInt("version"),
                            "confirm", input.getText().toString()),
                    () -> afterStateChange(operation, channel));
        }
    }

private void changeStateMutate(String operation, JSONObject channel) {
        mutate(operation, object("channel", channel.optLong("id"),
                        "version", channel.optInt("version")),
                () -> afterStateChange(operation, channel));
    }

/**
 * A deleted channel cannot be reopened, so the list is shown. Other state changes reopen the
 * channel.
 */
private void afterStateChange(String operation, JSONObject channel) {
        if (operation.equals("deleteChannel")) list(false, "");
        else reopen(channel.optLong("id"));
    }

/**
 * Shared path for simple mutations. after runs only on success, and failures show one dialog that
 * offers a reload without retrying.
 */
private void mutate(String operation, JSONObject payload, Runnable after) {
        host.runRequest(() -> postMutation(operation, payload), ack -> after.run(), e -> showMutateFailed(e));
    }

private JSONObject postMutation(String operation, JSONObject payload) throws Exception {
        return host.api.post("/channelApi?op=" + operation, payload);
    }

private void showMutateFailed(Exception error) {
        host.dialog().setTitle("Дію не підтверджено")
                .setMessage("Онови дані: права або версія могли змінитися. Автоматичного повтору немає.")
                .setPositiveButton("Оновити", (dialog, which) ->
                        reopenAfterMutate(dialog, which)).show();
    }

/**
 * Reloads the last loaded channel. Without one, it falls back to the subscribed list.
 */
private void reopenAfterMutate(DialogInterface dialog, int which) {
        if (current != null) reopen(current.optLong("id"));
        else list(false, "");
    }

private void pickFile(long id, String purpose, LongConsumer uploaded) {
        if (uploading) {
            Toast.makeText(host, "Файл ще завантажується.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        pickerBinding = new PickerBinding(host);
        selected = null;
        uploadChannel = id;
        uploadPurpose = purpose;
        uploadComplete = uploaded;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(purpose.equals("avatar") ? "image/*" : "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // 4811 is the request code of the document picker.
        host.startActivityForResult(intent, 4811);
    }

/**
 * Results for other request codes are ignored. A cancelled or empty result drops the pending pick,
 * and a chosen URI is stored and processed through onStart.
 */
void onActivityResult(int request, int result, Intent data) {
        if (request != 4811) return;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            selected = null;
            uploadComplete = null;
            pickerBinding = null;
        } else {
            selected = data.getData();
            onStart();
        }
    }

/**
 * If uploading is still set here, the earlier upload's result never arrived, so the user is told
 * and the flag is reset. The receipt tick is restarted when the watched screen is still valid.
 */
void onStart() {
        if (uploading) {
            Toast.makeText(host, "Результат завантаження файлу не отримано. Автоматичного повтору немає.", Toast.LENGTH_LONG).show();
        }
        uploading = false;
        receiptBusy = false;
        if (watchBinding != null && watchBinding.valid(host)) {
            visibilityHandler.removeCallbacks(receiptTick);
            visibilityHandler.postDelayed(receiptTick, 2000);
        }
        // A pick made from a screen whose scope is no longer valid is discarded.
        if (pickerBinding != null && !pickerBinding.valid(host)) {
            selected = null;
            uploadComplete = null;
            pickerBinding = null;
            return;
        }
        // Returns unless the app is in the foreground and the URI, callback and scope are all
        // present. When it returns here the pick stays pending for a later call.
        if (!host.isForeground() || selected == null
                || uploadComplete == null || pickerBinding == null) return;
        Uri file = selected;
        selected = null;
        // Only content URIs are uploaded. Others are dropped silently.
        if (!"content".equals(file.getScheme())) {
            uploadComplete = null;
            pickerBinding = null;
            return;
        }
        // Pending fields are moved into locals and cleared before the request starts, so a later
        // onStart cannot upload the same pick again.
        PickerBinding binding = pickerBinding;
        pickerBinding = null;
        long channel = uploadChannel;
        String purpose = uploadPurpose;
        LongConsumer complete = uploadComplete;
        uploadComplete = null;
        uploading = true;
        host.runRequest(
                () -> uploadPicked(file, channel, purpose, binding),
                ack -> onUploaded(complete, ack),
                e -> onUploadFailed(e)
        );
    }

/**
 * Runs on the request's worker. The name defaults to "attachment" when the provider gives no
 * display name.
 */
private JSONObject uploadPicked(Uri uri, long channel,
                                                   String purpose, PickerBinding binding) throws Exception {
        String name = "attachment";
        try (Cursor cursor = host.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null,
                null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        String mime = host.getContentResolver().getType(uri);
        byte[] bytes;
        try(InputStream input = host.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream output = new ByteArrayOutputStream();) {
            if (input == null) throw new IOException("File unavailable");
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KiB chunks and fails as soon as the total would pass 5 MiB (5,242,880
            // bytes). With 5,240,000 bytes buffered, a full 8,192-byte chunk makes 5,248,192 and
            // throws.
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 5 * 1024 * 1024) {
                    throw new IOException("File exceeds 5 MiB");
                }
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        }
        try {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("channel", Long.toString(channel));
        fields.put("purpose", purpose);
        // A null mime is not in the list, so it throws before startsWith could run on null.
        // Avatars also need an image type.
        if (!Arrays.asList("image/jpeg", "image/png", "image/webp",
                "image/gif", "application/pdf", "text/plain").contains(mime)
                || "avatar".equals(purpose) && !mime.startsWith("image/")) {
            throw new IOException("File type");
        }
        AttachmentExporter.validate(bytes, mime);
        // The scope is checked last, after the slow read, so a pick from a screen that has changed
        // is not sent.
        if (!binding.valid(host)) {
            throw new InterruptedIOException("Selection expired");
        }
        return host.api.upload("/channelApi?op=upload", fields, name, mime, bytes);
        } finally {
            // The file contents are not kept in memory after the upload.
            Arrays.fill(bytes, (byte) 0);
        }
    }

/**
 * Clears the busy flag and hands the new file id to the pick's callback.
 */
private void onUploaded(LongConsumer complete, JSONObject ack) throws Exception {
        uploading = false;
        complete.accept(ack.getLong("file"));
    }

private void onUploadFailed(Exception error) {
        uploading = false;
        host.dialog().setMessage("Не вдалося завантажити файл. Дозволені зображення, PDF і текст до 5 МБ. Завантаження не повторюється автоматично.")
                .setPositiveButton("Гаразд", null).show();
    }

/**
 * Stops without rescheduling when the watch scope is invalid or the app is in the background.
 * onStart, watchNative or renderChannel restart it. Otherwise it always posts the next tick two
 * seconds later, even while a receipt request runs.
 */
private void scanVisible() {
        if (watchBinding == null || !watchBinding.valid(host) || !host.isForeground()) return;
        if (!receiptBusy) {
            long newest = lastRead;
            Rect bounds = new Rect();
            long visible = 0;
            // A post counts as seen once enough of it has stayed on screen for a second.
            for (java.util.Map.Entry<View, Long> candidate : visiblePosts.entrySet()) {
                // A card qualifies when shown with a visible height of at least min(half its
                // height, 140dp). A 400px card at density 3 needs min(200, 420) = 200px on screen.
                View card = candidate.getKey();
                if (!card.isShown() || !card.getGlobalVisibleRect(bounds)
                        || bounds.height() < Math.min(card.getHeight() / 2, Ui.dp(host, 140))) {
                    visibleSince.remove(card);
                    continue;
                }
                long now = SystemClock.elapsedRealtime();
                Long entered = visibleSince.get(card);
                // A card's first qualifying scan only records the time. With two-second ticks a
                // post usually counts on its second scan.
                if (entered == null) {
                    visibleSince.put(card, now);
                    continue;
                }
                if (now - entered >= 1000) {
                    long post = candidate.getValue();
                    // Only one view receipt per request: the first unseen qualifying card in
                    // insertion order. newest takes the largest qualifying post id as the read
                    // mark.
                    if (visible == 0 && !viewedPosts.contains(post)) visible = post;
                    newest = Math.max(newest, post);
                }
            }
            // The field values are copied into locals because the fields may change before the
            // background call runs.
            if (visible > 0 || (watchMember && newest > lastRead)) {
                long channel = watchChannel;
                long before = lastRead;
                boolean member = watchMember;
                PickerBinding pickerScope = watchBinding;
                long viewed = visible;
                long latest = newest;
                receiptBusy = true;
                host.runRequest(() -> sendReceipts(pickerScope, viewed, channel, member, latest, before),
                        ack -> onReceiptSent(viewed, latest, ack),
                        e -> onReceiptFailed(e));
            }
        }
        visibilityHandler.postDelayed(receiptTick, 2000);
    }

/**
 * Rechecks the scope on the worker, then sends the view receipt and the read receipt, each only
 * when needed.
 */
private JSONObject sendReceipts(
                PickerBinding binding, long visible, long channel, boolean member, long newest, long before) throws Exception {
        if (!binding.valid(host)) throw new InterruptedIOException("Screen changed");
        if (visible > 0) host.api.post("/channelApi?op=view", object("channel", channel, "post", visible));
        if (member && newest > before) host.api.post("/channelApi?op=read", object("channel", channel, "post", newest));
        return new JSONObject();
    }

/**
 * Records the view so it is not resent, and only moves lastRead forward.
 */
private void onReceiptSent(long visible, long newest, JSONObject ack) throws Exception {
        receiptBusy = false;
        if (visible > 0) viewedPosts.add(visible);
        lastRead = Math.max(lastRead, newest);
    }

/**
 * Nothing is recorded, so the next scan sends the same receipts again.
 */
private void onReceiptFailed(Exception error) {
        receiptBusy = false;
    }

private void showPhoto(JSONObject file, View preview) {
        host.showImage(file.optString("url"), file.optString("name", "Фото каналу"));
    }

/**
 * Both downloads cap the response at 5 MiB. The PDF path always asks for application/pdf, whatever
 * the stored mime.
 */
private byte[] downloadPhoto(JSONObject attachment) throws Exception {
        return host.api.download(attachment.optString("url"),
                5 * 1024 * 1024, attachment.optString("mime"));
    }

private byte[] downloadPdf(JSONObject attachment) throws Exception {
        return host.api.download(attachment.optString("url"),
                5 * 1024 * 1024, "application/pdf");
    }

/**
 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException and a
 * non-String key throws ClassCastException. reactToPost passes JSONObject.NULL, which keeps the
 * key with a JSON null.
 */
private static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                result.put((String) values[i], values[i + 1]);
            }
        } catch (JSONException invalidProgrammerInput) {
            throw new IllegalArgumentException(invalidProgrammerInput);
        }
        return result;
    }

/**
 * Server times are in seconds and are converted to milliseconds for the formatter.
 */
private String date(long seconds) {
        return NativeDates.format("dd MMM · HH:mm", seconds * 1000);
    }

/**
 * Adds a full-width button to the parent and wires the action. Several callers replace this
 * listener afterwards.
 */
private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = Ui.button(host, label, primary);
        parent.addView(button, Ui.match());
        button.setOnClickListener(v -> action.run());
        return button;
    }
    /**
     * Posted on visibilityHandler. scanVisible posts it again, which forms the two-second receipt
     * loop.
     */
    private class ReceiptTick implements Runnable {
        @Override public void run() {
            scanVisible();
        }
    }

}
