/*
 * Shows a paged, day-grouped list of the signed-in account's notifications inside the host's
 * content area, unless the host has its own app screens to delegate to. show() builds the views
 * and starts load(0). load() fetches a page older than a given id, checks it and merges it into
 * rows, and render() then redraws everything from rows. The cursor, busy flag and request
 * generation are shared between these calls. owner and auth record which session the list belongs
 * to, so onStart() can drop it when the account changes.
 */
package chat.chipter.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationScreens {
    private final MainActivity host;
    /**
     * Keyed by notification id, so a page fetched twice overwrites earlier entries instead of
     * duplicating them; insertion order does not matter because render() sorts.
     */
    private final Map<Long, JSONObject> rows = new LinkedHashMap<>();
    private LinearLayout list;
    private TextView status;
    private Button more;
    /**
     * Oldest id of the last accepted page that was not the final one; load(cursor) sends it as
     * notifyId to fetch older items.
     */
    private long cursor;
    private boolean busy;
    private boolean exhausted;
    /**
     * Host generation captured when a request starts; a later generation marks that request's busy
     * flag as stale.
     */
    private int requestGeneration;
    /**
     * Account id and auth identity captured in show(); both stay zero before show() runs and after
     * clearPrivateMemory().
     */
    private long owner;
    private long auth;

    NotificationScreens(MainActivity host) { this.host = host; }
    /**
     * A busy flag set under an older host generation no longer blocks new loads, so it is reset
     * here rather than held forever.
     */
    private boolean isBusy() { if (busy && requestGeneration != host.currentGeneration()) busy = false; return busy; }

    void show() {
        // Delegating returns before any field is reset or any view is built here.
        if (host.appScreens != null) { host.appScreens.notifications(); return; }
        host.rememberScreen("notifications", this::show);
        host.begin("Сповіщення", "Що нового у твоєму просторі");
        // Reset before the first load so the new screen starts from the newest page with nothing
        // stale marked busy.
        rows.clear(); cursor = 0L; exhausted = false; busy = false;
        owner = host.api.accountId(); auth = host.api.authIdentity();
        host.content.addView(Ui.text(host, "Відкриття цього розділу позначає сповіщення переглянутими.", 12, Ui.MUTED), Ui.match());
        Ui.gap(host.content, 10);
        LinearLayout top = Ui.row(host); Button update = Ui.chip(host, "Оновити", false); top.addView(update);
        update.setOnClickListener(v -> { if (isBusy()) return; load(0L); });
        host.content.addView(top, Ui.match());
        status = Ui.text(host, "Завантаження…", 13, Ui.MUTED); host.content.addView(status, Ui.match());
        list = Ui.column(host); host.content.addView(list, Ui.match());
        more = Ui.button(host, "Показати ще", false); more.setVisibility(View.GONE); host.content.addView(more, Ui.match());
        more.setOnClickListener(v -> { if (isBusy()) return; load(cursor); });
        load(0L);
    }

    void onStart() {
        // A session that ended or switched account or auth identity wipes the cached
        // notifications; owner > 0 skips this before any show().
        if (owner > 0 && (!host.api.hasSession() || owner != host.api.accountId() || auth != host.api.authIdentity())) {
            clearPrivateMemory();
            return;
        }
        // Only interrupts a load that belongs to an older generation while this list is still on
        // screen, and tells the user how to retry.
        if (list != null && list.isAttachedToWindow() && busy && requestGeneration != host.currentGeneration()) {
            busy = false;
            status.setText("Завантаження перервано. Натисни «Оновити» або «Показати ще».");
        }
    }

    /**
     * Also drops list, status and more, so show() must run again before load() or render(), which
     * use them.
     */
    void clearPrivateMemory() {
        rows.clear();
        cursor = 0L;
        owner = 0L;
        auth = 0L;
        exhausted = false;
        busy = false;
        if (list != null) list.removeAllViews();
        list = null;
        status = null;
        more = null;
    }

    /**
     * Maps a notification type to a navigation target: 1 opens a post, 3 a direct chat, 2 and 4 a
     * profile, and 0 means the row is not clickable. For example, type 3, a comment, returns 1.
     */
    static int route(int type) {
        if (type == 0 || type == 3) return 1;
        if (type == 1) return 2;
        if (type == 2) return 3;
        if (type == 4 || type == 5
                || type == 2003 || type == 2004 || type == 2007 || type == 2008) return 4;
        return 0;
    }

    /**
     * before == 0 asks for the newest page and replaces rows; a positive before asks for items
     * with smaller ids and adds them.
     */
    private void load(long before) {
        if (isBusy() || !host.api.hasSession())
            return;
        busy = true; requestGeneration = host.currentGeneration();
        status.setText("Завантаження…");
        host.runRequest(() -> host.api.authenticatedForm("/api/v2/method/notifications.get",
                Collections.singletonMap("notifyId", Long.toString(before))), response -> {
            busy = false;
            // Reject oversized pages, ids out of descending order and a cursor that doesn't match the last id.
            JSONArray page = response.getJSONArray("notifications");
            long apiNext = response.optLong("notifyId", 0L);
            // The page size of 20 also drives the exhausted check below.
            if (page.length() > 20) throw new IllegalArgumentException("Invalid notifications page");
            // Starts at Long.MAX_VALUE so the first id only has to be positive. For example, with
            // before = 500, the ids 480 and 470 pass, but 480 followed by 480 fails.
            long previous = Long.MAX_VALUE;
            for (int i = 0; i < page.length(); i++) {
                long id = page.getJSONObject(i).getLong("id");
                if (id <= 0L || id >= previous || (before > 0L && id >= before))
                    throw new IllegalArgumentException("Invalid notifications order");
                previous = id;
            }
            // apiNext must equal the last, smallest id, for example 470 above. An empty page skips
            // this check.
            if (page.length() > 0 && (apiNext <= 0L || apiNext != previous))
                throw new IllegalArgumentException("Invalid notifications cursor");
            // Clearing happens only after validation, so a response that throws above leaves the
            // old rows intact.
            if (before == 0L) rows.clear();
            for (int i = 0; i < page.length(); i++) {
                JSONObject item = page.getJSONObject(i); rows.put(item.getLong("id"), item);
            }
            // A full page of 20 with apiNext 300 and before 500 keeps paging from cursor 300. A
            // page of 12 marks the list exhausted and leaves cursor unchanged.
            exhausted = page.length() < 20 || apiNext <= 0L || (before > 0L && apiNext >= before);
            if (!exhausted) cursor = apiNext;
            render(); status.setText("");
        }, error -> {
            busy = false;
            status.setText("Не вдалося завантажити сповіщення. Уже відкриті залишаються на екрані.");
            more.setText("Спробувати ще");
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(v -> {
                if (isBusy()) return;
                load(before);
            });
        });
    }

    private void render() {
        list.removeAllViews();
        List<JSONObject> sorted = new ArrayList<>(rows.values());
        // Newest first by id, independent of the order in which pages arrived.
        sorted.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("id")).reversed());
        if (sorted.isEmpty()) {
            Ui.gap(list, 24);
            list.addView(Ui.title(host, "Тут поки тихо", 18));
            Ui.gap(list, 8);
            list.addView(Ui.text(host, "Нові реакції, відповіді та події з’являтимуться тут.", 14, Ui.MUTED));
        }
        // A date header is added whenever the formatted day changes. Items without createAt get no
        // header and do not reset day.
        String day = "";
        for (JSONObject item : sorted) {
            long created = item.optLong("createAt", 0L);
            // createAt is in seconds and is scaled to milliseconds for formatting.
            String here = created > 0L ? NativeDates.format("dd MMMM yyyy", created * 1000L) : "";
            if (!here.isEmpty() && !here.equals(day)) {
                Ui.gap(list, 18);
                list.addView(Ui.title(host, here, 13), Ui.match());
                Ui.gap(list, 4);
                day = here;
            }
            append(item);
        }
        // Undoes any "try again" text and listener left by a failed load.
        more.setText("Показати ще");
        more.setVisibility(exhausted ? View.GONE : View.VISIBLE);
        more.setOnClickListener(v -> {
            if (isBusy()) return;
            load(cursor);
        });
    }

    private void append(JSONObject item) {
        String fullname = item.optString("fromUserFullname").trim();
        String username = item.optString("fromUserUsername").trim();
        // The name falls back to @username, then to the app name, so the bold span always covers a
        // non-empty prefix.
        if (fullname.isEmpty()) fullname = username.isEmpty() ? "Chipter" : "@" + username;
        LinearLayout row = Ui.row(host);
        row.setPadding(0, Ui.dp(host, 14), 0, Ui.dp(host, 14));
        row.setMinimumHeight(Ui.dp(host, 76));
        FrameLayout avatar = Ui.avatar(host, fullname, 48);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48));
        avatarParams.rightMargin = Ui.dp(host, 12);
        row.addView(avatar, avatarParams);
        String photo = item.optString("fromUserPhotoUrl");
        if (!photo.isEmpty()) host.bindAvatar(avatar, photo);
        LinearLayout copy = Ui.column(host);
        String message = fullname + " " + label(item.optInt("type", -1));
        android.text.SpannableString styled = new android.text.SpannableString(message);
        // Only the name part of "name label" is bold.
        styled.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, fullname.length(), android.text.SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView text = Ui.text(host, message, 14, Ui.TEXT); text.setText(styled); text.setMaxLines(3); text.setEllipsize(android.text.TextUtils.TruncateAt.END);
        copy.addView(text, Ui.match()); row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        long createdAt = item.optLong("createAt", 0L);
        if (createdAt > 0L) {
            long createdMillis = createdAt * 1000L;
            TextView timeText = Ui.text(host, NativeDates.format("HH:mm", createdMillis), 11, Ui.MUTED);
            timeText.setMaxLines(1);
            timeText.setContentDescription(NativeDates.format("dd MMM · HH:mm", createdMillis));
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            timeParams.leftMargin = Ui.dp(host, 10);
            row.addView(timeText, timeParams);
        }
        final int route = route(item.optInt("type", -1));
        // Post routes target postId, route 4 targets the viewer's own account, and other routes
        // target the sender.
        final long targetId = route == 1 ? item.optLong("postId")
                : route == 4 ? host.api.accountId() : item.optLong("fromUserId");
        // Routes that open the sender's profile or chat need fromUserState 0. Routes to a post or
        // to the viewer's own profile only need a positive id.
        boolean clickable = targetId > 0L && (route == 1 || route == 4 || item.optInt("fromUserState", 0) == 0);
        if (route != 0 && clickable) {
            android.view.View disclosure = Ui.icon(host, "back", Ui.MUTED, 15);
            disclosure.setRotation(180f);
            LinearLayout.LayoutParams disclosureParams = new LinearLayout.LayoutParams(Ui.dp(host, 15), Ui.dp(host, 15));
            disclosureParams.leftMargin = Ui.dp(host, 8);
            row.addView(disclosure, disclosureParams);
            row.setContentDescription(fullname + ". " + label(item.optInt("type", -1)) + ". Відкрити");
            row.setOnClickListener(v -> {
                // Routes 2 and 4 both fall through to showProfile.
                if (route == 1) host.openPersonalPost(targetId);
                else if (route == 3) host.showDirect(targetId);
                else host.showProfile(targetId);
            });
        }
        list.addView(row, Ui.match());
        // A 1 dp divider follows every row, including the last.
        android.view.View line = new android.view.View(host);
        line.setBackgroundColor(Ui.LINE);
        list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 1)));
    }

    /** Notification labels by type. Unknown types stay generic. */
    static String label(int type) {
        // Type 14 is checked before the switch and never reaches the default label.
        if (type == 14) return "Нова реферальна подія";
        switch (type) {
            case 0: return "Реакція на твій допис";
            case 1: return "Підписався на тебе";
            case 2: return "Нове особисте повідомлення";
            case 3: return "Коментар до твого допису";
            case 4: return "Відповідь на твій коментар";
            case 5: return "Запит дружби прийнято";
            case 6: return "Новий подарунок";
            case 7: return "Коментар до фото в галереї";
            case 8: return "Відповідь на коментар до фото";
            case 9: return "Реакція на фото в галереї";
            case 10: return "Коментар до відео";
            case 11: return "Відповідь на коментар до відео";
            case 12: return "Реакція на відео";
            case 2003: return "Фото профілю схвалено";
            case 2004: return "Фото профілю не схвалено";
            case 2007: return "Обкладинку профілю схвалено";
            case 2008: return "Обкладинку профілю не схвалено";
            default: return "Нова подія у Chipter";
        }
    }
}
