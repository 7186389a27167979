/*
 * Builds the post screens: a detail view of one post with its photos, its like/share/repost
 * actions and its comment thread with a reply composer; a composer for new posts and reposts; and
 * a text-only editor for the user's own posts. Each screen starts with host.begin, fills
 * host.content and pins its input controls with host.setStickyFooter. Every write request
 * (comment, reaction, publish) first sets mutationPending, mutationBinding and reconcile, and both
 * result callbacks clear the flag. A write the user leaves unresolved can then be checked from
 * onStart. Failed writes are never retried; instead the uncertain dialog sends the user to a
 * screen where they can check the outcome. render caches the user's own post so that the editor
 * can show its author, privacy and photo, but the editor reuses it only for the same account, auth
 * identity and post id.
 */
package chat.chipter.android;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state that lasts across screen rebuilds: the image picker, the cached own post and the
 * pending-write markers. The host must forward onStart, onActivityResult and clearPrivateMemory
 * for that state to work.
 */
final class PostScreens {
    private final MainActivity host;
    /**
     * The only picker used by the composer; publish checks isPending so that a post is not sent
     * while a chosen photo is still being handled.
     */
    private final PersonalImagePicker picker;
    // Last rendered own post; the editor reuses it only for the same account and session.
    private JSONObject lastOwnedPost;
    /**
     * Account and auth identity recorded when lastOwnedPost was cached; editingPresentation
     * compares both with the current session before it reuses the post.
     */
    private long lastOwnedAccount;
    private long lastOwnedAuth;
    // A write request is in flight; onStart asks the user to check its outcome.
    private PickerBinding mutationBinding;
    /**
     * Both result callbacks of every write clear this flag, so if it is still true in onStart,
     * neither callback has run yet.
     */
    private boolean mutationPending;
    /**
     * The screen that shows the outcome of the pending write: post detail for a comment or a
     * reaction, and the user's own profile for a new post, whose id is unknown until the server
     * acknowledges it.
     */
    private Runnable reconcile;

    PostScreens(MainActivity host) {
        this.host = host;
        picker = new PersonalImagePicker(host);
    }

    /**
     * When host.appScreens is set, the request is handed over there, even for a non-positive id.
     * Otherwise it registers "post:<id>" with a rebuild lambda and fetches the post through
     * item.get. detail(postId) is also passed as host.request's third argument.
     */
    void detail(long postId) {
        if (host.appScreens != null) {
            host.appScreens.post("user_post", postId);
            return;
        }
        if (postId <= 0)
            return;
        host.rememberScreen("post:" + postId, () -> detail(postId));
        host.begin("Допис", "");
        host.setSecondaryChrome();
        host.request(() -> host.api.authenticatedForm("/api/v2/method/item.get", form("itemId", postId)),
                post -> {
                    JSONArray items = post.getJSONArray("items");
                    // A reply is accepted only if it holds exactly one item with the requested id.
                    // For example, asking for post 5 and receiving two items, or one item with id
                    // 7, throws and renders nothing.
                    if (items.length() != 1 || items.getJSONObject(0).optLong("id") != postId)
                        throw new JSONException("Post mismatch");
                    render(postId, items.getJSONObject(0));
                },
                () -> detail(postId));
    }

    /**
     * Lays out the detail screen from top to bottom: author row, body, main photo, optional
     * gallery, action bar, comment list and a sticky reply composer. Every callback captures
     * postId so that it can rebuild this same screen.
     */
    private void render(long postId, JSONObject p) {
        LinearLayout c = host.content;
        JSONObject owner = p.optJSONObject("owner");
        long author = p.optLong("fromUserId");
        // optString uses the owner's fullname only when the fromUserFullname key is absent, so a
        // present but empty fromUserFullname shows an empty name.
        String name = p.optString("fromUserFullname", owner == null ? "" : owner.optString("fullname"));
        // Only posts written by the signed-in account are cached, which keeps editingPresentation
        // from ever returning someone else's post.
        if (author == host.api.accountId()) {
            lastOwnedPost = p;
            lastOwnedAccount = host.api.accountId();
            lastOwnedAuth = host.api.authIdentity();
        }
        LinearLayout author_row = Ui.row(host);
        author_row.setMinimumHeight(Ui.dp(host, 48));
        FrameLayout av = Ui.avatar(host, name, 40);
        host.bindAvatar(av, p.optString("fromUserPhoto",
                owner == null ? "" : owner.optString("lowPhotoUrl")));
        author_row.addView(av, new LinearLayout.LayoutParams(Ui.dp(host, 40), Ui.dp(host, 40)));
        LinearLayout ad = Ui.column(host);
        ad.setPadding(Ui.dp(host, 12), 0, 0, 0);
        ad.addView(Ui.title(host, name, 14));
        gap(ad, 4);
        // createAt is in seconds and is scaled to milliseconds for formatting; for example,
        // 1700000000 becomes 1700000000000.
        ad.addView(Ui.text(host, NativeDates.format("dd MMM · HH:mm", p.optLong("createAt") * 1000L), 11,
                Ui.MUTED));
        author_row.addView(ad, new LinearLayout.LayoutParams(0, -2, 1));
        // The actions menu exists only on the user's own posts. The listener set on it opens the
        // edit/delete choice.
        if (author == host.api.accountId()) {
            FrameLayout menu = Ui.iconButton(host, "more", "Дії з дописом", () -> {
            });
            author_row.addView(menu, new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48)));
            menu.setOnClickListener(view -> showPostActions(postId, view));
        }
        c.addView(author_row);
        author_row.setOnClickListener(view -> openAuthorProfile(author, view));
        gap(c, 10);
        TextView body = Ui.text(host, plain(p.optString("post")), 15, Ui.TEXT);
        body.setTextIsSelectable(true);
        body.setLineSpacing(Ui.dp(host, 2), 1f);
        c.addView(body, Ui.match());
        String img = p.optString("imgUrl");
        if (!img.isEmpty()) {
            gap(c, 10);
            AspectRatioImageView photo = new AspectRatioImageView(host, "Фото допису");
            photo.setBackground(Ui.surface(host, 12));
            photo.setClipToOutline(true);
            c.addView(photo, new LinearLayout.LayoutParams(-1, -2));
            host.loadImage(img, photo);
            photo.setOnClickListener(view -> openPhoto(img, view));
        }
        // Extra images are fetched only when the post reports some. The main image URL is passed
        // along so that the gallery strip does not repeat it.
        if (p.optInt("imagesCount") > 0) {
            LinearLayout gallery = Ui.column(host);
            c.addView(gallery, Ui.match());
            loadImages(postId, img, gallery);
        }
        gap(c, 12);
        divider(c);
        LinearLayout act = Ui.row(host);
        // The heart turns red only when myLike is set and myLikeType is 0, which is the reaction
        // type sendReaction sends.
        LinearLayout like = compactAction(
                "heart", String.valueOf(p.optInt("likesCount")),
                flag(p, "myLike") && p.optInt("myLikeType") == 0
                        ? Ui.DANGER
                        : Ui.TEXT);
        act.addView(like, new LinearLayout.LayoutParams(0, Ui.dp(host, 48), 1));
        like.setContentDescription("Вподобати або прибрати вподобання");
        like.setOnClickListener(view -> sendReaction(postId, like));
        LinearLayout comments = compactAction(
                "chat", String.valueOf(p.optInt("commentsCount")), Ui.TEXT);
        // The comment counter has no click listener; removing its focus keeps it out of keyboard
        // navigation while it still reads its count aloud.
        comments.setFocusable(false);
        comments.setContentDescription(p.optInt("commentsCount") + " коментарів");
        act.addView(comments, new LinearLayout.LayoutParams(0, Ui.dp(host, 48), 1));
        LinearLayout dm = compactAction("send", "", Ui.TEXT);
        LinearLayout share = compactAction(
                "share", String.valueOf(p.optInt("rePostsCount")),
                flag(p,
                        "myRePost")
                                ? Ui.MINT
                                : Ui.TEXT);
        dm.setContentDescription("Поділитися дописом");
        share.setContentDescription("Поширити допис · " + p.optInt("rePostsCount"));
        act.addView(dm, new LinearLayout.LayoutParams(0, Ui.dp(host, 48), 1));
        act.addView(share, new LinearLayout.LayoutParams(0, Ui.dp(host, 48), 1));
        c.addView(act, Ui.match());
        divider(c);
        // The send icon shares a link to the post through the system chooser. The repost icon
        // opens the composer in repost mode for this post.
        dm.setOnClickListener(view -> share(p));
        share.setOnClickListener(view -> compose(postId));
        gap(c, 14);
        c.addView(Ui.title(host, "Коментарі", 15));
        gap(c, 10);
        LinearLayout comment_list = Ui.column(host);
        c.addView(comment_list, Ui.match());
        // A one-element array lets the reply callbacks change the reply target after render has
        // returned. 0 means a plain comment, and a positive value is the user id being replied to.
        long[] reply_to = { 0 };
        TextView replying = Ui.text(host, "", 12, Ui.MINT);
        // 8 is View.GONE, so the reply banner takes no space until a reply is chosen.
        replying.setVisibility(8);
        replying.setMinHeight(Ui.dp(host, 48));
        replying.setGravity(Gravity.CENTER_VERTICAL);
        EditText reply_input = Ui.input(host, "Напиши коментар…");
        reply_input.setSingleLine(false);
        reply_input.setMaxLines(3);
        reply_input.setMinHeight(Ui.dp(host, 48));
        reply_input.setTextSize(14);
        reply_input.setBackground(Ui.surface(host, 22));
        reply_input.setPadding(Ui.dp(host, 14), Ui.dp(host, 10), Ui.dp(host, 14), Ui.dp(host, 10));
        // Choosing "reply" on a comment sets the target to that comment's writer and shows a
        // banner. Tapping the banner, handled below, resets the target to 0.
        loadComments(postId, author, comment_list, reply -> {
            reply_to[0] = reply.optLong("fromUserId");
            JSONObject replyOwner = reply.optJSONObject("owner");
            replying.setText("Відповідь для "
                    + (replyOwner == null ? "користувача"
                            : replyOwner.optString("fullname", replyOwner.optString("username")))
                    + " · Скасувати");
            replying.setVisibility(View.VISIBLE);
            reply_input.requestFocus();
        });
        replying.setOnClickListener(view -> {
            reply_to[0] = 0;
            replying.setVisibility(8);
        });
        LinearLayout composer = footer();
        LinearLayout composer_inner = footerInner(composer);
        composer_inner.addView(replying, Ui.match());
        LinearLayout composer_row = Ui.row(host);
        composer_row.addView(reply_input, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout send = compactAction("send", "", Ui.MINT);
        send.setContentDescription("Надіслати коментар");
        composer_row.addView(send, new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48)));
        composer_inner.addView(composer_row, Ui.match());
        host.setStickyFooter(composer);
        // The click reads reply_to only at send time, so the latest reply choice or cancel is what
        // gets sent.
        send.setOnClickListener(view -> sendComment(postId, reply_input, reply_to, send));
    }

    /**
     * On failure, adds a retry button that clears the container before it loads again, so a second
     * try never stacks a strip under the old button.
     */
    private void loadImages(long pid, String primary, LinearLayout c) {
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/item.getImages", form("itemId", pid)),
                images -> onImagesLoaded(c, primary, pid, images),
                error -> {
                    Button retry = Ui.button(host, "Завантажити фото", false);
                    c.addView(retry, Ui.match());
                    retry.setOnClickListener(view -> {
                        c.removeAllViews();
                        loadImages(pid, primary, c);
                    });
                });
    }

    /**
     * The limit check runs before any view is added, so a reply with more than 100 entries throws
     * and leaves the container empty.
     */
    private void onImagesLoaded(LinearLayout c, String primary, long pid, JSONObject images) throws Exception {
        JSONArray items = images.getJSONArray("items");
        if (items.length() > 100)
            throw new JSONException("Image limit");
        HorizontalScrollView scroller = new HorizontalScrollView(host);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = Ui.row(host);
        scroller.addView(strip);
        c.addView(scroller, Ui.match());
        // The main photo is already shown above, so it is skipped here along with duplicates.
        HashSet<String> seen = new HashSet<>();
        if (!primary.isEmpty())
            seen.add(primary);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // An image is kept only if it belongs to this post, has a positive id and has removeAt
            // equal to 0, meaning it is not marked removed.
            if (item.optLong("toItemId") == pid && item.optLong("id") > 0 && item.optLong("removeAt") == 0) {
                // originImgUrl is used only when the imgUrl key is absent.
                String address = item.optString("imgUrl", item.optString("originImgUrl"));
                // seen.add returns false for a URL already present. Two entries with the same
                // address therefore give one thumbnail, and the main photo gives none.
                if (!address.isEmpty() && seen.add(address)) {
                    ImageView image = new ImageView(host);
                    image.setContentDescription("Фото у дописі");
                    image.setBackground(Ui.surface(host, 16));
                    image.setClipToOutline(true);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(Ui.dp(host, 220),
                            Ui.dp(host, 190));
                    layout.rightMargin = Ui.dp(host, 10);
                    strip.addView(image, layout);
                    host.loadImage(address, image);
                    image.setOnClickListener(view -> openImage(address, view));
                }
            }
        }
    }

    /**
     * Loads the comment page and renders each entry in server order. An empty page shows an
     * invitation to comment, and a failure adds a retry button that clears the list and loads
     * again.
     */
    private void loadComments(long pid, long postAuthor, LinearLayout list, Consumer<JSONObject> onReply) {
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/item.getComments", form("itemId", pid)),
                loaded -> {
                    JSONArray items = loaded.getJSONObject("comments").getJSONArray("comments");
                    if (items.length() == 0)
                        list.addView(Ui.text(host, "Будь першим, хто залишить коментар.", 13, Ui.MUTED));
                    for (int i = 0; i < items.length(); i++)
                        comment(list, pid, postAuthor, items.getJSONObject(i), onReply);
                    // 70 or more comments are taken as a full page, which may have left older
                    // comments out. verifyCommentRemoved uses the same threshold.
                    if (items.length() >= 70)
                        list.addView(Ui.text(host, "Показано останні 70 коментарів.", 12, Ui.MUTED));
                },
                error -> {
                    Button retry = Ui.button(host, "Завантажити коментарі ще раз", false);
                    list.addView(retry, Ui.match());
                    retry.setOnClickListener(view -> {
                        list.removeAllViews();
                        loadComments(pid, postAuthor, list, onReply);
                    });
                });
    }

    /**
     * Builds one comment: avatar, name and time, a text bubble, an optional "in reply to" line and
     * a reply link. It attaches long-press removal only when the user may remove the comment.
     */
    private void comment(LinearLayout list, long pid, long postAuthor, JSONObject entry,
            Consumer<JSONObject> onReply) {
        JSONObject owner = entry.optJSONObject("owner");
        long writer = entry.optLong("fromUserId");
        String name = "Користувач";
        // The username is used only when the fullname key is missing. A blank result, for example
        // fullname "  ", keeps the "Користувач" default.
        String shown = owner == null ? "Користувач" : owner.optString("fullname", owner.optString("username"));
        if (!shown.trim().isEmpty())
            name = shown;
        LinearLayout item = Ui.column(host);
        LinearLayout row = Ui.row(host);
        row.setGravity(Gravity.TOP);
        FrameLayout av = Ui.avatar(host, name, 32);
        row.addView(av, new LinearLayout.LayoutParams(Ui.dp(host, 32), Ui.dp(host, 32)));
        // A photo is bound only when the owner has one, so the initials avatar stays otherwise.
        if (owner != null && !owner.optString("lowPhotoUrl").isEmpty())
            host.bindAvatar(av, owner.optString("lowPhotoUrl"));
        LinearLayout body = Ui.column(host);
        LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(0, -2, 1);
        bodyLayout.leftMargin = Ui.dp(host, 10);
        row.addView(body, bodyLayout);
        item.addView(row, Ui.match());
        LinearLayout heading = Ui.row(host);
        heading.setGravity(Gravity.TOP);
        heading.addView(Ui.title(host, name, 12), new LinearLayout.LayoutParams(0, -2, 1));
        TextView time = Ui.text(host, entry.optString("timeAgo"), 10, Ui.MUTED);
        time.setMaxWidth(Ui.dp(host, 110));
        LinearLayout.LayoutParams timeLayout = new LinearLayout.LayoutParams(-2, -2);
        timeLayout.leftMargin = Ui.dp(host, 8);
        heading.addView(time, timeLayout);
        body.addView(heading, Ui.match());
        gap(body, 5);
        LinearLayout bubble = Ui.column(host);
        bubble.setBackground(Ui.surface(host, 14));
        bubble.setPadding(Ui.dp(host, 10), Ui.dp(host, 8), Ui.dp(host, 10), Ui.dp(host, 8));
        TextView text = Ui.text(host, plain(entry.optString("comment")), 14, Ui.TEXT);
        text.setTextIsSelectable(true);
        bubble.addView(text, Ui.match());
        body.addView(bubble, Ui.match());
        // The "in reply to" line shows replyToFullname, or replyToUserUsername when that key is
        // absent, only for positive reply targets.
        if (entry.optLong("replyToUserId") > 0) {
            gap(body, 5);
            body.addView(Ui.text(host, "У відповідь "
                    + entry.optString("replyToFullname", entry.optString("replyToUserUsername")), 11, Ui.MUTED));
        }
        TextView reply = Ui.text(host, "Відповісти", 12, Ui.MINT);
        reply.setMinHeight(Ui.dp(host, 48));
        reply.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(reply, Ui.match());
        reply.setOnClickListener(view -> onReply.accept(entry));
        LinearLayout.LayoutParams itemLayout = Ui.match();
        itemLayout.bottomMargin = Ui.dp(host, 10);
        list.addView(item, itemLayout);
        // Only the comment's writer or the post's author may remove it.
        if (writer != host.api.accountId() && postAuthor != host.api.accountId())
            return;
        // confirmCommentRemoval returns true, which marks the long click as consumed.
        item.setOnLongClickListener(view -> confirmCommentRemoval(entry, pid));
    }

    /**
     * Asks for confirmation, then runs removeComment. Any success response goes on to
     * verifyCommentRemoved. An error, such as the 401 or error code 101 that removeComment
     * rethrows, opens the uncertain dialog.
     */
    private boolean confirmCommentRemoval(JSONObject entry, long pid) {
        host.dialog()
                .setTitle("Видалити коментар?")
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Видалити", (dialog, which) -> host.runRequest(() -> removeComment(entry),
                        removed -> verifyCommentRemoved(pid, entry.optLong("id")),
                        error -> uncertain("Видалення коментаря не підтверджено", () -> detail(pid))))
                .show();
        return true;
    }

    /**
     * A 401, or a 200 carrying error code 101, is rethrown so that it reaches the error path. Any
     * other ApiException turns into an empty result, so the flow goes on to verification.
     */
    private JSONObject removeComment(JSONObject entry) throws Exception {
        try {
            return host.api.authenticatedForm("/api/v2/method/comments.remove",
                    form("commentId", entry.optLong("id"), "itemType", 2));
        } catch (ApiClient.ApiException e) {
            if (e.status == 401 || e.status == 200 && e.errorCode == 101)
                throw e;
            // Other failures are settled by re-reading the comment list.
            return new JSONObject();
        }
    }

    /**
     * Re-reads the comment page to settle whether the removal took effect. It shows the post only
     * when the comment is provably absent.
     */
    private void verifyCommentRemoved(long pid, long commentId) {
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/item.getComments", form("itemId", pid)),
                loaded -> {
                    JSONArray items = loaded.getJSONObject("comments").getJSONArray("comments");
                    // oldest tracks the smallest id on the page. For example, a page of 70
                    // comments with ids 200 to 269 and a removed comment with id 150 gives oldest
                    // 200 > 150, which is inconclusive. An empty page leaves oldest at
                    // Long.MAX_VALUE, but its length 0 is under 70, so absence counts as
                    // confirmed.
                    long oldest = Long.MAX_VALUE;
                    for (int i = 0; i < items.length(); i++) {
                        long id = items.getJSONObject(i).optLong("id");
                        oldest = Math.min(oldest, id);
                        if (id == commentId) {
                            uncertain("Коментар досі відображається", () -> detail(pid));
                            return;
                        }
                    }
                    // A full page that starts after the comment cannot show whether it is gone.
                    if (items.length() >= 70 && oldest > commentId) {
                        uncertain("Неможливо підтвердити видалення за поточною сторінкою коментарів",
                                () -> detail(pid));
                        return;
                    }
                    detail(pid);
                },
                error -> uncertain("Не вдалося перевірити видалення", () -> detail(pid)));
    }

    /**
     * Ignores text that is empty after trimming. Otherwise it locks the input and button, marks a
     * write pending and posts comments.new with the current reply target. Success requires a
     * positive commentId, and the screen is then rebuilt to show the new comment.
     */
    private void sendComment(long pid, EditText input, long[] reply_to, LinearLayout button) {
        String text = input.getText().toString().trim();
        if (text.isEmpty())
            return;
        // The reply target is copied before the request, so cancelling or changing the reply while
        // it is in flight does not affect what is sent.
        long receiver = reply_to[0];
        button.setEnabled(false);
        input.setEnabled(false);
        // The pending markers are set before the request starts, so onStart can offer a check if
        // the app is left before either callback runs.
        mutationBinding = new PickerBinding(host);
        mutationPending = true;
        reconcile = () -> detail(pid);
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/comments.new",
                        form("itemId", pid, "commentText", text, "replyToUserId", receiver, "itemType", 2)),
                accepted -> {
                    mutationPending = false;
                    if (accepted.optLong("commentId") <= 0)
                        throw new JSONException("Comment ACK");
                    detail(pid);
                },
                error -> {
                    mutationPending = false;
                    // On error, only the input is unlocked. The uncertain dialog then points the
                    // user to refresh rather than resend.
                    input.setEnabled(true);
                    uncertain("Надсилання коментаря не підтверджено", () -> detail(pid));
                });
    }

    /**
     * Always sends reaction type 0 for this post, with the like control disabled meanwhile.
     * Success rebuilds the detail view so that the heart colour and count come from the server.
     */
    private void sendReaction(long pid, LinearLayout like) {
        like.setEnabled(false);
        mutationBinding = new PickerBinding(host);
        mutationPending = true;
        reconcile = () -> detail(pid);
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/reactions.make",
                        form("itemId", pid, "reaction", 0)),
                accepted -> {
                    mutationPending = false;
                    detail(pid);
                },
                error -> {
                    mutationPending = false;
                    uncertain("Результат реакції не підтверджено", () -> detail(pid));
                });
    }

    /**
     * repostId 0 builds a new post, and a positive id builds a repost of that post. The id is part
     * of the remembered screen key, so each repost target gets its own key.
     */
    void compose(long repostId) {
        host.rememberScreen("compose-post:" + repostId, () -> compose(repostId));
        boolean repost = repostId > 0;
        host.begin(repost ? "Поширити допис" : "Новий допис", "");
        host.setSecondaryChrome();
        LinearLayout c = host.content;
        LinearLayout privacyRow = Ui.row(host);
        privacyRow.addView(Ui.icon(host, "eye", Ui.MUTED, 20));
        Spinner privacy = new Spinner(host);
        privacy.setBackground(Ui.surface(host, 12));
        privacy.setBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
        privacy.setMinimumHeight(Ui.dp(host, 48));
        privacy.setPadding(Ui.dp(host, 10), 0, Ui.dp(host, 10), 0);
        // The spinner position is sent as postMode: 0 for public, 1 for mutual friends.
        // editIdentity maps accessMode 0 and 1 to the same labels.
        privacy.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_spinner_dropdown_item,
                new String[] { "Публічно", "Взаємні друзі" }));
        LinearLayout.LayoutParams privacyLayout = new LinearLayout.LayoutParams(-2, -2);
        privacyLayout.leftMargin = Ui.dp(host, 8);
        privacyRow.addView(privacy, privacyLayout);
        IdentityHeader author = new IdentityHeader("Твій профіль", "");
        gap(author.details, 5);
        author.details.addView(privacyRow, Ui.match());
        c.addView(author.row, Ui.match());
        // The header shows a placeholder name until the profile request fills it in.
        loadComposerIdentity(author);
        gap(c, 12);
        EditText input = Ui.input(host, repost ? "Додай свої думки…" : "Що нового?");
        input.setSingleLine(false);
        input.setMinLines(5);
        input.setGravity(Gravity.TOP);
        input.setTextSize(16);
        input.setBackgroundColor(0);
        input.setPadding(Ui.dp(host, 2), Ui.dp(host, 8), Ui.dp(host, 2), Ui.dp(host, 8));
        c.addView(input, Ui.match());
        ImageView preview = mediaPreview("Обране фото для допису");
        preview.setVisibility(8);
        LinearLayout.LayoutParams previewLayout = Ui.match();
        previewLayout.topMargin = Ui.dp(host, 10);
        c.addView(preview, previewLayout);
        // Holds the value delivered by the picker. It is empty until a photo is chosen, and
        // publish sends it as postImg.
        String[] photo = { "" };
        LinearLayout bar = footer();
        LinearLayout inner = footerInner(bar);
        TextView status = Ui.text(host, "", 12, Ui.MUTED);
        inner.addView(status);
        LinearLayout row = Ui.row(host);
        LinearLayout addPhoto = compactAction("image", "Додати фото", Ui.TEXT);
        addPhoto.setContentDescription("Додати фото");
        row.addView(addPhoto, new LinearLayout.LayoutParams(0, Ui.dp(host, 48), 1));
        addPhoto.setOnClickListener(view -> choosePhoto(photo, status, preview));
        Button button = Ui.button(host, repost ? "Поширити" : "Опублікувати", true);
        compactPrimary(button);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(0, Ui.dp(host, 48), 1);
        buttonLayout.leftMargin = Ui.dp(host, 8);
        row.addView(button, buttonLayout);
        inner.addView(row, Ui.match());
        host.setStickyFooter(bar);
        button.setOnClickListener(view -> publish(input, photo, repostId, button, addPhoto, privacy));
    }

    /**
     * Refuses while the picker is busy. Nothing is sent when the text is empty, no photo is set
     * and the screen is not a repost, so a repost with no text is still allowed.
     */
    private void publish(EditText input, String[] photo, long repostId, Button button, LinearLayout addPhoto,
            Spinner privacy) {
        String text = input.getText().toString().trim();
        if (picker.isPending()) {
            Toast.makeText(host, "Дочекайся завершення вибору або завантаження фото.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.isEmpty() && photo[0].isEmpty() && repostId == 0)
            return;
        button.setEnabled(false);
        addPhoto.setEnabled(false);
        input.setEnabled(false);
        privacy.setEnabled(false);
        mutationBinding = new PickerBinding(host);
        mutationPending = true;
        // The new post id is unknown until acknowledged, so checking a pending publish goes to the
        // user's own profile.
        reconcile = () -> host.showProfile(host.api.accountId());
        // form turns every value into a string, so repostId 0 goes out as "0" for a plain post.
        Map<String, String> fields = form("groupId", 0, "postMode", privacy.getSelectedItemPosition(),
                "rePostId", repostId, "postText", text, "postImg", photo[0], "feeling", 0);
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/items.new", fields),
                created -> {
                    mutationPending = false;
                    long postId = created.optLong("postId");
                    // Success requires a positive postId, which then opens the new post's detail
                    // screen.
                    if (postId <= 0)
                        throw new JSONException("Post ACK");
                    detail(postId);
                },
                error -> {
                    mutationPending = false;
                    uncertain("Публікацію не підтверджено", () -> host.showProfile(host.api.accountId()));
                });
    }

    /**
     * The account id is captured before the request. The reply is applied only when
     * binding.valid(host) still holds and the profile id matches that account. Errors are ignored
     * and leave the placeholder in place.
     */
    private void loadComposerIdentity(IdentityHeader author) {
        long account = host.api.accountId();
        PickerBinding binding = new PickerBinding(host);
        host.runRequest(() -> host.api.get("/account/previewApi?op=profile&user=" + account),
                loaded -> {
                    if (!binding.valid(host))
                        return;
                    JSONObject profile = loaded.getJSONObject("profile");
                    if (profile.optLong("id") == account) {
                        String name = profile.optString("name").trim();
                        author.bind(name.isEmpty() ? "Твій профіль" : name, profile.optString("photo"));
                    }
                },
                error -> {
                });
    }

    /**
     * When the picker delivers a photo, it becomes the value publish will send. Images held by the
     * preview are released before the new one loads into it.
     */
    private void choosePhoto(String[] photo, TextView status, ImageView preview) {
        picker.choose(selected -> {
            photo[0] = selected;
            status.setText("Фото готове до публікації");
            host.releaseImagesWithin(preview);
            preview.setVisibility(View.VISIBLE);
            host.loadImage(selected, preview);
        });
    }

    /**
     * The flag is cleared before the check, so one pending write gives at most one dialog. The
     * dialog appears only if the binding recorded for that write is still valid and a reconcile
     * target exists.
     */
    void onStart() {
        picker.onStart();
        if (mutationPending) {
            mutationPending = false;
            if (mutationBinding != null && mutationBinding.valid(host) && reconcile != null) {
                uncertain("Результат попередньої дії потребує перевірки", reconcile);
            }
        }
    }

    void onActivityResult(int request, int result, Intent data) {
        picker.onResult(request, result, data);
    }

    /**
     * Resets every per-account value, including the pending write, so neither a later onStart nor
     * the editor can act on data from the previous session.
     */
    void clearPrivateMemory() {
        picker.clear();
        mutationBinding = null;
        reconcile = null;
        mutationPending = false;
        lastOwnedPost = null;
        lastOwnedAccount = 0;
        lastOwnedAuth = 0;
    }

    /**
     * The cached post is looked up before the screen is rebuilt. The editor content comes from
     * postEditor, and a failure passes detail(pid) as the third argument.
     */
    private void edit(long pid) {
        JSONObject cached = editingPresentation(pid);
        host.rememberScreen("edit-post:" + pid, () -> edit(pid));
        host.begin("Редагувати допис", "");
        host.setSecondaryChrome();
        host.request(() -> host.api.get("/account/previewApi?op=postEditor&post=" + pid),
                editor -> bindEditor(pid, cached, editor),
                () -> detail(pid));
    }

    /**
     * Rejects an editor reply for another post. It fills the body with the server text, limited to
     * maxInputCharacters, and requires the revision to be 64 lowercase hex characters before
     * anything is added to the screen. The photo is shown read-only, and only when the cached post
     * has one.
     */
    private void bindEditor(long pid, JSONObject cached, JSONObject editor) throws Exception {
        if (editor.optLong("post") != pid)
            throw new JSONException("Editor mismatch");
        editIdentity(host.content, cached);
        EditText body = Ui.input(host, "Текст допису");
        body.setSingleLine(false);
        body.setMinLines(10);
        body.setGravity(Gravity.TOP);
        body.setTextSize(16);
        body.setBackgroundColor(0);
        body.setPadding(Ui.dp(host, 2), Ui.dp(host, 8), Ui.dp(host, 2), Ui.dp(host, 8));
        body.setText(editor.getString("body"));
        body.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                editor.getJSONObject("limits").getInt("maxInputCharacters")) });
        // This revision goes back unchanged with the save request.
        if (!editor.getString("revision").matches("[a-f0-9]{64}"))
            throw new JSONException("Revision");
        host.content.addView(body, Ui.match());
        if (cached != null && !cached.optString("imgUrl").isEmpty()) {
            gap(host.content, 10);
            ImageView image = mediaPreview("Фото допису · лише перегляд");
            host.content.addView(image, Ui.match());
            host.loadImage(cached.optString("imgUrl"), image);
            gap(host.content, 6);
            host.content.addView(Ui.text(host, "Фото залишається без змін", 11, Ui.MUTED), Ui.match());
        }
        LinearLayout bar = footer();
        // The click listener set just below is the one that is kept, since a view holds a single
        // click listener.
        Button save = action(footerInner(bar), "Зберегти", true, () -> {
        });
        compactPrimary(save);
        host.setStickyFooter(bar);
        save.setOnClickListener(view -> saveEdit(save, pid, body, editor));
    }

    /**
     * Treats Boolean true, any number whose intValue is 1 (including 1.0) and the string "1" as
     * set. Values such as "true", 0 or a missing key count as not set.
     */
    private static boolean flag(JSONObject p, String name) {
        Object value = p.opt(name);
        return Boolean.TRUE.equals(value)
                || value instanceof Number && ((Number) value).intValue() == 1
                || "1".equals(value);
    }

    /**
     * Child 0 is the divider and child 1 is the padded inner column; footerInner depends on that
     * order.
     */
    private LinearLayout footer() {
        LinearLayout bar = Ui.column(host);
        bar.setBackgroundColor(Ui.BG);
        divider(bar);
        LinearLayout inner = Ui.column(host);
        inner.setPadding(Ui.dp(host, 12), Ui.dp(host, 8), Ui.dp(host, 12), Ui.dp(host, 8));
        bar.addView(inner, Ui.match());
        return bar;
    }

    private LinearLayout footerInner(LinearLayout bar) {
        return (LinearLayout) bar.getChildAt(1);
    }

    private Button action(LinearLayout parent, String label, boolean primary, Runnable next) {
        Button button = Ui.button(host, label, primary);
        parent.addView(button, Ui.match());
        button.setOnClickListener(view -> next.run());
        return button;
    }

    /**
     * Builds a 48dp icon-plus-counter control. It reports itself to accessibility services as a
     * Button while clickable and as a TextView otherwise, and it dims to 45% opacity while
     * disabled.
     */
    private LinearLayout compactAction(String icon, String label, int color) {
        LinearLayout action = new LinearLayout(host) {
            @Override
            public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(info);
                info.setClassName((isClickable() ? Button.class : TextView.class).getName());
            }

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setAlpha(enabled ? 1f : 0.45f);
            }
        };
        action.setGravity(Gravity.CENTER);
        action.setFocusable(true);
        action.setMinimumWidth(Ui.dp(host, 48));
        action.setMinimumHeight(Ui.dp(host, 48));
        action.setPadding(Ui.dp(host, 8), 0, Ui.dp(host, 8), 0);
        action.addView(Ui.icon(host, icon, color, 21));
        if (!label.isEmpty()) {
            TextView counter = Ui.text(host, label, 12, Ui.TEXT);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
            layout.leftMargin = Ui.dp(host, 6);
            action.addView(counter, layout);
        }
        return action;
    }

    private void compactPrimary(Button button) {
        button.setTextSize(13);
        button.setMinHeight(Ui.dp(host, 48));
        button.setMinimumHeight(Ui.dp(host, 48));
        button.setBackground(Ui.accent(host, 14));
    }

    private void divider(LinearLayout parent) {
        View line = new View(host);
        line.setBackgroundColor(Ui.LINE);
        parent.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(host, 1)));
    }

    private void gap(LinearLayout parent, int dp) {
        Ui.gap(parent, dp);
    }

    private ImageView mediaPreview(String description) {
        ImageView image = new ImageView(host);
        image.setContentDescription(description);
        image.setBackground(Ui.surface(host, 14));
        image.setClipToOutline(true);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setMinimumHeight(Ui.dp(host, 160));
        image.setMaxHeight(Ui.dp(host, 360));
        return image;
    }

    /**
     * Reads arguments as key, value pairs in order, casting each key to String and passing each
     * value through String.valueOf. For example, form("itemId", 5, "itemType", 2) gives {itemId=5,
     * itemType=2}. An odd argument count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> form(Object... values) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2)
            result.put((String) values[i], String.valueOf(values[i + 1]));
        return result;
    }

    private String plain(String value) {
        return value == null ? "" : value;
    }

    /**
     * The privacy line appears only when the cached post has accessMode 0 or 1. Any other value,
     * or a value that is not a number (read as -1), shows no line.
     */
    private void editIdentity(LinearLayout parent, JSONObject cached) {
        IdentityHeader author = new IdentityHeader(
                cached == null ? "Твій профіль" : postName(cached),
                cached == null ? "" : postPhoto(cached));
        gap(author.details, 5);
        String privacy = "";
        if (cached != null && cached.has("accessMode")) {
            if (cached.optInt("accessMode", -1) == 0)
                privacy = "Публічно";
            else if (cached.optInt("accessMode", -1) == 1)
                privacy = "Взаємні друзі";
        }
        if (!privacy.isEmpty()) {
            author.details.addView(Ui.text(host, privacy, 12, Ui.MUTED), Ui.match());
            gap(author.details, 4);
        }
        author.details.addView(Ui.text(host, "Редагування лише тексту", 11, Ui.MUTED), Ui.match());
        parent.addView(author.row, Ui.match());
        gap(parent, 10);
    }

    /**
     * Returns the cached post only when the account and auth identity match those recorded at
     * caching, the id equals pid and the post's author is the current account. Otherwise it
     * returns null, and the editor falls back to a placeholder identity with no photo.
     */
    private JSONObject editingPresentation(long pid) {
        return lastOwnedPost != null && lastOwnedAccount == host.api.accountId()
                && lastOwnedAuth == host.api.authIdentity()
                && lastOwnedPost.optLong("id") == pid
                && lastOwnedPost.optLong("fromUserId") == host.api.accountId() ? lastOwnedPost : null;
    }

    /**
     * Item 0 opens the editor, and every other choice goes to the delete confirmation.
     */
    private void showPostActions(long pid, View anchor) {
        host.dialog().setTitle("Дії з дописом")
                .setItems(new String[] { "Редагувати допис", "Видалити допис" },
                        (dialog, which) -> {
                            if (which == 0)
                                edit(pid);
                            else
                                deleteOwnedPost(pid);
                        })
                .show();
    }

    /**
     * After confirmation, posts the deletion by id. Success opens the user's own profile, and
     * failure offers to reload the post so the user can see whether it still exists.
     */
    private void deleteOwnedPost(long pid) {
        host.dialog()
                .setTitle("Видалити цей допис?")
                .setMessage("Допис зникне зі стрічки.")
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Видалити", (dialog, which) -> {
                    try {
                        JSONObject payload = new JSONObject().put("post", pid);
                        host.runRequest(() -> host.api.post("/account/previewApi?op=postDelete", payload),
                                ok -> host.showProfile(host.api.accountId()),
                                error -> uncertain("Видалення не підтверджено", () -> detail(pid)));
                    } catch (JSONException ignored) {
                    }
                })
                .show();
    }

    /**
     * Sends the untrimmed body together with the revision from the editor reply. Success reopens
     * the detail view, and failure points the user to reload and check.
     */
    private void saveEdit(Button save, long pid, EditText body, JSONObject editor) {
        save.setEnabled(false);
        try {
            JSONObject payload = new JSONObject()
                    .put("post", pid)
                    .put("body", body.getText().toString())
                    .put("revision", editor.getString("revision"));
            host.runRequest(() -> host.api.post("/account/previewApi?op=postEdit", payload),
                    saved -> detail(pid),
                    error -> uncertain("Зміни не підтверджено. Можливо, допис уже змінено.", () -> detail(pid)));
        } catch (JSONException ignored) {
        }
    }

    /**
     * A post with no fromUserUsername has nothing to link to, so no chooser opens. Otherwise the
     * link is built from the URL-encoded username and the post id.
     */
    private void share(JSONObject p) {
        String username = p.optString("fromUserUsername");
        if (username.isEmpty())
            return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                "https://posts.example/" + ApiClient.encode(username) + "/post/" + p.optLong("id"));
        host.startActivity(Intent.createChooser(share, "Поділитися дописом"));
    }

    // No automatic retry: the user refreshes and checks the result instead.
    private void uncertain(String title, Runnable refresh) {
        // Its only button runs the supplied refresh; no write is ever repeated from here.
        host.dialog().setTitle(title)
                .setMessage("Автоматичного повтору немає, щоб не створити дубль. Онови допис або профіль і перевір результат перед новою дією.")
                .setPositiveButton("Оновити", (dialog, which) -> refresh.run())
                .show();
    }

    /**
     * The main photo and the gallery thumbnails open the same viewer with the same description.
     */
    private void openPhoto(String address, View opener) {
        host.showImage(address, "Фото допису");
    }

    private void openImage(String address, View opener) {
        host.showImage(address, "Фото допису");
    }

    private void openAuthorProfile(long user, View opener) {
        host.showProfile(user);
    }

    /**
     * Name order: fromUserFullname, then the owner's fullname, then the owner's username. A blank
     * result becomes "Твій профіль".
     */
    private String postName(JSONObject post) {
        JSONObject author = post.optJSONObject("owner");
        String name = post.optString("fromUserFullname",
                author == null ? "" : author.optString("fullname", author.optString("username"))).trim();
        return name.isEmpty() ? "Твій профіль" : name;
    }

    /**
     * fromUserPhoto wins when present; the owner's lowPhotoUrl is used only when that key is
     * absent.
     */
    private String postPhoto(JSONObject post) {
        JSONObject author = post.optJSONObject("owner");
        return post.optString("fromUserPhoto", author == null ? "" : author.optString("lowPhotoUrl"));
    }

    /**
     * An avatar-and-name row whose details column callers append to. bind updates it in place
     * after an asynchronous load.
     */
    final class IdentityHeader {
        final LinearLayout row = Ui.row(host);
        final LinearLayout details = Ui.column(host);
        final FrameLayout avatar;
        final TextView name;

        IdentityHeader(String title, String photo) {
            row.setGravity(Gravity.TOP);
            row.setMinimumHeight(Ui.dp(host, 48));
            avatar = Ui.avatar(host, title, 44);
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(host, 44), Ui.dp(host, 44)));
            details.setPadding(Ui.dp(host, 12), 0, 0, 0);
            name = Ui.title(host, title, 14);
            details.addView(name, Ui.match());
            row.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
            // No photo means the initials avatar from Ui.avatar stays.
            if (photo.isEmpty())
                return;
            host.bindAvatar(avatar, photo);
        }

        void bind(String title, String photo) {
            name.setText(title);
            avatar.setContentDescription(title);
            ((TextView) avatar.getChildAt(0)).setText(Ui.initials(title));
            if (photo.isEmpty())
                return;
            host.bindAvatar(avatar, photo);
        }
    }
}
