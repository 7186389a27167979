/*
 * Builds the native fallback screens for the feed, people search, profiles and follower lists
 * inside the host activity's content column; feed and profile hand off to host.appScreens whenever
 * it is set. Each screen registers a rebuild action with host.rememberScreen, calls host.begin,
 * then issues host.request, whose success callback appends views and whose third callback rebuilds
 * the screen. Paged lists end with a show-more button that removes itself and requests the next
 * page into the same container. Profile reads record the account, auth and navigation identities,
 * so an interrupted read can be rerun in onStart and stale tab switches are ignored. onStop,
 * closeSurfaces and clearPrivateMemory pass lifecycle events on to the current media grid and the
 * post actions helper.
 */
package chat.chipter.android;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSections {
    /**
     * The activity whose content column, api client, request helper and navigation methods these
     * screens use.
     */
    private final MainActivity host;
    /**
     * Grid mounted by the latest photo or video tab. closeSurfaces closes it and sets it to null,
     * and the posted mount in profileTab checks that this field still holds the grid it created.
     */
    private ProfileMediaGrid profileMediaGrid;
    /**
     * Rerun action for a profile request still in flight. profile sets it before requesting, and a
     * successful response or closeSurfaces clears it, so a non-null value at onStop means the read
     * was cut off.
     */
    private Runnable interruptedProfileRead;
    /**
     * Account id captured when the pending profile read started; onStart reruns the read only if
     * this and the two identities below still match.
     */
    private long profileReadAccount;
    private long profileReadAuth;
    private long profileReadNavigation;
    /**
     * Set by onStop only when a read was pending, so onStart reruns a read only after a stop and
     * start cycle, never on the first start.
     */
    private boolean profileReadPaused;
    /**
     * Created on the first user-post card and reused for all later cards; closeSurfaces closes it
     * but keeps the reference.
     */
    private FeedPostActions feedPostActions;

    /**
     * Image view that sizes itself to a 16:9 box taken from the offered width and center-crops the
     * picture to fill it.
     */
    private static final class LandscapePreview extends ImageView {
        LandscapePreview(android.content.Context context) {
            super(context);
            // Bounds adjustment is off so the drawable's own aspect ratio cannot override the
            // ratio computed in onMeasure.
            setAdjustViewBounds(false);
            setScaleType(ScaleType.CENTER_CROP);
        }

        // Keeps the preview at a 16:9 ratio of the available width.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // With no positive width in the spec there is nothing to derive a height from, so
            // default measurement is used.
            if (width <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // For a 360px width: 360 × 9 / 16 = 202.5, rounded to 203. resolveSize then lets an
            // EXACTLY parent height win or an AT_MOST height cap it.
            int height = Math.round(width * 9f / 16f);
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }
    }

    NativeSections(MainActivity host) {
        this.host = host;
    }

    /**
     * Read through the host on each call so screens always write into the activity's current
     * column.
     */
    private LinearLayout content() {
        return host.content;
    }

    /**
     * Builds the name-based placeholder first, then asks the host to bind the photo onto it.
     */
    private FrameLayout avatar(String name, String photoUrl, int size) {
        FrameLayout avatar = Ui.avatar(host, name, size);
        host.bindAvatar(avatar, photoUrl);
        return avatar;
    }

    /**
     * Adds a padded, rounded surface column with a 12dp bottom margin to parent and returns it for
     * filling.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = Ui.column(host);
        Ui.pad(card, 14);
        card.setBackground(Ui.surface(host, 18));
        LinearLayout.LayoutParams p = Ui.match();
        p.bottomMargin = Ui.dp(host, 12);
        parent.addView(card, p);
        return card;
    }

    private TextView note(String value) {
        return Ui.text(host, value, 13, Ui.MUTED);
    }

    /**
     * Centered empty state: icon, title and an optional detail line. detail must be non-null
     * because isEmpty is called on it, and an empty detail leaves out both the body and its gap.
     */
    private void empty(LinearLayout parent, String title, String detail) {
        LinearLayout wrapper = Ui.column(host);
        wrapper.setGravity(android.view.Gravity.CENTER);
        wrapper.setPadding(
                Ui.dp(host, 24), Ui.dp(host, 40), Ui.dp(host, 24), Ui.dp(host, 40));
        View icon = Ui.icon(host, "feed", Ui.MUTED, 48);
        wrapper.addView(icon, new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48)));
        Ui.gap(wrapper, 20);
        TextView heading = Ui.title(host, title, 19);
        heading.setGravity(android.view.Gravity.CENTER);
        wrapper.addView(heading, Ui.match());
        if (!detail.isEmpty()) {
            Ui.gap(wrapper, 10);
            TextView body = note(detail);
            body.setGravity(android.view.Gravity.CENTER);
            body.setLineSpacing(Ui.dp(host, 4), 1);
            wrapper.addView(body, Ui.match());
        }
        parent.addView(wrapper, Ui.match());
    }

    private String date(long seconds) {
        // The server sends seconds; NativeDates.format is given milliseconds.
        return NativeDates.format("dd MMM · HH:mm", seconds * 1000);
    }

    private void image(LinearLayout parent, String url) {
        // A missing or empty url adds no view.
        if (url == null || url.isEmpty()) return;
        LandscapePreview preview = new LandscapePreview(host);
        preview.setContentDescription("Фото у дописі");
        preview.setBackground(Ui.shape(host, Ui.RAISED, 12));
        preview.setClipToOutline(true);
        // The preview is added as GONE and handed to host.loadImage; this method never makes it
        // visible itself.
        preview.setVisibility(View.GONE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(host, 10);
        parent.addView(preview, p);
        host.loadImage(url, preview);
        // A tap opens the same url in the host's full image viewer.
        preview.setOnClickListener(x -> host.showImage(url, "Фото допису"));
    }

    void onStart() {
        Runnable pending = interruptedProfileRead;
        // Reruns the cut-off profile read only if onStop marked it paused, the activity is in
        // front, a session exists, and the account, auth and navigation identities are the ones
        // captured when the read began.
        if (profileReadPaused && pending != null && host.isForeground() && host.api.hasSession()
                && host.api.accountId() == profileReadAccount
                && host.api.authIdentity() == profileReadAuth
                && host.navigationIdentity() == profileReadNavigation) {
            // Cleared before running because profile sets a fresh rerun action for the new
            // request.
            interruptedProfileRead = null;
            pending.run();
            // Returns early, so the grid and post actions get no onStart here; the rerun profile
            // rebuilds the screen.
            return;
        }
        if (profileMediaGrid != null) profileMediaGrid.onStart();
        if (feedPostActions != null) feedPostActions.onStart();
    }

    void onStop() {
        // False when no read is pending, so a later onStart does not rerun a read that already
        // finished.
        profileReadPaused = interruptedProfileRead != null;
        if (profileMediaGrid != null) profileMediaGrid.onStop();
        if (feedPostActions != null) feedPostActions.onStop();
    }

    void onActivityResult(int request, int result,
                          Intent data) {
    }

    /**
     * Drops any pending profile rerun and closes the media grid for good. feedPostActions is
     * closed but kept, so later cards reuse the same instance.
     */
    void closeSurfaces() {
        interruptedProfileRead = null;
        profileReadPaused = false;
        if (profileMediaGrid != null) {
            profileMediaGrid.close();
            profileMediaGrid = null;
        }
        if (feedPostActions != null) feedPostActions.close();
    }

    /**
     * The helpers clear their private data first, while the references still exist, and
     * closeSurfaces then closes them and drops the grid.
     */
    void clearPrivateMemory() {
        if (profileMediaGrid != null) profileMediaGrid.clearPrivateMemory();
        if (feedPostActions != null) feedPostActions.clearPrivateMemory();
        closeSurfaces();
    }

    /**
     * Without appScreens, builds the two-mode picker and a post column. A chip tap rebuilds the
     * whole screen in that mode. Each build starts a new identity set, so duplicates are dropped
     * across the pages of one screen.
     */
    void feed(String mode) {
        if (host.appScreens != null) {
            host.appScreens.feed(mode);
            return;
        }
        host.rememberScreen("feed:" + mode, () -> feed(mode));
        host.begin("Стрічка", "");
        host.setToolbarActions(
                "search", "Знайти людину",
                () -> people(), "add", "Створити допис",
                () -> host.composePersonalPost());

        LinearLayout picker = Ui.row(host);
        String[] modes = {"discover", "following"};
        // The two chips share the width equally, with an 8dp gap after the first. A chip is drawn
        // selected only if its value equals mode, so an unknown mode selects neither.
        for (int index = 0; index < modes.length; index++) {
            String value = modes[index];
            Button option = Ui.chip(
                    host, value.equals("discover") ? "Для тебе" : "Підписки",
                    value.equals(mode));
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0, Ui.dp(host, 48), 1);
            if (index == 0) p.rightMargin = Ui.dp(host, 8);
            picker.addView(option, p);
            option.setOnClickListener(x -> feed(value));
        }
        content().addView(picker, Ui.match());
        Ui.gap(content(), 8);

        LinearLayout posts = Ui.column(host);
        content().addView(posts, Ui.match());
        // An empty cursor requests the first page; first=true allows the empty state.
        loadFeed(mode, "", posts, new HashSet<>(), true);
    }

    private void loadFeed(String mode, String cursor,
                          LinearLayout posts, Set<String> identities, boolean first) {
        // The cursor is URL-encoded before it is added to the query. The third callback rebuilds
        // the whole feed screen.
        host.request(
                () -> host.api.get("/account/previewApi?op=feed&mode=" + mode
                        + "&cursor=" + ApiClient.encode(cursor)),
                data -> {
                    JSONArray values = data.getJSONArray("items");
                    // The empty state appears only when the first page is empty; an empty later
                    // page adds nothing.
                    if (first && values.length() == 0) {
                        empty(posts, "Тут поки тихо",
                                "Підпишись на людей або канали, які тебе цікавлять.");
                    }
                    for (int index = 0; index < values.length(); index++) {
                        org.json.JSONObject item = values.optJSONObject(index);
                        // A non-object entry becomes an unavailable note in its place instead of
                        // being skipped.
                        if (item == null) {
                            posts.addView(note("Цей допис наразі недоступний."),
                                    Ui.match());
                            continue;
                        }
                        // Dedupes on source_type plus id: "user_post:42" seen on page one and
                        // again on page two is skipped the second time. Items without a positive
                        // exact id are not deduped and reach postCard, which shows the unavailable
                        // note.
                        Long id = FeedPostActions.exactNonnegativeLong(item.opt("id"));
                        if (id != null && id > 0L
                                && !identities.add(item.optString("source_type") + ":" + id)) {
                            continue;
                        }
                        postCard(posts, item);
                    }
                    // org.json isNull is also true for a missing key, so a null or absent cursor
                    // ends paging just as an empty one does.
                    String next = data.isNull("cursor") ? "" : data.optString("cursor");
                    if (next.isEmpty()) return;
                    Button more = Ui.button(host, "Показати ще", false);
                    posts.addView(more, Ui.match());
                    more.setOnClickListener(x -> {
                        // The button removes itself, so only one show-more button exists at a
                        // time, and the next page appends below the existing posts with the same
                        // identity set.
                        posts.removeView(more);
                        loadFeed(mode, next, posts, identities, false);
                    });
                },
                () -> feed(mode));
    }

    private void postCard(LinearLayout parent, org.json.JSONObject post) {
        String source = post.optString("source_type");
        Long feedPostId = FeedPostActions.exactNonnegativeLong(post.opt("id"));
        // Only user_post and channel_post sources with a positive exact id get a full card;
        // anything else becomes a padded unavailable note.
        if (!(source.equals("user_post") || source.equals("channel_post"))
                || feedPostId == null || feedPostId <= 0L) {
            TextView invalid = note("Цей допис наразі недоступний.");
            invalid.setPadding(0, Ui.dp(host, 12), 0, Ui.dp(host, 12));
            parent.addView(invalid, Ui.match());
            return;
        }
        LinearLayout card = Ui.column(host);
        card.setPadding(0, Ui.dp(host, 8), 0, Ui.dp(host, 8));
        LinearLayout.LayoutParams p = Ui.match();
        p.bottomMargin = Ui.dp(host, 8);
        parent.addView(card, p);
        boolean channel = post.optString("source_type").equals("channel_post");
        String author = post.optString("name");
        LinearLayout row = Ui.row(host);
        row.addView(
                avatar(author, post.optString("photo"), 40), new LinearLayout.LayoutParams(
                        Ui.dp(host, 40), Ui.dp(host, 40)));
        LinearLayout copy = Ui.column(host);
        copy.setPadding(Ui.dp(host, 10), 0, Ui.dp(host, 6), 0);
        TextView heading = Ui.title(host, author, 15);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(heading);
        Ui.gap(copy, 5);
        // Channel posts get a channel prefix before the formatted creation time; created is read
        // as seconds.
        String subtitle = (channel ? "Канал · " : "") + date(post.optLong("created"));
        copy.addView(Ui.text(host, subtitle, 11, Ui.MUTED));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(
                Ui.iconButton(host, "more", "Дії з дописом",
                        () -> postActions(post)));
        card.addView(row, Ui.match());
        // A tap on the header row opens the channel for channel posts or the author's profile
        // otherwise.
        row.setOnClickListener(x -> {
            if (channel) {
                host.channel(post.optLong("channel"));
            } else {
                profile(post.optLong("author"));
            }
        });

        Ui.gap(card, 10);
        TextView contentView = Ui.text(host, post.optString("body"), 14, Ui.TEXT);
        contentView.setLineSpacing(Ui.dp(host, 2), 1);
        card.addView(contentView, Ui.match());
        image(card, post.optString("image"));
        Ui.gap(card, 12);

        // User posts get the shared FeedPostActions row, and a tap on the body opens the post by
        // its validated id; the return means the row built below is only for channel posts.
        if (!channel) {
            if (feedPostActions == null) feedPostActions = new FeedPostActions(host);
            card.addView(
                    feedPostActions.create(feedPostId, post), Ui.match());
            contentView.setOnClickListener(x -> host.openPersonalPost(feedPostId));
            return;
        }
        // The channel-post row holds a share icon, a share label and an open-channel link, each at
        // least 48dp tall, with the link taking the remaining width.
        LinearLayout actions = Ui.row(host);
        actions.setMinimumHeight(Ui.dp(host, 48));
        actions.addView(Ui.iconButton(host, "share",
                "Поділитися дописом", () -> share(post)));
        TextView share = Ui.text(host, "Поділитися", 12, Ui.MUTED);
        share.setMinHeight(Ui.dp(host, 48));
        share.setGravity(android.view.Gravity.CENTER_VERTICAL);
        actions.addView(share);
        share.setOnClickListener(x -> share(post));
        if (channel) {
            TextView open = Ui.text(host, "Відкрити канал", 12, Ui.MINT);
            open.setGravity(android.view.Gravity.CENTER_VERTICAL | Gravity.END);
            open.setMinHeight(Ui.dp(host, 48));
            actions.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
            open.setOnClickListener(x -> host.channel(post.optLong("channel")));
        }
        if (!channel) {
            TextView open = Ui.text(host, "Коментарі · Відкрити", 12, Ui.MINT);
            open.setGravity(android.view.Gravity.CENTER_VERTICAL | Gravity.END);
            open.setMinHeight(Ui.dp(host, 48));
            actions.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
            open.setOnClickListener(x -> host.openPersonalPost(post.optLong("id")));
            contentView.setOnClickListener(x -> host.openPersonalPost(post.optLong("id")));
        }
        card.addView(actions, Ui.match());
    }

    private void postActions(org.json.JSONObject post) {
        // Item 0 shares. Item 1 opens the channel for channel posts or the author's profile
        // otherwise.
        host.dialog()
                .setItems(new String[] {
                        "Поділитися", "Відкрити профіль"}, (dialog, which) -> {
                    if (which == 0) {
                        share(post);
                    } else if (post.optString("source_type").equals("channel_post")) {
                        host.channel(post.optLong("channel"));
                    } else {
                        profile(post.optLong("author"));
                    }
                })
                .show();
    }

    private void share(org.json.JSONObject post) {
        String reference = post.optString("url");
        // Only site-relative paths are shared. "/alice/post/7" passes, while "//host/x", an
        // absolute URL or an empty value returns silently, so the text always starts with the
        // fixed origin prepended below.
        if (!reference.startsWith("/") || reference.startsWith("//")) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "https://nimbo.example" + reference);
        host.startActivity(Intent.createChooser(send, "Поділитися дописом"));
    }

    void people() {
        people("");
    }

    void people(String query) {
        // A remembered key per query lets navigation rebuild this exact search.
        host.rememberScreen("people:" + query, () -> people(query));
        host.begin("Пошук", "Люди у Nimbo");
        EditText search = Ui.input(host, "Ім’я або логін");
        search.setText(query);
        content().addView(search, Ui.match());
        Ui.gap(content(), 16);
        LinearLayout results = Ui.column(host);
        content().addView(results, Ui.match());
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only the search key, rebuilds the screen with the trimmed text,
        // which resets the results and paging.
        search.setOnEditorActionListener((view, action, event) -> {
            people(search.getText().toString().trim());
            return true;
        });
        // before=0 requests the first page.
        loadPeople(query, 0, results, true);
    }

    private void loadPeople(String query, long before, LinearLayout results, boolean first) {
        host.request(
                () -> host.api.get("/account/previewApi?op=people&kind=all&query="
                        + ApiClient.encode(query) + "&before=" + before),
                data -> {
                    JSONArray people = data.getJSONArray("results");
                    if (first && people.length() == 0) {
                        empty(results, "Нікого не знайдено",
                                "Спробуй інше ім’я або логін.");
                    }
                    for (int index = 0; index < people.length(); index++) {
                        // Unlike the feed, a non-object entry makes getJSONObject throw a
                        // JSONException out of this callback.
                        org.json.JSONObject person = people.getJSONObject(index);
                        personRow(results, person.optLong("id"), person.optString("fullname"),
                                person.optString("login"), person.optString("lowPhotoUrl"));
                    }
                    // A missing, zero or negative next value ends paging; a positive one becomes
                    // the before value of the next request.
                    long next = data.optLong("next", 0);
                    if (next <= 0) return;
                    Button more = Ui.button(host, "Показати ще", false);
                    results.addView(more, Ui.match());
                    more.setOnClickListener(x -> {
                        results.removeView(more);
                        loadPeople(query, next, results, false);
                    });
                },
                () -> people(query));
    }

    /**
     * One tappable person row that opens the profile, followed by a 1dp separator inset 64dp, the
     * 52dp avatar plus 12dp padding, so the line starts under the text.
     */
    private void personRow(LinearLayout parent, long user, String name, String login, String photoUrl) {
        LinearLayout row = Ui.row(host);
        row.setPadding(0, Ui.dp(host, 14), 0, Ui.dp(host, 14));
        row.addView(avatar(name, photoUrl, 52), new LinearLayout.LayoutParams(
                Ui.dp(host, 52), Ui.dp(host, 52)));
        LinearLayout copy = Ui.column(host);
        copy.setPadding(Ui.dp(host, 12), 0, Ui.dp(host, 12), 0);
        TextView heading = Ui.title(host, name, 16);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(heading);
        Ui.gap(copy, 5);
        copy.addView(note("@" + login));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.icon(host, "chevron", Ui.MUTED, 18));
        parent.addView(row, Ui.match());
        row.setOnClickListener(x -> profile(user));
        View separator = new View(host);
        separator.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(host, 1));
        p.leftMargin = Ui.dp(host, 64);
        parent.addView(separator, p);
    }

    /**
     * Without appScreens, opens the profile on its posts tab.
     */
    void profile(long user) {
        if (host.appScreens != null) {
            host.appScreens.profile(user);
            return;
        }
        profile(user, "posts");
    }

    void profile(long user, String tab) {
        if (host.appScreens != null) {
            host.appScreens.profile(user);
            return;
        }
        // Any tab other than posts, photos or videos falls back to posts.
        if (!Arrays.asList("posts", "photos", "videos").contains(tab)) {
            tab = "posts";
        }
        // Effectively final copy of the normalized tab for the lambdas below.
        String retryTab = tab;
        host.rememberScreen("profile:" + user + ":" + retryTab, () -> profile(user, retryTab));
        host.begin("Профіль", "");
        // Marks the read as in flight and records the identities that onStart compares before it
        // reruns the read.
        interruptedProfileRead = () -> profile(user, retryTab);
        profileReadAccount = host.api.accountId();
        profileReadAuth = host.api.authIdentity();
        profileReadNavigation = host.navigationIdentity();
        host.request(
                () -> host.api.get("/account/previewApi?op=profile&user=" + user),
                data -> {
                    // The view is cleared only once data arrives, so the loading state stays until
                    // then.
                    content().removeAllViews();
                    org.json.JSONObject profile = data.getJSONObject("profile");
                    // The read finished, so a later stop and start must not rerun it.
                    interruptedProfileRead = null;
                    profileReadPaused = false;
                    org.json.JSONObject relation = data.optJSONObject("relation");
                    // Viewing your own account hides the main header and switches the actions to
                    // settings.
                    boolean self = user == host.api.accountId();
                    host.setMainHeaderVisible(!self);
                    // Clipping is off so the edge-to-edge cover with negative margins and the
                    // overlapping portrait can draw outside the padded bounds.
                    content().setClipChildren(false);
                    content().setClipToPadding(false);

                    LinearLayout hero = Ui.column(host);
                    hero.setClipChildren(false);
                    hero.setClipToPadding(false);
                    // Takes "cover" and falls back to "coverUrl". Only String values count, so a
                    // number or null yields no cover.
                    Object coverValue = profile.opt("cover");
                    String cover = coverValue instanceof String ? (String) coverValue : "";
                    if (cover.isEmpty()) {
                        Object coverUrlValue = profile.opt("coverUrl");
                        cover = coverUrlValue instanceof String ? (String) coverUrlValue : "";
                    }
                    boolean noCover = cover.isEmpty();
                    // The cover is 144dp with an image and 64dp without, and the frame adds 44dp
                    // below it for the portrait overhang and inline actions.
                    int coverHeight = Ui.dp(host, noCover ? 64 : 144);
                    FrameLayout coverFrame = new FrameLayout(host);
                    LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
                            -1, coverHeight + Ui.dp(host, 44));
                    // Negative margins cancel the content padding so the cover reaches the screen
                    // edges and the top.
                    coverParams.leftMargin = -content().getPaddingLeft();
                    coverParams.rightMargin = -content().getPaddingRight();
                    coverParams.topMargin = -content().getPaddingTop();
                    hero.addView(coverFrame, coverParams);
                    View coverView;
                    if (noCover) {
                        coverView = new View(host);
                        coverView.setImportantForAccessibility(
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    } else {
                        ImageView cover_image = new ImageView(host);
                        cover_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        cover_image.setAdjustViewBounds(false);
                        cover_image.setContentDescription("Обкладинка профілю");
                        host.loadImage(cover, cover_image);
                        coverView = cover_image;
                    }
                    coverView.setBackground(Ui.backdrop(host));
                    coverFrame.addView(
                            coverView, new FrameLayout.LayoutParams(-1, coverHeight));
                    FrameLayout portrait = avatar(profile.optString("name"), profile.optString("photo"), 80);
                    portrait.setPadding(Ui.dp(host, 3), Ui.dp(host, 3),
                            Ui.dp(host, 3), Ui.dp(host, 3));
                    portrait.setBackground(Ui.shape(host, Ui.BG, 44));
                    FrameLayout.LayoutParams portraitParams = new FrameLayout.LayoutParams(
                            Ui.dp(host, 86), Ui.dp(host, 86),
                            Gravity.TOP | Gravity.START);
                    portraitParams.leftMargin = Ui.dp(host, 12);
                    // The 86dp portrait (80dp plus 3dp padding each side) starts 42dp above the
                    // cover's bottom. With a 144dp cover it spans 102 to 188dp, ending exactly at
                    // the frame's 188dp bottom; with 64dp it spans 22 to 108dp.
                    portraitParams.topMargin = coverHeight - Ui.dp(host, 42);
                    coverFrame.addView(portrait, portraitParams);

                    float fontScale = host.getResources().getConfiguration().fontScale;
                    // Compact layout only on your own profile at font scale 1.15 or less; the
                    // actions then sit inside the cover frame.
                    boolean compact = self && fontScale <= 1.15f;
                    Ui.gap(hero, 4);
                    TextView heading = Ui.title(host, profile.optString("name"), 21);
                    heading.setMaxLines(2);
                    heading.setEllipsize(TextUtils.TruncateAt.END);
                    hero.addView(heading, Ui.match());
                    Ui.gap(hero, 5);
                    hero.addView(note("@" + profile.optString("login")), Ui.match());
                    String bio = profile.optString("bio");
                    if (!bio.isEmpty()) {
                        Ui.gap(hero, 10);
                        TextView bioView = Ui.text(host, bio, 14, Ui.TEXT);
                        bioView.setLineSpacing(Ui.dp(host, 2), 1);
                        hero.addView(bioView, Ui.match());
                    }

                    Ui.gap(hero, 12);
                    LinearLayout counts = Ui.row(host);
                    // Counts come from relation.counts. A missing or inexact value shows a dash,
                    // and the columns open the relation lists only when the counts object exists.
                    org.json.JSONObject count = relation == null
                            ? null : relation.optJSONObject("counts");
                    String[] relationTypes = {"following", "followers", "friends"};
                    int tabIndex = 0;
                    for (String relation_type : relationTypes) {
                        // A divider goes before every column except the first.
                        if (tabIndex++ > 0) {
                            View divider = new View(host);
                            divider.setBackgroundColor(Ui.LINE);
                            counts.addView(divider, new LinearLayout.LayoutParams(
                                    Ui.dp(host, 1), Ui.dp(host, 28)));
                        }
                        LinearLayout column = Ui.column(host);
                        column.setGravity(Gravity.CENTER);
                        Long value = count == null
                                ? null : FeedPostActions.exactNonnegativeLong(
                                count.opt(relation_type));
                        column.addView(Ui.title(host,
                                value == null ? "—" : Long.toString(value), 16));
                        Ui.gap(column, 4);
                        TextView label = Ui.text(host,
                                relation_type.equals("following") ? "Підписки"
                                        : relation_type.equals("followers") ? "Підписники"
                                        : "Друзі", 11, Ui.MUTED);
                        label.setGravity(Gravity.CENTER);
                        column.addView(label);
                        column.setMinimumHeight(Ui.dp(host, 48));
                        counts.addView(
                                column, new LinearLayout.LayoutParams(0, -2, 1));
                        if (count != null) {
                            column.setOnClickListener(
                                    view -> relations(user, relation_type));
                        }
                    }
                    hero.addView(counts, Ui.match());
                    content().addView(hero, Ui.match());

                    if (!compact) Ui.gap(content(), 12);
                    LinearLayout actions = Ui.row(host);
                    if (self) {
                        Button settings = Ui.button(host, "Налаштування", false);
                        actions.addView(settings,
                                new LinearLayout.LayoutParams(0, -2, 1));
                        settings.setOnClickListener(view -> host.showAccountSettings());
                    } else {
                        // Follows when relation is missing or not following, unfollows otherwise;
                        // both success and failure reload the profile so the button reflects the
                        // server state.
                        Button follow = Ui.button(host,
                                relation != null && relation.optBoolean("following")
                                        ? "Відписатися" : "Підписатися", true);
                        actions.addView(follow, new LinearLayout.LayoutParams(0, -2, 1));
                        follow.setOnClickListener(view -> {
                            try {
                                host.request(
                                        () -> host.api.post("/account/previewApi?op=follow",
                                                new org.json.JSONObject().put("user", user)
                                                        .put("active", relation == null
                                                                || !relation.optBoolean("following"))),
                                        result -> profile(user),
                                        () -> profile(user));
                            } catch (Exception ignored) {
                            }
                        });
                        Button message = Ui.button(host, "Написати", false);
                        LinearLayout.LayoutParams mp =
                                new LinearLayout.LayoutParams(0, -2, 1);
                        mp.leftMargin = Ui.dp(host, 8);
                        actions.addView(message, mp);
                        message.setOnClickListener(view -> host.showDirect(user));
                    }
                    // The share icon appears only when CanonicalProfileLink builds a link from the
                    // login.
                    String publicProfileLink
                            = CanonicalProfileLink.fromLogin(profile.optString("login"));
                    if (publicProfileLink != null) {
                        actions.addView(Ui.iconButton(host, "share",
                                "Поділитися профілем",
                                () -> shareProfile(profile, publicProfileLink)));
                    }
                    if (compact) {
                        FrameLayout.LayoutParams inlineActions =
                                new FrameLayout.LayoutParams(-1, Ui.dp(host, 48),
                                        Gravity.TOP | Gravity.END);
                        // 110dp clears the 12dp margin plus the 86dp portrait. A top of
                        // coverHeight minus 4dp places the 48dp row at 140 to 188dp for a 144dp
                        // cover, inside the 44dp strip below it.
                        inlineActions.leftMargin = Ui.dp(host, 110);
                        inlineActions.rightMargin = Ui.dp(host, 12);
                        inlineActions.topMargin = coverHeight - Ui.dp(host, 4);
                        coverFrame.addView(actions, inlineActions);
                    } else {
                        content().addView(actions, Ui.match());
                    }

                    Ui.gap(content(), 14);
                    LinearLayout selector = Ui.row(host);
                    Button[] tabs = new Button[3];
                    String[] tabValues = {"posts", "photos", "videos"};
                    String[] tabLabels = {"Дописи", "Фото", "Відео"};
                    for (int index = 0; index < tabs.length; index++) {
                        Button choice = Ui.chip(host, tabLabels[index], false);
                        choice.setTextSize(13);
                        choice.setSingleLine(true);
                        choice.setEllipsize(TextUtils.TruncateAt.END);
                        choice.setPadding(Ui.dp(host, 8), Ui.dp(host, 8),
                                Ui.dp(host, 8), Ui.dp(host, 8));
                        choice.setContentDescription(tabLabels[index]);
                        tabs[index] = choice;
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                                0, Ui.dp(host, 48), 1);
                        if (index > 0) p.leftMargin = Ui.dp(host, 4);
                        selector.addView(choice, p);
                    }
                    content().addView(selector, Ui.match());
                    Ui.gap(content(), 8);
                    LinearLayout panel = Ui.column(host);
                    content().addView(panel, Ui.match());
                    JSONArray posts = data.getJSONArray("posts");
                    // Identities at mount time; tab clicks made after any of them change are
                    // ignored by profileTab.
                    long mountedAccount = host.api.accountId();
                    long mountedAuth = host.api.authIdentity();
                    long mountedNavigation = host.navigationIdentity();
                    for (int index = 0; index < tabs.length; index++) {
                        String value = tabValues[index];
                        Button choice = tabs[index];
                        choice.setOnClickListener(view -> profileTab(user, value, panel, posts, profile,
                                tabs, mountedAccount, mountedAuth, mountedNavigation, false));
                    }
                    // The initial render passes first=true because the panel was only just added
                    // and may not be attached yet.
                    profileTab(user, retryTab, panel, posts, profile, tabs,
                            mountedAccount, mountedAuth, mountedNavigation, true);
                },
                () -> profile(user, retryTab));
    }

    private void profileTab(long user, String tab, LinearLayout panel, JSONArray posts, JSONObject profile,
                            Button[] tabs, long mountedAccount, long mountedAuth, long mountedNavigation,
                            boolean first) {
        // Only switch tabs while the same session and navigation state is still current.
        if (!host.api.hasSession()
                || host.api.accountId() != mountedAccount
                || host.api.authIdentity() != mountedAuth
                || host.navigationIdentity() != mountedNavigation
                || !(first || host.isForeground() && panel.isAttachedToWindow())) {
            // The first render skips only the foreground and attachment checks; the session and
            // identity checks always apply.
            return;
        }
        // Closes the previous tab's grid; this also clears any pending profile rerun.
        closeSurfaces();
        // Images inside the panel are released before their views are removed.
        host.releaseImagesWithin(panel);
        panel.removeAllViews();
        String[] tabValues = {"posts", "photos", "videos"};
        for (int index = 0; index < tabs.length; index++) {
            boolean active = tabValues[index].equals(tab);
            tabs[index].setSelected(active);
            tabs[index].setTextColor(active ? Ui.ON_ACCENT : Ui.TEXT);
            tabs[index].setBackground(active ? Ui.accent(host, 24)
                    : Ui.surface(host, 24));
        }
        // Replaces, rather than adds, the history entry so going back returns to this tab without
        // stacking entries.
        host.replaceCurrentScreen(
                "profile:" + user + ":" + tab, () -> profile(user, tab));
        if (tab.equals("posts")) {
            renderProfilePosts(panel, posts, profile, false);
            return;
        }
        // The grid is created now but mounted in a posted task after this pass. The task skips
        // mounting if a newer tab replaced profileMediaGrid, the session or identities changed, or
        // the panel was detached.
        ProfileMediaGrid grid = new ProfileMediaGrid(host, user, panel,
                tab.equals("videos") ? ProfileMediaGrid.Kind.VIDEOS
                        : ProfileMediaGrid.Kind.PHOTOS, host::openGalleryItem);
        profileMediaGrid = grid;
        panel.post(() -> {
            if (profileMediaGrid == grid
                    && host.api.hasSession()
                    && host.api.accountId() == mountedAccount
                    && host.api.authIdentity() == mountedAuth
                    && host.navigationIdentity() == mountedNavigation
                    && panel.isAttachedToWindow()) {
                grid.mount();
            }
        });
    }

    /**
     * Renders profile posts through postCard. Each valid item is copied by reparsing its JSON
     * text, so the shared posts array stays unchanged for later tab switches. The copy gets the
     * author fields and a share path "/" plus the encoded login, "/post/" and the id, which share
     * accepts.
     */
    private void renderProfilePosts(LinearLayout panel, JSONArray posts, org.json.JSONObject profile, boolean imagesOnly) {
        panel.removeAllViews();
        int rendered = 0;
        for (int index = 0; index < posts.length(); index++) {
            org.json.JSONObject item = posts.optJSONObject(index);
            if (item == null
                    || (imagesOnly && item.optString("image").isEmpty())) {
                continue;
            }
            try {
                Long id = FeedPostActions.exactNonnegativeLong(item.opt("id"));
                // Items with an invalid id pass through unchanged; postCard turns them into the
                // unavailable note, and they still count as rendered.
                org.json.JSONObject enriched = id == null || id <= 0L ? item
                        : new org.json.JSONObject(item.toString())
                        .put("source_type", "user_post")
                        .put("author", profile.optLong("id"))
                        .put("name", profile.optString("name"))
                        .put("photo", profile.optString("photo"))
                        .put("url", "/" + android.net.Uri.encode(profile.optString(
                                "login")) + "/post/" + id);
                postCard(panel, enriched);
                rendered++;
            } catch (Exception ignored) {
            }
        }
        // The empty state appears only when no item was rendered at all.
        if (rendered == 0) {
            empty(panel,
                    imagesOnly ? "Фото поки немає" : "Дописи поки не опубліковані",
                    "Нові публікації з’являться тут.");
        }
    }

    /**
     * Dialog showing the avatar, name, login and the selectable link. Copy places the link on the
     * clipboard and shows a toast; Share sends it through the system chooser.
     */
    private void shareProfile(org.json.JSONObject profile, String link) {
        LinearLayout content = Ui.column(host);
        content.setPadding(Ui.dp(host, 20), Ui.dp(host, 12),
                Ui.dp(host, 20), Ui.dp(host, 16));
        LinearLayout identity = Ui.row(host);
        identity.addView(avatar(profile.optString("name"), profile.optString("photo"), 56),
                new LinearLayout.LayoutParams(Ui.dp(host, 56), Ui.dp(host, 56)));
        LinearLayout copy = Ui.column(host);
        copy.setPadding(Ui.dp(host, 12), 0, 0, 0);
        copy.addView(Ui.title(host, profile.optString("name"), 17));
        copy.addView(note("@" + profile.optString("login")));
        identity.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(identity, Ui.match());
        Ui.gap(content, 16);
        TextView address = Ui.text(host, link, 13, Ui.MUTED);
        address.setTextIsSelectable(true);
        content.addView(address, Ui.match());
        host.dialog()
                .setTitle("Поділитися профілем").setView(content)
                .setNegativeButton("Закрити", null)
                .setNeutralButton("Копіювати", (dialog, which) -> {
                    android.content.ClipboardManager clipboard
                            = (android.content.ClipboardManager) host.getSystemService(
                            android.content.Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText(
                            "Профіль Nimbo", link));
                    Toast.makeText(host, "Посилання скопійовано",
                            Toast.LENGTH_SHORT).show();
                })
                .setPositiveButton("Поділитися", (dialog, which) -> {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, link);
                    host.startActivity(Intent.createChooser(send, "Поділитися профілем"));
                }).show();
    }

    void relations(long user, String kind) {
        host.rememberScreen("relations:" + user + ":" + kind, () -> relations(user, kind));
        // Any kind other than followers or friends gets the following title.
        host.begin(kind.equals("followers") ? "Підписники"
                : kind.equals("friends") ? "Друзі" : "Підписки", "");
        LinearLayout results = Ui.column(host);
        content().addView(results, Ui.match());
        // before=0 requests the first page.
        loadRelations(user, kind, 0, results);
    }

    private void loadRelations(long user, String kind, long before, LinearLayout results) {
        host.request(
                () -> host.api.get("/account/socialApi?op=people&user=" + user
                        + "&kind=" + kind + "&before=" + before),
                data -> {
                    JSONArray people = data.getJSONArray("people");
                    // before being 0 marks the first page, so only an empty first page shows the
                    // empty state, with no detail line.
                    if (before == 0 && people.length() == 0) {
                        empty(results, "Тут поки тихо", "");
                    }
                    for (int index = 0; index < people.length(); index++) {
                        org.json.JSONObject person = people.getJSONObject(index);
                        personRow(
                                results,
                                person.optLong("id"),
                                person.optString("fullname"),
                                person.optString("login"),
                                person.optString("lowPhotoUrl"));
                    }
                    // A positive next value is passed as before for the following page; anything
                    // else ends paging.
                    long next = data.optLong("next", 0);
                    if (next <= 0) {
                        return;
                    }
                    Button more = Ui.button(host, "Показати ще", false);
                    results.addView(more, Ui.match());
                    more.setOnClickListener(view -> {
                        results.removeView(more);
                        loadRelations(user, kind, next, results);
                    });
                },
                () -> relations(user, kind));
    }
}
