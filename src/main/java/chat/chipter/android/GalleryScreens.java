/*
 * Builds two gallery screens: a paged two-column grid of one profile's media, and a detail view of
 * a single item with its comments and a comment box. show prepares a root column and calls load,
 * which fetches pages by cursor, checks each page and appends cards, with a button that chains the
 * next load; tapping a card calls detail. detail fetches one item, checks it, and renders media,
 * counts, comments and a send form whose success reloads detail. The reading and mutationPending
 * flags plus activeItem/activeUser record an interrupted request, so onStart can offer a retry
 * button; clearPrivateMemory resets all of them.
 */
package chat.chipter.android;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GalleryScreens {
    private final MainActivity host;
    /**
     * reading is true while a page or item fetch is in flight; mutationPending is true while a
     * comment post awaits its answer. onStart reads both.
     */
    private PickerBinding screen; private boolean mutationPending, reading;
    private long activeItem, activeUser;

    GalleryScreens(MainActivity host) { this.host = host; }

    /**
     * Pairs arguments as key, value, key, value, keeping call order in a LinkedHashMap and turning
     * each value into a string. For example, form("itemId", 7L) gives {itemId=7}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, String> form(Object... values) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            out.put((String) values[index], String.valueOf(values[index + 1]));
        }
        return out;
    }

    void clearPrivateMemory() { screen = null; mutationPending = reading = false; activeItem = activeUser = 0L; }

    private void externalVideo(String value) {
        Uri uri = Uri.parse(value);
        // Only https links with a host and no user-info part get through; anything else shows a
        // toast and opens nothing.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            Toast.makeText(host, "Посилання на відео недоступне.", Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog names the target host before anything is launched, and the intent only starts
        // after the user confirms.
        host.dialog().setTitle("Відкрити зовнішній застосунок?")
                .setMessage("Відео відкриється через " + uri.getHost() + ". Сесія Chipter не передається.")
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Відкрити", (dialog, which) -> {
                    try { host.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (Exception unsupported) {
                        Toast.makeText(host, "Немає застосунку для відкриття відео.", Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    void detail(long itemId) {
        // Registers a callback that rebuilds this same item screen.
        host.rememberScreen("gallery-item:" + itemId, () -> detail(itemId));
        host.begin("Медіа", "");
        screen = new PickerBinding(host);
        // activeUser is zeroed so that onStart's retry, which tests activeItem > 0, reopens this
        // item rather than a gallery.
        activeUser = 0L; activeItem = itemId; reading = true;
        host.request(() -> host.api.authenticatedForm("/api/v2/method/gallery.info",
                form("itemId", itemId)), response -> {
            reading = false;
            JSONArray itemsJson = response.getJSONArray("items");
            // The response must hold exactly one item whose id matches the requested one.
            // Otherwise a JSONException is thrown inside the response handler and nothing is
            // rendered.
            if (itemsJson.length() != 1) throw new JSONException("Gallery item");
            JSONObject item = itemsJson.getJSONObject(0);
            if (item.optLong("id") != itemId) throw new JSONException("Gallery mismatch");
            LinearLayout content = host.content;
            // The full-size image is chosen in the order originImgUrl, imgUrl, previewImgUrl,
            // previewVideoImgUrl, taking the first that is not empty. The image block is skipped
            // only when all four are empty.
            String imageUrl = item.optString("originImgUrl");
            if (imageUrl.isEmpty()) imageUrl = item.optString("imgUrl");
            if (imageUrl.isEmpty()) imageUrl = item.optString("previewImgUrl");
            if (imageUrl.isEmpty()) imageUrl = item.optString("previewVideoImgUrl");
            if (!imageUrl.isEmpty()) {
                // A final copy is needed because imageUrl is reassigned above and lambdas can only
                // capture effectively final locals.
                String photoUrl = imageUrl;
                AspectRatioImageView image = new AspectRatioImageView(host, "Медіа галереї");
                image.setBackground(Ui.surface(host, 18));
                image.setClipToOutline(true);
                content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                host.loadImage(photoUrl, image);
                image.setOnClickListener(v -> host.showImage(photoUrl, "Фото галереї"));
                Ui.gap(content, 16);
            }
            String videoUrl = item.optString("videoUrl");
            if (!videoUrl.isEmpty()) {
                Button videoButton = Ui.button(host, "Відкрити відео у зовнішньому застосунку", false);
                content.addView(videoButton, Ui.match());
                videoButton.setOnClickListener(v -> externalVideo(videoUrl));
                Ui.gap(content, 16);
            }
            TextView comment = Ui.text(host, item.optString("comment"), 15, Ui.TEXT);
            comment.setTextIsSelectable(true);
            content.addView(comment, Ui.match());
            Ui.gap(content, 12);
            content.addView(Ui.text(host, item.optInt("likesCount") + " вподобань · " +
                    item.optInt("commentsCount") + " коментарів", 12, Ui.MUTED));
            Ui.gap(content, 20);
            Button profile = Ui.button(host, "Відкрити профіль автора", false);
            content.addView(profile, Ui.match());
            // fromUserId is read when the button is tapped; if the field is absent, optLong gives
            // 0.
            profile.setOnClickListener(v -> host.showProfile(item.optLong("fromUserId")));
            Ui.gap(content, 20);
            content.addView(Ui.title(host, "Коментарі", 17));
            Ui.gap(content, 12);
            // The list sits one level down, at comments.comments. A missing level makes
            // getJSONObject or getJSONArray throw, so the screen fails.
            JSONArray comments = response.getJSONObject("comments").getJSONArray("comments");
            for (int index = 0; index < comments.length(); index++) {
                JSONObject entry = comments.getJSONObject(index);
                JSONObject owner = entry.optJSONObject("owner");
                // The heading uses fullname, then username, then a generic label when the owner
                // object is absent.
                content.addView(Ui.title(host, owner == null ? "Користувач" :
                        owner.optString("fullname", owner.optString("username")), 13));
                Ui.gap(content, 5);
                content.addView(Ui.text(host, entry.optString("comment"), 14, Ui.TEXT));
                Ui.gap(content, 5);
                content.addView(Ui.text(host, entry.optString("timeAgo"), 10, Ui.MUTED));
                Ui.gap(content, 16);
            }
            // A note about the limit of 70 appears only when 70 or more comments came back.
            if (comments.length() >= 70) content.addView(Ui.text(host,
                    "Показано останні 70 коментарів.", 12, Ui.MUTED));
            EditText input = Ui.input(host, "Напиши коментар…");
            input.setSingleLine(false);
            content.addView(input, Ui.match());
            Ui.gap(content, 10);
            Button send = Ui.button(host, "Надіслати", true);
            content.addView(send, Ui.match());
            send.setOnClickListener(v -> {
                String text = input.getText().toString().trim();
                // Blank or whitespace-only text sends nothing.
                if (text.isEmpty()) return;
                // Disabling both controls blocks a double post. mutationPending lets onStart offer
                // a result check if the activity stops mid-request.
                send.setEnabled(false); input.setEnabled(false); mutationPending = true;
                host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/comments.new",
                        form("itemId", itemId, "itemType", 4, "replyToUserId", 0, "commentText", text)),
                        ack -> {
                            mutationPending = false;
                            // The post only counts as done when the reply carries a positive
                            // commentId. detail is then rebuilt from the server, so the new
                            // comment shows up there.
                            if (ack.optLong("commentId") <= 0L) throw new JSONException("Comment ACK");
                            detail(itemId);
                        }, error -> {
                            mutationPending = false;
                            host.dialog().setTitle("Надсилання не підтверджено")
                                    .setMessage("Онови медіа та перевір коментар перед новим надсиланням. Автоматичного повтору немає.")
                                    .setPositiveButton("Оновити", (dialog, which) -> detail(itemId)).show();
                        });
            });
        }, () -> detail(itemId));
    }
    void onStart() {
        // When no binding exists or it is no longer valid for this host, the saved state is wiped
        // instead of offering a retry.
        if (screen == null || !screen.valid(host)) { clearPrivateMemory(); return; }
        if (!reading && !mutationPending) return;
        // The flags are cleared first, so the retry button is added once per interruption.
        boolean mutation = mutationPending; mutationPending = reading = false;
        long itemId = activeItem, userId = activeUser;
        Button retry = Ui.button(host, mutation ? "Перевірити результат попередньої дії" :
                "Оновити перерване завантаження", false);
        // Index 0 puts the retry button above whatever content had already been rendered.
        host.content.addView(retry, 0, Ui.match());
        // itemId > 0 means detail was the active screen; otherwise the gallery of userId is
        // reloaded.
        retry.setOnClickListener(v -> { if (itemId > 0L) detail(itemId); else show(userId); });
    }

    void show(long userId) {
        host.rememberScreen("gallery:" + userId, () -> show(userId));
        host.begin("Галерея", "");
        screen = new PickerBinding(host);
        activeUser = userId; activeItem = 0L;
        LinearLayout root = Ui.column(host);
        host.content.addView(root, Ui.match());
        // A cursor of 0 asks for the newest page. The same root column and seen set are reused by
        // every later page.
        load(userId, 0L, root, new HashSet<>());
    }

    private void load(long userId, long cursor, LinearLayout root, Set<Long> seen) {
        reading = true;
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/gallery.get",
                form("profileId", userId, "itemId", cursor, "itemType", -1)), response -> {
            reading = false;
            JSONArray items = response.getJSONArray("items");
            if (items.length() > 20) throw new JSONException("Gallery page");
            // upper starts at Long.MAX_VALUE on the first page, or at the cursor otherwise, and
            // falls to each accepted id. For example, with cursor 500, ids 480, 470, 460 pass, but
            // a following 470 would throw.
            long upper = cursor > 0L ? cursor : Long.MAX_VALUE;
            LinearLayout row = null;
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                long itemId = item.getLong("id");
                // ids must strictly descend below the cursor and belong to the requested profile
                if (itemId <= 0L || itemId >= upper ||
                        item.optLong("fromUserId") != userId) {
                    throw new JSONException("Gallery order/owner");
                }
                upper = itemId;
                // Ids already shown on an earlier page are skipped without breaking the ordering
                // check.
                if (!seen.add(itemId)) continue;
                // A new row starts for the first card and after every second card, which gives the
                // two-column grid.
                if (row == null || row.getChildCount() == 2) {
                    row = Ui.row(host);
                    LinearLayout.LayoutParams rowParams = Ui.match();
                    rowParams.bottomMargin = Ui.dp(host, 10);
                    root.addView(row, rowParams);
                }
                LinearLayout card = Ui.column(host);
                card.setBackground(Ui.surface(host, 16));
                card.setPadding(Ui.dp(host, 5), Ui.dp(host, 5), Ui.dp(host, 5), Ui.dp(host, 10));
                LinearLayout.LayoutParams card_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Only the second card in a row gets a left margin, so the outer edges stay flush.
                if (row.getChildCount() > 0) card_params.leftMargin = Ui.dp(host, 10);
                row.addView(card, card_params);
                ImageView preview = new ImageView(host);
                preview.setContentDescription("Медіа галереї");
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                preview.setBackground(Ui.shape(host, Ui.RAISED, 12));
                preview.setClipToOutline(true);
                card.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 138)));
                // Thumbnails prefer previews, in the order previewImgUrl, previewVideoImgUrl,
                // imgUrl. This is the reverse priority of detail.
                String imageUrl = item.optString("previewImgUrl");
                if (imageUrl.isEmpty()) imageUrl = item.optString("previewVideoImgUrl");
                if (imageUrl.isEmpty()) imageUrl = item.optString("imgUrl");
                host.loadImage(imageUrl, preview);
                Ui.gap(card, 7);
                String comment = item.optString("comment");
                if (!comment.isEmpty()) {
                    TextView commentView = Ui.text(host, comment, 12, Ui.TEXT);
                    commentView.setMaxLines(2);
                    commentView.setEllipsize(TextUtils.TruncateAt.END);
                    card.addView(commentView);
                    Ui.gap(card, 5);
                }
                // createAt is in seconds and is multiplied by 1000 to get milliseconds.
                card.addView(Ui.text(host, NativeDates.format("dd MMM yyyy", item.optLong("createAt") * 1000L), 10, Ui.MUTED));
                card.setOnClickListener(v -> detail(itemId));
            }
            // A weighted empty view keeps an odd last card at half width instead of stretching it
            // across the row.
            if (row != null && row.getChildCount() == 1) {
                View filler = new View(host);
                row.addView(filler, new LinearLayout.LayoutParams(0, 1, 1));
            }
            // The empty-state panel appears only when the first page returns nothing. Later empty
            // pages add nothing.
            if (cursor == 0L && items.length() == 0) {
                Ui.gap(root, 48);
                LinearLayout empty = Ui.column(host);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(Ui.dp(host, 20), Ui.dp(host, 28), Ui.dp(host, 20), Ui.dp(host, 28));
                empty.setBackground(Ui.surface(host, 22));
                empty.addView(Ui.icon(host, "image", Ui.MUTED, 56));
                Ui.gap(empty, 20);
                TextView title = Ui.title(host, "У галереї поки немає медіа", 17);
                title.setGravity(Gravity.CENTER);
                empty.addView(title, Ui.match());
                root.addView(empty, Ui.match());
            }
            long next = response.optLong("itemId");
            // More is offered only after a full page of 20, when the server's next cursor is
            // positive and equals the last id read. For example, a page ending at id 812 with
            // itemId 812 passes.
            if (items.length() == 20 && next > 0L && next == upper) {
                Button more = Ui.button(host, "Показати ще", false);
                root.addView(more, Ui.match());
                // The button is removed before loading, so at most one exists. The next page must
                // then return ids below next.
                more.setOnClickListener(v -> { root.removeView(more); load(userId, next, root, seen); });
            }
        }, error -> {
            // A failed page appends a message but keeps any cards already shown.
            reading = false;
            root.addView(Ui.text(host, "Галерея недоступна або з’єднання перервано. Приватність визначає власник профілю.", 13, Ui.MUTED), Ui.match());
        });
    }

}
