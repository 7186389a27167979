/*
 * Builds and runs the app's native messaging screens: the direct-chat and group inbox lists, one
 * direct or group conversation with its composer, and the dialogs for message, member and group
 * actions. Network work goes through host.runRequest as a request lambda plus success and error
 * callbacks. The refresh callbacks recheck active(), so a response for a screen that was replaced,
 * backgrounded or signed out is dropped. A main-looper Handler polls the visible screen, and the
 * busy flag allows only one inbox or history refresh in flight at a time. Outgoing messages are
 * stored in a MessageOutbox under account and nonce before they are transmitted, and are removed
 * only after the send call returns. Byte buffers of viewed files are zeroed after use, and
 * clearPrivateMemory drops cached images, timeline and group data.
 */
package chat.chipter.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Direct and group messaging.
 */
final class MessagingScreens {
    /**
     * Request code for the document picker; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int PICK_FILE = 4802;
    /**
     * 5 MiB (5,242,880 bytes). This caps every download made here and the bytes read from a picked
     * file before upload.
     */
    private static final int MAX_FILE = 5 * 1024 * 1024;
    private final MainActivity host;
    private final MessagingRepository repository;
    private final MessageOutbox outbox;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1 so active() stays false until activate() or onStart() copies the host's current
     * generation.
     */
    private int generation = -1;
    private boolean foreground = true;
    /**
     * busy is set while an inbox or history request is in flight; refreshInbox and refresh return
     * early while it is true.
     */
    private boolean showingGroups, conversation, groupMode, busy;
    /**
     * target is the open user or group id; chatTarget is the chat id the history response returns
     * for a direct conversation. older is the cursor for the previous page (0 means none), and
     * lastRead is the newest id already reported as read. gapBefore and gapUntil bound a missing
     * id range, and the picker and restoring fields record the account, target and auth identity
     * that an async result must still match.
     */
    private long target, chatTarget, older, lastRead, attachedFile, gapBefore, gapUntil, lastOldRefresh, thumbnailAccount, pickerAccount, pickerTarget, restoringAccount, restoringAuth;
    private MessageTimeline timeline;
    /**
     * Rotating cursor into the timeline's ids for the group old-page re-read; 0 restarts from the
     * beginning.
     */
    private int oldPageOffset;
    /**
     * Rotating cursor for direct-chat state batches of up to 100 ids; 0 restarts from the first
     * id.
     */
    private int stateOffset;
    private String peerName = "", query = "", attachedName = "", attachedImage = "", headerIdentity = "";
    /**
     * pickerBinding, pickerAccount, pickerTarget and pickerGroup tie an outstanding document pick
     * to the screen that started it. selectedUri holds a result that arrived while the screen was
     * inactive.
     */
    private boolean pickerPending, pickerGroup; private PickerBinding pickerBinding; private Uri selectedUri;
    /**
     * Holds a saved draft between restoreUiState and the first history response; while it is
     * non-null, sending, attaching and clearing the attachment are blocked.
     */
    private JSONObject restoringDraft;
    private JSONObject group;
    private JSONArray members = new JSONArray();
    private ScrollView scroll;
    private LinearLayout list, pendingList;
    private View send, attach;
    private EditText composer;
    private TextView attachmentLabel;
    private TextView inlineStatus;
    private FrameLayout peerAvatar;
    private TextView peerHeading, peerDetail;
    /**
     * Inbox rows keyed by chat or group id, so reloading a page overwrites rows instead of
     * duplicating them.
     */
    private final LinkedHashMap<Long, JSONObject> inboxRows = new LinkedHashMap<>();
    private int inboxPages = 1;
    /**
     * Fingerprint of the last rendered inbox; null forces the next renderInbox to redraw.
     */
    private byte[] inboxRenderKey;
    /**
     * Nonces of outbox items with a send request in flight; transmit refuses a nonce that is
     * already here.
     */
    private final Set<String> sending = new HashSet<>();
    /**
     * Dialogs currently shown through TrackedBuilder or secureDialog; onStop dismisses all of
     * them.
     */
    private final List<AlertDialog> viewers = new ArrayList<>();
    /**
     * Image views of the current timeline mapped to their image reference; renderTimeline clears
     * it and loadDirectImage refills it.
     */
    private final Map<ImageView, String> thumbnails = new LinkedHashMap<>();
    private final Set<String> thumbnailsLoading = new HashSet<>();
    /**
     * Timestamps of recent image-access requests. Entries older than 60 s are dropped, and the
     * count throttles both thumbnail loads and full-size opens.
     */
    private final ArrayDeque<Long> ticketRequests = new ArrayDeque<>();
    /**
     * Bitmap cache bounded at 12 MiB, measured by each bitmap's allocation size rather than by
     * entry count.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Self-rescheduling poll. Once active() turns false it stops posting itself, which ends the
     * chain.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!active()) return;
            // When no request is in flight, a conversation first starts downloads for visible
            // thumbnails and then fetches the newest history; the inbox reloads page 1 only.
            if (!busy) { if (conversation) { loadVisibleImages(); refresh(false, 0); } else refreshInbox(false, 1); }
            // Reschedules even when busy skipped the work: every 60 s while host.syncHealthy() is
            // true, otherwise every 15 s.
            timer.postDelayed(this, host.syncHealthy() ? 60_000 : 15_000);
        }
    };

    /**
     * Deletes PDF files left in the cache directory by an earlier run before any screen is shown.
     */
    MessagingScreens(MainActivity host) {
        this.host = host;
        repository = new MessagingRepository(host.api);
        outbox = new MessageOutbox(host);
        cleanupPrivatePdfCache();
    }

    /**
     * Called when the host finishes a server sync. It triggers the same refresh the poll would,
     * unless the screen is inactive or a request is already running.
     */
    void onServerSync() {
        if (active() && !busy) {
            if (conversation) refresh(false, 0);
            else refreshInbox(false, 1);
        }
    }

    /**
     * True only while this screen and the host are in the foreground, the host is still on the
     * generation this screen bound to, a session exists and the activity is not finishing.
     */
    private boolean active() { return foreground && host.isForeground() && generation == host.currentGeneration() && host.api.hasSession() && !host.isFinishing(); }
    /**
     * Binds to the host's current generation and clears a stale busy flag, so a request orphaned
     * by an earlier screen cannot block this one. It then restarts the poll chain with a 6 s first
     * delay; removeCallbacks keeps a single chain alive.
     */
    private void activate() { generation = host.currentGeneration(); foreground = host.isForeground(); busy = false; timer.removeCallbacks(poll); timer.postDelayed(poll, 6_000); }

    void showInbox(String search) { showList(false, search); }
    void showDirect(long userId) { open(false, userId); }
    void showGroups() { showList(true, ""); }
    void showNativeGroup(long groupId) { showGroup(groupId); }
    void createNativeGroup() { createGroup(); }

    /**
     * Rebuilds the list page from scratch for direct chats or groups. It builds the search field,
     * the two-segment switch, a status line and the row container, then activates polling and
     * loads page 1.
     */
    private void showList(boolean groups, String search) {
        // Cancels any pending draft restore or file pick, so their results cannot land on this
        // newly built list page.
        restoringDraft = null;
        inboxRenderKey = null;
        pickerPending = false;
        selectedUri = null;
        // Leaving conversation mode makes the poll and onServerSync refresh the inbox instead of
        // history.
        showingGroups = groups; conversation = false; query = search; inboxPages = 1; inboxRows.clear();
        host.begin(groups ? "Групи" : "Чати", "");
        LinearLayout search_box = Ui.row(host);
        search_box.setPadding(0, Ui.dp(host, 2), 0, Ui.dp(host, 2));
        LinearLayout field = Ui.row(host);
        field.setBackground(Ui.outlined(host, Ui.RAISED, 18));
        field.setPadding(Ui.dp(host, 13), 0, Ui.dp(host, 6), 0);
        field.addView(Ui.icon(host, "search", Ui.MUTED, 20));
        EditText searchInput = Ui.input(host, groups ? "Пошук груп" : "Пошук у чатах"); searchInput.setText(search);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setPadding(Ui.dp(host, 10), Ui.dp(host, 12), Ui.dp(host, 8), Ui.dp(host, 12));
        searchInput.setMinWidth(0); searchInput.setMinimumWidth(0); searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));
        search_box.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        host.content.addView(search_box, Ui.match());
        // The toolbar search action only focuses the field and asks for the soft keyboard. The add
        // action opens group creation or the people search, depending on mode.
        host.setToolbarActions("search", groups ? "Пошук груп" : "Пошук розмов", () -> {
            searchInput.requestFocus();
            InputMethodManager input = (InputMethodManager)host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) input.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }, "add", groups ? "Створити групу" : "Нова розмова", groups ? this::createGroup : this::findPeople);
        // Submitting a search rebuilds the whole page with the trimmed query rather than filtering
        // the current views.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            showList(groups, searchInput.getText().toString().trim()); return true;
        });
        LinearLayout pick = Ui.row(host);
        pick.addView(segment("Особисті", !groups, () -> showList(false, ""))); LinearLayout.LayoutParams secondSegment = new LinearLayout.LayoutParams(-2, Ui.dp(host, 48)); secondSegment.leftMargin = Ui.dp(host, 8);
        pick.addView(segment("Групи", groups, () -> showList(true, "")), secondSegment);
        host.content.addView(pick, Ui.match()); Ui.gap(host.content, 4); inlineStatus = statusNote("Завантаження…"); host.content.addView(inlineStatus);
        list = Ui.column(host); host.content.addView(list, Ui.match());
        // The first load passes reset=true and page 1; refreshInbox ignores reset.
        activate(); refreshInbox(true, 1);
    }

    /**
     * Captures the mode before the request, so the response is parsed with the mode it was
     * requested in, even if showingGroups changes meanwhile.
     */
    private void refreshInbox(boolean reset, int page) {
        if (!active() || busy) return;
        busy = true; boolean groups = showingGroups;
        host.runRequest(() -> inboxRequest(groups, query, page), data -> inboxDone(groups, page, data), this::failure);
    }

    /**
     * Groups come back in one call without paging or search; direct chats pass the query and page
     * to repository.inbox.
     */
    private JSONObject inboxRequest(boolean groups, String search, int page) throws Exception {
        if (groups) return repository.groups();
        return repository.inbox(search, page);
    }

    /**
     * Clears busy before the active() check, so even a stale response releases the flag. The
     * response rows go into inboxRows, then the list is rendered.
     */
    private void inboxDone(boolean groups, int page, JSONObject data) throws Exception {
        busy = false; if (!active()) return; JSONArray rows = data.getJSONArray(groups ? "groups" : "chats");
        // Pruning runs for any group load, and for page 1 of chats only while a single page is
        // loaded. Example: inboxRows holds ids 5, 7 and 9, and page 1 returns 7, 9 and 11: id 5 is
        // dropped and 11 is added. With two pages loaded, page 1 prunes nothing, so rows from page
        // 2 survive.
        if (groups || page == 1) {
            HashSet<Long> loaded = new HashSet<>(); for (int i = 0; i < rows.length(); i++) loaded.add(rows.getJSONObject(i).getLong("id"));
            if (groups || inboxPages == 1) inboxRows.keySet().retainAll(loaded);
        }
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i); inboxRows.put(row.getLong("id"), row); }
        // inboxPages tracks the highest page fetched; the "more" button asks for inboxPages + 1.
        inboxPages = Math.max(inboxPages, page);
        renderInbox(data.optBoolean("more"), groups);
    }

    /**
     * Sorts all held rows and compares their fingerprint with the last render. If it changed, it
     * redraws every row, then the empty state, the "more" button and the refresh button.
     */
    private void renderInbox(boolean more, boolean groups) {
        inlineStatus.setText(""); ArrayList<JSONObject> rows = new ArrayList<>(inboxRows.values());
        rows.sort((a, b) -> compareRows(a, b));
        // The key covers rows, mode, the "more" flag, the query, account, auth and navigation
        // identity, and formatted times. A poll that brings nothing new therefore leaves the views
        // untouched.
        byte[] key = InboxRenderKey.of(rows, groups, more, query, host.api.accountId(), host.api.authIdentity(),
                host.navigationIdentity(), this::time);
        if (Arrays.equals(inboxRenderKey, key)) return;
        inboxRenderKey = key;
        list.removeAllViews(); int visibleCount = 0;
        for (JSONObject row : rows) {
            String title = row.optString(groups ? "title" : "name");
            // Groups are filtered here by case-insensitive title substring, since their request
            // carries no search term.
            if (groups && !query.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            visibleCount++;
            LinearLayout item = Ui.row(host); item.setPadding(0, Ui.dp(host,8), 0, Ui.dp(host,8));
            item.setMinimumHeight(Ui.dp(host,72));
            FrameLayout av = avatar(title, row.optString(groups ? "avatar" : "photo"), 48);
            LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(Ui.dp(host,48),Ui.dp(host,48)); avLp.rightMargin=Ui.dp(host,10);
            item.addView(av, avLp);
            LinearLayout col = Ui.column(host);
            LinearLayout top = Ui.row(host);
            TextView heading = Ui.title(host,title,14); heading.setSingleLine(true);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(heading,new LinearLayout.LayoutParams(0,-2,1));
            TextView at=Ui.text(host,time(row.optLong("lastAt")),11,Ui.MUTED); at.setSingleLine(true);
            LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(-2, -2); timeLp.leftMargin = Ui.dp(host, 10);
            top.addView(at,timeLp); col.addView(top);
            Ui.gap(col,4); LinearLayout bot=Ui.row(host);
            // The second line shows the last message text for chats. For groups it shows an
            // archived label when state is "archived", otherwise the user's role label.
            TextView snippet=Ui.text(host,groups?("archived".equals(row.optString("state"))?"Архівна група":role(row.optString("role"))):row.optString("text"),13,Ui.MUTED); snippet.setMaxLines(2); snippet.setEllipsize(TextUtils.TruncateAt.END); bot.addView(snippet,new LinearLayout.LayoutParams(0,-2,1));
            // The unread badge appears only for counts above zero and caps its text, so 150 shows
            // as "99+".
            int unread=row.optInt("unread"); if(unread>0){TextView badge=Ui.title(host,unread>99?"99+":Integer.toString(unread),11); badge.setTextColor(Ui.ON_ACCENT); badge.setGravity(Gravity.CENTER); badge.setBackground(Ui.shape(host,Ui.MINT,18)); badge.setMinWidth(Ui.dp(host,24)); badge.setMinHeight(Ui.dp(host,24)); badge.setPadding(Ui.dp(host,6),Ui.dp(host,3),Ui.dp(host,6),Ui.dp(host,3));
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2); badgeLp.leftMargin = Ui.dp(host, 12); bot.addView(badge,badgeLp);}
            col.addView(bot); item.addView(col,new LinearLayout.LayoutParams(0,-2,1));
            // A group row opens by its own id; a chat row opens the peer by the row's "user"
            // field, not by the chat id.
            item.setOnClickListener(v->{if(groups)showGroup(row.optLong("id")); else showDirect(row.optLong("user"));});
            list.addView(item,Ui.match());
            View divider=new View(host); divider.setBackgroundColor(Ui.LINE); LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(-1,Ui.dp(host,1)); divLp.leftMargin=Ui.dp(host,58); list.addView(divider,divLp);
        }
        // visibleCount counts rows that passed the group filter, so the empty state also appears
        // when a group search matches nothing.
        if(visibleCount==0){LinearLayout empty=Ui.column(host); empty.setGravity(Gravity.CENTER); empty.setPadding(Ui.dp(host,20),Ui.dp(host,32),Ui.dp(host,20),Ui.dp(host,28));
            FrameLayout emblem=new FrameLayout(host); View bubble=Ui.icon(host,"chat",Ui.LINE,64), dir=Ui.icon(host,groups?"groups":"chat",Ui.MINT,64);
            emblem.addView(bubble,new FrameLayout.LayoutParams(Ui.dp(host,64),Ui.dp(host,64),Gravity.END|Gravity.TOP));
            emblem.addView(dir,new FrameLayout.LayoutParams(Ui.dp(host,64),Ui.dp(host,64),Gravity.START|Gravity.BOTTOM));
            empty.addView(emblem,new LinearLayout.LayoutParams(Ui.dp(host,98),Ui.dp(host,86)));
            Ui.gap(empty,20); TextView en=Ui.title(host,query.isEmpty()?"Тут поки тихо":"Нічого не знайдено",20); en.setGravity(Gravity.CENTER); empty.addView(en,Ui.match());
            Ui.gap(empty,8); TextView em=note(query.isEmpty()?(groups?"Створи групу, щоб спілкуватися разом.":"Почни розмову з друзями у Chipter."):"Спробуй інший запит."); em.setGravity(Gravity.CENTER); empty.addView(em,Ui.match());
            // The call-to-action button appears only without a query; with a query only the
            // "nothing found" text is shown.
            if(query.isEmpty()){Ui.gap(empty,20); Button cta=Ui.button(host,groups?"Створити групу":"Почати розмову",true); cta.setOnClickListener(v->{if(groups)createGroup(); else findPeople();}); empty.addView(cta,Ui.match());}
            list.addView(empty,Ui.match());}
        // Only direct chats page; groups never show the "more" button.
        if(!groups&&more){Button m=action("Більше розмов",()->refreshInbox(false,inboxPages+1)); list.addView(m,Ui.match());}
        Button refresh=action("Оновити",()->refreshInbox(false,1)); list.addView(refresh,Ui.match());
    }

    /**
     * Newest lastAt first, and ties go to the larger id. Rows (lastAt 100, id 3) and (lastAt 100,
     * id 5) sort as 5, then 3.
     */
    private static int compareRows(JSONObject a, JSONObject b) {
        int byTime = Long.compare(b.optLong("lastAt"), a.optLong("lastAt"));
        return byTime != 0 ? byTime : Long.compare(b.optLong("id"), a.optLong("id"));
    }

    /**
     * Stacks a full-size photo view over the initials avatar for the title when a usable URL
     * exists.
     */
    private FrameLayout avatar(String title, String photoUrl, int size) {
        FrameLayout frame = Ui.avatar(host, title, size);
        // optString can return the text "null" for a JSON null, so that text is treated as no
        // photo.
        if (photoUrl != null && !photoUrl.isEmpty() && !photoUrl.equals("null")) {
            ImageView photo = new ImageView(host);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The photo starts GONE; host.loadImage receives the view together with the URL.
            photo.setVisibility(View.GONE);
            photo.setContentDescription("Фото " + title);
            frame.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            host.loadImage(photoUrl, photo);
        }
        return frame;
    }

    /**
     * Builds a diagonal gradient bubble. Own messages use fixed teal shades when the background
     * luminance is below 0.5, and the SOFT colour otherwise. Other people's messages go from
     * RAISED to CARD.
     */
    private GradientDrawable bubbleSurface(boolean mine) {
        boolean dark = Color.luminance(Ui.BG) < 0.5;
        int start = mine ? (dark ? 0xFF006354 : Ui.SOFT) : Ui.RAISED;
        int end = mine ? (dark ? 0xFF005348 : Ui.SOFT) : Ui.CARD;
        GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { start, end });
        float large = Ui.dp(host, 15);
        float small = Ui.dp(host, 5);
        // The corner next to the sender's side stays tight.
        surface.setCornerRadii(new float[] { large, large, large, large,
                mine ? small : large, mine ? small : large, mine ? large : small, mine ? large : small });
        // Own bubbles on a dark background get a matching teal outline; all other bubbles use the
        // line colour.
        surface.setStroke(Ui.dp(host, 1), mine && dark ? 0xFF146A5C : Ui.LINE);
        return surface;
    }

    /**
     * Opens a direct (isGroup false) or group conversation. It resets every per-conversation field
     * and builds the header, status line, message list, pending strip, attachment label and
     * composer. Finally it shows the panel, activates polling, draws queued sends and requests the
     * newest history. Ids of zero or below are ignored.
     */
    private void open(boolean isGroup, long id) {
        if (id <= 0) return;
        restoringDraft = null; pickerPending = false; selectedUri = null;
        groupMode = isGroup; conversation = true; target = id; attachedFile = 0; lastRead = 0; older = 0; chatTarget = 0;
        // A fresh MessageTimeline per conversation keeps ids of the previous chat out of the
        // merge. All cursors and gap bounds restart at 0.
        group = null; members = new JSONArray(); timeline = new MessageTimeline(); oldPageOffset = 0; stateOffset = 0; lastOldRefresh = 0; gapUntil = 0; gapBefore = 0;
        peerName = isGroup ? "Група" : "Розмова"; attachedName = ""; attachedImage = "";
        LinearLayout page = Ui.column(host); page.setBackgroundColor(Ui.BG); headerIdentity = "";
        LinearLayout header = Ui.row(host); header.setPadding(Ui.dp(host,4), Ui.dp(host,2), Ui.dp(host,4), Ui.dp(host,2)); header.setMinimumHeight(Ui.dp(host,52));
        header.addView(iconTarget(host,"back","Назад до списку розмов",this::back));
        peerAvatar = new FrameLayout(host);
        LinearLayout.LayoutParams headerAvatarLp = new LinearLayout.LayoutParams(Ui.dp(host,36),Ui.dp(host,36)); headerAvatarLp.rightMargin = Ui.dp(host,10);
        header.addView(peerAvatar,headerAvatarLp);
        LinearLayout identity = Ui.column(host);
        peerHeading = Ui.title(host,peerName,16); peerHeading.setSingleLine(true); peerHeading.setEllipsize(TextUtils.TruncateAt.END);
        peerDetail = Ui.text(host, isGroup ? "Групова розмова" : "Особиста розмова", 11, Ui.MUTED); peerDetail.setSingleLine(true); peerDetail.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(peerHeading); Ui.gap(identity, 4); identity.addView(peerDetail);
        header.addView(identity,new LinearLayout.LayoutParams(0,-2,1));
        // Groups get a members button; direct chats get audio and video call buttons, which use
        // target as the peer id.
        if(isGroup) header.addView(iconTarget(host,"groups","Учасники групи",this::showMembers)); else { header.addView(iconTarget(host,"phone","Аудіодзвінок",this::startAudio)); header.addView(iconTarget(host,"video","Відеодзвінок",this::startVideo)); }
        updateConversationIdentity(peerName, isGroup ? "Групова розмова" : "Особиста розмова", "");
        page.addView(header,Ui.match()); View separator=new View(host); separator.setBackgroundColor(Ui.LINE); page.addView(separator,new LinearLayout.LayoutParams(-1,Ui.dp(host,1)));
        inlineStatus = statusNote("Завантаження…");
        page.addView(inlineStatus,Ui.match());
        // The scroll view's background is the ConversationTexture pattern; fillViewport stretches
        // a short list to the full height.
        scroll = new ScrollView(host); scroll.setBackground(new ConversationTexture(host));
        scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(true);
        list = Ui.column(host); list.setPadding(Ui.dp(host,12),Ui.dp(host,12),Ui.dp(host,12),Ui.dp(host,10)); scroll.addView(list); page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // Each scroll both reports read state (only near the bottom) and starts downloads for
        // images that scrolled into view.
        scroll.setOnScrollChangeListener((v,x,y,ox,oy)->{markVisibleRead();loadVisibleImages();});
        pendingList = Ui.column(host); page.addView(pendingList,Ui.match());
        // Tapping the attachment label clears the attachment; clearAttachment ignores the tap
        // while a draft restore is pending.
        attachmentLabel = statusNote(""); attachmentLabel.setOnClickListener(v -> clearAttachment(v));
        page.addView(attachmentLabel,Ui.match());
        LinearLayout composerRow = Ui.row(host); composerRow.setBackgroundColor(Ui.BG);
        composerRow.setPadding(Ui.dp(host,8),Ui.dp(host,8),Ui.dp(host,8),Ui.dp(host,10));
        attach = iconTarget(host,"attach",groupMode ? "Додати файл" : "Додати фото",
                this::chooseAttachment);
        attach.setBackground(Ui.outlined(host, Ui.CARD, 24)); composerRow.addView(attach);
        composer=Ui.input(host,"Напиши…"); composer.setBackground(Ui.outlined(host,Ui.RAISED,24));
        composer.setPadding(Ui.dp(host,14),Ui.dp(host,11),Ui.dp(host,14),Ui.dp(host,11));
        composer.setMinWidth(0); composer.setMinimumWidth(0); composer.setSingleLine(false); composer.setMinLines(1); composer.setMaxLines(4);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        // The framework's own view-state saving is off for the composer, so its text comes back
        // only through saveUiState and restoreUiState.
        composer.setSaveEnabled(false);
        // The 4000-character limit matches the draft size checks in restoreUiState and
        // saveUiState.
        composer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
        LinearLayout.LayoutParams composerLp = new LinearLayout.LayoutParams(0,-2,1); composerLp.leftMargin=Ui.dp(host,6); composerLp.rightMargin=Ui.dp(host,6);
        composerRow.addView(composer,composerLp);
        send=iconTarget(host,"send","Надіслати повідомлення",this::sendNew);
        composerRow.addView(send); page.addView(composerRow,Ui.match());
        // loadPending draws queued items for this target before history arrives; refresh(true, 0)
        // fetches the newest page and sets the older cursor.
        host.showPanel(peerName,isGroup?"Групова розмова":"Особиста розмова",page); host.setConversationChrome(true); activate(); loadPending(); refresh(true, 0);
    }

    /**
     * before = 0 asks for the newest page; a positive id asks for the page older than that id.
     * reset marks an initial load.
     */
    private void refresh(boolean reset, long before) {
        if (!active() || busy) return;
        // Copies every field the request needs before it starts, because these fields can be
        // reassigned (for example by open()) while the request runs.
        busy = true; boolean groups = groupMode; long conversation = target, state = chatTarget;
        MessageTimeline base = timeline; long gapLower = gapBefore, gapUpper = gapUntil;
        long seenOldRefresh = lastOldRefresh, since = timeline.newest();
        int mutationOffset = stateOffset, oldOffset = oldPageOffset;
        host.runRequest(
                () -> refreshRequest(groups, conversation, before, gapLower, gapUpper, since, state, base, mutationOffset,
                        seenOldRefresh, oldOffset),
                data -> refreshDone(before, reset, data), this::failure);
    }

    /**
     * Runs the whole history round trip. It fetches one page, walks any gap between that page and
     * the held timeline, and may attach state updates for direct chats or one re-read older page
     * for groups. Everything is packed into a single JSONObject for refreshDone.
     */
    private JSONObject refreshRequest(
            boolean groups, long conversation, long before, long gapLower, long gapUpper, long since, long state,
            MessageTimeline base, int mutationOffset, long seenOldRefresh, int oldOffset) throws Exception {
        JSONObject data = repository.history(groups, conversation, before);
        JSONArray messages = data.getJSONArray("messages");
        // A newest-page load that returns a full 50 messages whose oldest id is still above the
        // newest held id means messages in between were skipped. Example: held newest 1000, page
        // oldest 1200 gives gapLower 1200 and gapUpper 1000.
        if (before == 0 && gapLower == 0 && since > 0
                && messages.length() == 50 && messages.getJSONObject(0).getLong("id") > since) {
            gapLower = messages.getJSONObject(0).getLong("id");
            gapUpper = since;
        }
        if (before == 0) {
            int catchups = 0;
            int offset = 0;
            // Fetches up to 5 pages per refresh, walking down from gapLower and appending each
            // page to the same messages array. Whatever remains is carried in gapBefore/gapUntil
            // and continued on the next poll.
            while (gapLower > gapUpper && catchups < 5) {
                JSONObject page = repository.history(groups, conversation, gapLower);
                JSONArray pageMessages = page.getJSONArray("messages");
                while (offset < pageMessages.length()) messages.put(pageMessages.getJSONObject(offset++));
                offset = 0;
                // An empty page, or one without an older cursor, means there is nothing further
                // down, so the gap is closed.
                if (pageMessages.length() == 0 || page.optLong("older") == 0) { gapLower = 0; break; }
                long nextLower = pageMessages.getJSONObject(0).getLong("id");
                // The cursor must strictly decrease; otherwise the walk could repeat the same
                // page, so the whole refresh fails instead.
                if (nextLower >= gapLower) throw new Exception("Invalid history cursor");
                gapLower = nextLower; catchups++;
            }
            // Once the walk reaches or passes the held newest id, the gap is marked closed with 0.
            if (gapLower <= gapUpper) gapLower = 0;
            data.put("gapBefore", gapLower);
            data.put("gapUntil", gapUpper);
        }
        // For direct chats it asks for the current versions of up to 100 already-held messages per
        // refresh, rotating through the ids with stateOffset.
        if (!groups && state > 0 && !base.ids().isEmpty()) {
            List<Long> ids = base.ids();
            // With 250 ids and offset 100, it fetches ids 100 to 199, and the next offset is 200.
            // With offset 200, it fetches 200 to 249, and the next offset wraps to 0. The min
            // keeps start inside the list.
            int start = Math.min(mutationOffset, ids.size() - 1);
            int stop = Math.min(start + 100, ids.size());
            data.put("updates", repository.state(state, ids.subList(start, stop)).getJSONArray("messages"));
            data.put("nextStateOffset", stop == ids.size() ? 0 : stop);
        }
        // Group conversations holding more than 50 rows re-read one older page, at most once per
        // 30 s, in place of the state batch used for direct chats.
        if (groups && before == 0 && base.rows().size() > 50
                && System.currentTimeMillis() - seenOldRefresh > 30_000) {
            List<Long> ids = base.ids();
            // With 120 ids and oldOffset 0, the page is read before ids[50] and the next offset is
            // 50. With oldOffset 50, the page is read before ids[100]; since 150 is not below 120,
            // the offset wraps to 0.
            int pageBase = Math.min(oldOffset + 50, ids.size() - 1);
            data.put("oldUpdates", repository.history(true, conversation, ids.get(pageBase)).getJSONArray("messages"));
            data.put("nextOldOffset", (pageBase + 50) < ids.size() ? pageBase : 0);
            data.put("oldRefreshedAt", System.currentTimeMillis());
        }
        return data;
    }

    /**
     * Applies a history response: header and composer state, cursors, gap bounds and merged
     * messages. It redraws only when needed, restores the scroll position, and finally applies any
     * pending draft and redraws queued sends.
     */
    private void refreshDone(long before, boolean reset, JSONObject data) throws Exception {
        busy = false; if (!active()) return;
        // An empty timeline means this is the first load, which always scrolls to the bottom.
        boolean first = timeline.newest() == 0;
        // Height, scroll offset and bottom state are read before the redraw, so the position can
        // be restored relative to them afterwards.
        int oldHeight = list.getHeight(), oldScroll = scroll.getScrollY(); boolean bottom = isAtBottom();
        if (groupMode) {
            group = data.getJSONObject("group"); members = data.getJSONArray("members"); peerName = group.optString("title");
            // The composer, send and attach stay enabled only for an active group with no draft
            // restore pending. applyRestoredDraft later decides for a restored draft.
            String role = group.optString("role"); boolean active = restoringDraft == null && "active".equals(group.optString("state"));
            send.setEnabled(active); composer.setEnabled(active); if (attach != null) attach.setEnabled(active);
            host.setPageHeading(peerName, members.length() + " учасників · " + role(role));
            updateConversationIdentity(peerName, members.length() + " учасників", group.optString("avatar"));
        } else {
            chatTarget = data.getLong("chat"); peerName = data.optString("name");
            host.setPageHeading(peerName, "Особиста розмова"); updateConversationIdentity(peerName, "Особиста розмова", data.optString("photo"));
        }
        // optInt and optLong with the current value as default keep a cursor unchanged when the
        // response lacks the key.
        stateOffset = data.optInt("nextStateOffset", stateOffset);
        oldPageOffset = data.optInt("nextOldOffset", oldPageOffset);
        lastOldRefresh = data.optLong("oldRefreshedAt", lastOldRefresh);
        // Gap bounds are written only by newest-page refreshes, since only those run the gap walk.
        if (before == 0) { gapBefore = data.optLong("gapBefore"); gapUntil = data.optLong("gapUntil"); }
        // The older cursor changes only on the initial load or an older-page load, so routine
        // polls do not move the "previous messages" button.
        if (reset || before > 0) older = data.optLong("older");
        // Page messages merge first, then state updates and re-read old pages; changed is true if
        // any merge reported a change.
        boolean changed = timeline.merge(data.getJSONArray("messages"));
        JSONArray updates = data.optJSONArray("updates"), oldUpdates = data.optJSONArray("oldUpdates");
        if (updates != null) changed |= timeline.merge(updates);
        if (oldUpdates != null) changed |= timeline.merge(oldUpdates);
        inlineStatus.setText(gapBefore > 0 ? "Підвантажуємо пропущені повідомлення…" : "");
        // Skips the redraw when a poll changed nothing, so the current views and scroll stay in
        // place.
        if (changed || reset || before > 0) {
            renderTimeline();
            scroll.post(() -> {
                if (!active()) return;
                // On the first load, or when the user was at the bottom during a newest-page
                // refresh, it jumps to the end. After an older page it shifts by the height the
                // list grew: for example, scroll 0 and growth 800 gives scrollTo 800, keeping the
                // same messages in view. Otherwise it keeps the old offset.
                if (first || bottom && before == 0) scroll.fullScroll(ScrollView.FOCUS_DOWN);
                else scroll.scrollTo(0, before > 0 ? oldScroll + Math.max(0, list.getHeight() - oldHeight) : oldScroll);
                markVisibleRead();
            });
        }
        // A draft waits until here because it needs the group data from this response to decide
        // whether the composer may be enabled.
        applyRestoredDraft();
        loadPending();
    }

    /**
     * Redraws the whole timeline: an optional older-page button, day separators and one bubble per
     * message. Image views register in thumbnails for lazy loading.
     */
    private void renderTimeline() {
        thumbnails.clear();
        // When the account changed, cached bitmaps, loading marks and the request window of the
        // previous account are discarded.
        if (thumbnailAccount != host.api.accountId()) {
            imageCache.evictAll(); thumbnailsLoading.clear(); ticketRequests.clear(); thumbnailAccount = host.api.accountId();
        }
        list.removeAllViews();
        if (older > 0) list.addView(action("Попередні повідомлення", this::loadOlder), Ui.match());
        List<JSONObject> rows = timeline.rows();
        String currentDay = "";
        for (JSONObject message : rows) {
            // "created" is in seconds; formatting needs milliseconds.
            long createdAt = message.optLong("created") * 1000L;
            String day = NativeDates.format("dd MMMM", createdAt);
            // A separator is inserted whenever the formatted day text differs from the previous
            // message's.
            if (!day.equals(currentDay)) {
                LinearLayout row = Ui.row(host);
                row.setGravity(Gravity.CENTER);
                row.setPadding(0, Ui.dp(host, 6), 0, Ui.dp(host, 12));
                TextView separator = Ui.text(host, day, 10, Ui.MUTED);
                separator.setBackground(Ui.shape(host, Ui.CARD, 12));
                separator.setPadding(Ui.dp(host, 10), Ui.dp(host, 4), Ui.dp(host, 10), Ui.dp(host, 4));
                row.addView(separator);
                list.addView(row, Ui.match());
            }

            // A message is treated as one's own when its sender equals the signed-in account id.
            boolean mine = message.optLong("sender") == host.api.accountId();
            boolean deleted = message.optBoolean("deleted");
            LinearLayout line = Ui.row(host); line.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            int availableWidth = host.getResources().getDisplayMetrics().widthPixels;
            int screenWidthDp = (int) (availableWidth / host.getResources().getDisplayMetrics().density);
            // Bubble text width is the screen width minus 72, clamped to 160–286. A 360-wide
            // screen gives min(286, 288) = 286; a 200-wide screen gives 128, raised to 160.
            int maxWidthDp = Math.max(160, Math.min(286, screenWidthDp - 72));
            LinearLayout bubble = Ui.column(host);
            bubble.setBackground(bubbleSurface(mine));
            bubble.setPadding(Ui.dp(host, 10), Ui.dp(host, 8), Ui.dp(host, 10), Ui.dp(host, 6));
            // In groups, other people's messages start with the sender's login, which opens their
            // profile when tapped.
            if (groupMode && !mine) {
                TextView sender = Ui.text(host, message.optString("login"), 12, Ui.MINT);
                bubble.addView(sender);
                sender.setOnClickListener(value -> host.showProfile(message.optLong("sender")));
            }
            String text = deleted ? "Повідомлення видалено" : message.optString("body");
            if (!text.isEmpty()) {
                int textColor = deleted ? Ui.MUTED : Ui.TEXT;
                TextView body = Ui.text(host, text, 14, textColor);
                body.setTextIsSelectable(true);
                body.setMaxWidth(Ui.dp(host, maxWidthDp));
                bubble.addView(body);
            }
            // Deleted messages show neither file nor image attachments.
            if (!deleted) {
                JSONObject file = message.optJSONObject("file");
                if (file != null) appendAttachment(bubble, file);
                String imageUrl = message.optString("imgUrl");
                if (!imageUrl.isEmpty()) {
                    ImageView image = new ImageView(host);
                    image.setAdjustViewBounds(true); image.setMaxHeight(Ui.dp(host, 180));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setVisibility(View.GONE); image.setContentDescription("Прикріплене фото");
                    image.setBackground(Ui.shape(host, Ui.CARD, 10)); image.setClipToOutline(true);
                    bubble.addView(image, new LinearLayout.LayoutParams(Ui.dp(host, 240), Ui.dp(host, 150)));
                    // The image download is not started here; loadDirectImage registers the view
                    // and loadVisibleImages fetches it once it is on screen.
                    loadDirectImage(imageUrl, image);
                    image.setOnClickListener(value -> viewDirectImage(imageUrl));
                }
            }
            // Check marks appear only on one's own direct messages: one mark when sent, two when
            // "seen" is true.
            String stamp = NativeDates.format("HH:mm", createdAt)
                    + (message.optBoolean("edited") ? " · змінено" : "")
                    + (mine && !groupMode ? (message.optBoolean("seen") ? "  ✓✓" : "  ✓") : "");
            // On a dark background, own timestamps use a fixed muted teal; otherwise they use
            // MUTED.
            boolean lightComposer = Color.luminance(Ui.BG) >= 0.5;
            TextView time = Ui.text(host, stamp, 10, mine && !lightComposer ? 0xFFA4CBC1 : Ui.MUTED);
            time.setGravity(Gravity.RIGHT);
            if (mine && !groupMode && message.optBoolean("seen")) {
                SpannableString colored = new SpannableString(stamp);
                // indexOf finds the first check mark, so the span colours both marks through to
                // the end of the stamp.
                int checksOffset = stamp.indexOf("✓");
                if (checksOffset >= 0) colored.setSpan(new ForegroundColorSpan(Ui.MINT), checksOffset, stamp.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                time.setText(colored);
            }
            bubble.addView(time);
            // Actions are offered on one's own non-deleted messages, and in groups on any message
            // when the user's role is not "member". messageActions offers edit only for own
            // messages.
            if (!deleted && (mine || (groupMode && group != null && !"member".equals(group.optString("role"))))) {
                bubble.setOnLongClickListener(value -> { messageActions(message, mine); return true; });
                time.setContentDescription("Дії з повідомленням · " + stamp);
                time.setOnClickListener(value -> messageActions(message, mine));
            }
            line.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams gap = Ui.match(); gap.bottomMargin = Ui.dp(host, 8); list.addView(line, gap);
            currentDay = day;
        }
        if (rows.isEmpty()) list.addView(note("Розмова починається з тебе."));
    }

    /**
     * Non-image files become a button labelled with name and size; PDFs get a save label. Images
     * become a tappable view loaded through host.loadImage.
     */
    private void appendAttachment(LinearLayout bubble, JSONObject file) {
        String fileName = file.optString("name", "Файл");
        String mime = file.optString("mime");
        String url = file.optString("url");
        if (!mime.startsWith("image/")) {
            Button open = action((mime.equals("application/pdf") ? "Зберегти файл · " : "📎 ") + fileName + " · "
                    + Math.max(1, file.optLong("size") / 1024) + " КБ", () -> openAttachment(file, mime, url));
            bubble.addView(open, Ui.match());
            return;
        }
        ImageView image = new ImageView(host);
        image.setContentDescription(fileName); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(View.GONE); bubble.addView(image, new LinearLayout.LayoutParams(Ui.dp(host, 240), Ui.dp(host, 200)));
        host.loadImage(url, image); image.setOnClickListener(v -> openAttachment(file, mime, url));
    }

    /**
     * PDFs go to host.saveAttachment with a download supplier capped at MAX_FILE; every other type
     * is viewed inside the app.
     */
    private void openAttachment(JSONObject file, String mime, String url) {
        if (mime.equals("application/pdf")) {
            host.saveAttachment(file.optString("name", "Документ.pdf"), mime,
                    () -> host.api.download(url, MAX_FILE, mime));
            return;
        }
        viewAttachment(file, mime, url);
    }

    private void viewAttachment(JSONObject file, String mime, String url) {
        inlineStatus.setText("Відкриваємо файл…");
        host.runRequest(() -> downloadBytesJson(url, mime), payload -> showAttachment(mime, file, payload),
                error -> attachmentOpenFailed(error));
    }

    /**
     * The bytes are Base64-encoded so they can travel in the JSONObject that runRequest hands
     * back.
     */
    private JSONObject downloadBytesJson(String url, String mime) throws Exception {
        return new JSONObject().put("bytes", Base64.encodeToString(host.api.download(url, MAX_FILE, mime), Base64.NO_WRAP));
    }

    /**
     * Only images and plain text can be viewed; for any other type a status message is shown. The
     * decoded byte array is zeroed in finally once the view has been built.
     */
    private void showAttachment(String mime, JSONObject file, JSONObject payload) throws Exception {
        inlineStatus.setText(""); byte[] data = Base64.decode(payload.getString("bytes"), Base64.NO_WRAP);
        try {
            if (mime.startsWith("image/")) showImage(data, file.optString("name", "Фото"));
            else if (mime.equals("text/plain")) showText(data, file.optString("name", "Текст"));
            else inlineStatus.setText("Цей тип файлу не відкривається у застосунку.");
        } finally { java.util.Arrays.fill(data, (byte)0); }
    }

    private void attachmentOpenFailed(Exception ignoredError) {
        inlineStatus.setText("Не вдалося відкрити файл. Перевір доступ і з’єднання.");
    }

    /**
     * Full-size opens share the 60 s request window with thumbnails. Thumbnails stop at 48 entries
     * and opens at 54, so some slots stay free for opens.
     */
    private void viewDirectImage(String ref) {
        if (!reserveTicket(54)) { inlineStatus.setText("Забагато відкриттів фото. Зачекай хвилину й спробуй ще."); return; }
        inlineStatus.setText("Відкриваємо фото…");
        host.runRequest(() -> directImageRequest(ref), this::showDirectImage, error -> directImageFailed(error));
    }

    /**
     * Two steps: an authenticated media-access call exchanges the stored reference for a
     * downloadable imgUrl, then that URL is downloaded with the MAX_FILE cap.
     */
    private JSONObject directImageRequest(String ref) throws Exception {
        JSONObject access = host.api.authenticatedForm("/api/v2/method/msg.mediaAccess", Collections.singletonMap("imgUrl", ref));
        byte[] data = host.api.download(access.getString("imgUrl"), MAX_FILE, "image/png");
        return new JSONObject().put("bytes", Base64.encodeToString(data, Base64.NO_WRAP));
    }

    private void showDirectImage(JSONObject payload) throws Exception {
        inlineStatus.setText(""); byte[] data = Base64.decode(payload.getString("bytes"), Base64.NO_WRAP);
        try { showImage(data, "Фото"); } finally { java.util.Arrays.fill(data, (byte)0); }
    }

    private void directImageFailed(Exception ignoredError) {
        inlineStatus.setText("Фото недоступне або доступ до нього завершився.");
    }

    /**
     * Registers the view for lazy loading and shows a cached bitmap at once if one exists.
     */
    private void loadDirectImage(String ref, ImageView image) {
        thumbnails.put(image, ref); image.setVisibility(View.VISIBLE);
        Bitmap cached = imageCache.get(ref);
        if (cached != null) { image.setImageBitmap(cached); return; }
        image.setBackground(Ui.shape(host, Ui.BG, 10));
        image.setContentDescription("Фото · торкнись, щоб відкрити");
        // Posting defers the check until after layout, when getGlobalVisibleRect can report
        // whether the view is on screen.
        image.post(this::loadVisibleImages);
    }

    /**
     * Starts downloads for registered image views that are attached and visible, skipping refs
     * already loading. New requests stop once 48 are in the 60 s window. Views whose bitmap is
     * already cached get it directly.
     */
    private void loadVisibleImages() {
        if (!active() || !conversation) return; long now = System.currentTimeMillis();
        while (!ticketRequests.isEmpty() && ticketRequests.peekFirst() < now - 60_000) ticketRequests.removeFirst();
        for (Map.Entry<ImageView, String> entry : thumbnails.entrySet()) {
            ImageView image = entry.getKey();
            String ref = entry.getValue();
            Bitmap cached = imageCache.get(ref);
            if (cached != null) { image.setImageBitmap(cached); continue; }
            Rect bounds = new Rect();
            // Views that are detached, off screen or showing fewer than 10 pixels of height are
            // left for a later scroll or poll.
            if (!image.isAttachedToWindow() || !image.getGlobalVisibleRect(bounds) || bounds.height() < 10) continue;
            if (thumbnailsLoading.contains(ref) || ticketRequests.size() >= 48) continue;
            ticketRequests.addLast(now); thumbnailsLoading.add(ref);
            host.runRequest(() -> downloadImageBase64(ref), payload -> {
                // Decodes the image to fit a 900×900 box, zeroes the raw bytes, caches the bitmap
                // and sets it on every view with the same ref. An undecodable image leaves the
                // views empty.
                thumbnailsLoading.remove(ref); byte[] data = Base64.decode(payload.getString("bytes"), Base64.NO_WRAP); Bitmap bitmap = decodeImage(data, 900, 900);
                java.util.Arrays.fill(data, (byte)0);
                if (bitmap == null) return; imageCache.put(ref, bitmap);
                for (Map.Entry<ImageView, String> current : thumbnails.entrySet()) if (ref.equals(current.getValue())) current.getKey().setImageBitmap(bitmap);
            }, ignored -> thumbnailsLoading.remove(ref));
        }
    }

    private JSONObject downloadImageBase64(String ref) throws Exception {
        JSONObject response = host.api.authenticatedForm("/api/v2/method/msg.mediaAccess",
                Collections.singletonMap("imgUrl", ref));
        byte[] data = host.api.download(response.getString("imgUrl"), MAX_FILE, "image/png");
        return new JSONObject().put("bytes", Base64.encodeToString(data, Base64.NO_WRAP));
    }

    /**
     * Reads the bounds first, rejects empty or over-16-million-pixel images, then doubles
     * inSampleSize until the result fits. Example: 4000×3000 with a 900×900 box tries 1, 2 and 4
     * (1000 px is still too wide) and decodes at 8, giving 500×375.
     */
    private Bitmap decodeImage(byte[] data, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long)bounds.outWidth * bounds.outHeight > 16_000_000L) return null;
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
        while (bounds.outWidth / bounds.inSampleSize > width || bounds.outHeight / bounds.inSampleSize > height) bounds.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    }

    /**
     * Sliding-window limiter: it drops timestamps older than 60 s and grants a slot only while
     * fewer than limit remain, recording the new request when granted.
     */
    private boolean reserveTicket(int limit) {
        long now = System.currentTimeMillis();
        while (!ticketRequests.isEmpty() && ticketRequests.peekFirst() < now - 60_000) ticketRequests.removeFirst();
        if (ticketRequests.size() >= limit) return false;
        ticketRequests.addLast(now); return true;
    }

    /**
     * Loads the page before the oldest held message, using the cursor from the last initial or
     * older-page load.
     */
    private void loadOlder() { refresh(false, older); }

    /**
     * Reports the newest held message as read, but only while the list is near the bottom. Groups
     * report by group id and direct chats by chat id.
     */
    private void markVisibleRead() {
        if (!active() || !conversation || !isAtBottom() || timeline == null) return;
        long newest = timeline.newest();
        boolean groups = groupMode;
        long targetId = groups ? target : chatTarget;
        if (newest <= lastRead || targetId <= 0) return;
        // lastRead is set before the request so scrolling does not send duplicates; an error
        // resets it to 0 so the next scroll retries.
        lastRead = newest;
        host.runRequest(() -> readRequest(groups, targetId, newest), ignored -> { }, error -> lastRead = 0);
    }

    /**
     * Item 0 is edit only for own messages; otherwise the single item is delete. Both paths
     * confirm in a second dialog before calling mutateMessage.
     */
    private void messageActions(JSONObject message, boolean mine) {
        new TrackedBuilder().setItems(mine ? new String[] { "Редагувати", "Видалити" } : new String[] { "Видалити" },
                (dialog, which) -> {
                    if (mine && which == 0) {
                        EditText editor = Ui.input(host, "Повідомлення"); editor.setSingleLine(false);
                        editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
                        editor.setText(message.optString("body"));
                        new TrackedBuilder().setTitle("Редагувати повідомлення").setView(editor)
                                .setNegativeButton("Скасувати", null)
                                .setPositiveButton("Зберегти", (d, w) -> mutateMessage(message, "edit", editor.getText().toString().trim())).show();
                    } else new TrackedBuilder().setTitle("Видалити повідомлення?").setMessage("Його буде видалено для учасників розмови.")
                            .setNegativeButton("Скасувати", null).setPositiveButton("Видалити", (d, w) -> mutateMessage(message, "delete", null)).show();
                }).show();
    }

    /**
     * Snapshots mode, target and chat id so the request uses the conversation where the action
     * started.
     */
    private void mutateMessage(JSONObject message, String op, String value) {
        boolean groups = groupMode;
        long targetId = target, chat = chatTarget;
        host.runRequest(() -> mutateRequest(groups, targetId, chat, message, op, value),
                data -> mutateDone(groups, data), this::mutateFailed);
    }

    private JSONObject mutateRequest(boolean groups, long target, long chat, JSONObject message,
                                     String op, String value) throws Exception {
        return repository.mutate(groups, target, chat, message, op, value);
    }

    /**
     * Group mutations return a messages array; direct ones return a single message, which is
     * wrapped for merge. The timeline is redrawn and the scroll offset restored after layout.
     */
    private void mutateDone(boolean groups, JSONObject data) throws Exception {
        timeline.merge(groups ? data.getJSONArray("messages") : new JSONArray().put(data.getJSONObject("message")));
        int offset = scroll.getScrollY(); renderTimeline(); scroll.post(() -> scroll.scrollTo(0, offset));
    }

    /**
     * After a failed edit or delete it shows the error and reloads history, so the list matches
     * the server again.
     */
    private void mutateFailed(Exception error) { failure(error); refresh(false, 0); }

    private void showGroup(long id) { open(true, id); }
    /**
     * Group titles are limited to 100 characters, the same as in groupSettings.
     */
    private void createGroup() {
        EditText input = Ui.input(host, "Назва групи"); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        new TrackedBuilder().setTitle("Нова група").setView(input).setNegativeButton("Скасувати", null)
                .setPositiveButton("Створити", (d, w) -> submitNewGroup(input, d, w)).show();
    }
    private void submitNewGroup(EditText input, DialogInterface dialog, int which) {
        String title = input.getText().toString().trim();
        // An empty title leaves the dialog without any request.
        if (title.isEmpty()) return;
        try {
            // A retry reuses the same nonce so the server cannot create a duplicate group.
            JSONObject body = new JSONObject().put("title", title)
                    .put("nonce", UUID.randomUUID().toString().replace("-", ""));
            // A one-element array lets the lambda refer to itself, so the retry dialog can re-run
            // the same request with the same body.
            Runnable[] attempt = new Runnable[1];
            attempt[0] = () -> host.runRequest(() -> createGroupRequest(body), this::openCreatedGroup,
                    error -> createGroupFailed(attempt, error));
            attempt[0].run();
        } catch (Exception error) { failure(error); }
    }
    /**
     * The failure dialog offers a retry or a return to the groups list, so the user can check
     * whether the group was created.
     */
    private void createGroupFailed(Runnable[] attempt, Exception ignoredError) {
        new TrackedBuilder().setTitle("Створення не підтверджено")
                .setMessage("Група могла вже створитися. Повторний запит використовує той самий ідентифікатор, щоб не створити дублікат.")
                .setNegativeButton("Перевірити список", this::cancelCreateGroup)
                .setPositiveButton("Повторити", (dialog, which) -> attempt[0].run()).show();
    }
    private void findPeople() {
        EditText input = Ui.input(host, "Ім’я або логін");
        new TrackedBuilder().setTitle("Нова розмова").setView(input).setNegativeButton("Скасувати", null)
                .setPositiveButton("Знайти", (d, w) -> searchPeople(input, d, w)).show();
    }
    /**
     * An empty query sends nothing. The query is encoded into the people search URL, and the
     * results go to peopleFound.
     */
    private void searchPeople(EditText input, DialogInterface dialog, int which) {
        String search = input.getText().toString().trim();
        if (search.isEmpty()) return;
        host.runRequest(() -> host.api.get("/account/previewApi?op=people&kind=all&query=" + ApiClient.encode(search)),
                this::peopleFound, this::failure);
    }
    private void peopleFound(JSONObject data) throws Exception {
        JSONArray results = data.getJSONArray("results");
        String[] labels = new String[results.length()];
        for (int i = 0; i < results.length(); i++) {
            JSONObject person = results.getJSONObject(i);
            // Each label uses the full name, falling back to the login, followed by @login; the
            // index of the chosen label selects the result.
            labels[i] = person.optString("fullname", person.optString("login")) + " · @" + person.optString("login");
        }
        (labels.length == 0
                ? new TrackedBuilder().setMessage("Нікого не знайдено.").setPositiveButton("Гаразд", null)
                : new TrackedBuilder().setTitle("Обери співрозмовника")
                        .setItems(labels, (dialog, which) -> openPerson(results, dialog, which))).show();
    }
    /**
     * Lists members with role chips. Per-member actions and group buttons appear according to the
     * user's role and whether the group is active. The list opens in a scrolling dialog.
     */
    private void showMembers() {
        if (group == null) return;
        LinearLayout page = Ui.column(host); Ui.pad(page, 16); String myRole = group.optString("role");
        // manager covers owners and admins; some actions need owner.
        boolean owner = "owner".equals(myRole), manager = owner || "admin".equals(myRole);
        boolean active = "active".equals(group.optString("state"));
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i); if (member == null) continue; long memberId = member.optLong("user_id");
            LinearLayout line = Ui.row(host); line.setMinimumHeight(Ui.dp(host, 68)); line.setPadding(0, Ui.dp(host, 8), 0, Ui.dp(host, 8));
            line.addView(Ui.avatar(host, member.optString("login"), 44), new LinearLayout.LayoutParams(Ui.dp(host, 44), Ui.dp(host, 44)));
            TextView memberName = Ui.text(host, member.optString("login"), 14, Ui.TEXT); memberName.setMinimumHeight(Ui.dp(host, 48));
            memberName.setGravity(Gravity.CENTER_VERTICAL); memberName.setPadding(Ui.dp(host, 12), 0, Ui.dp(host, 6), 0);
            memberName.setMaxLines(2); line.addView(memberName, new LinearLayout.LayoutParams(0, -2, 1));
            TextView role = Ui.text(host, role(member.optString("role")), 10, Ui.MINT); role.setBackground(Ui.shape(host, Ui.SOFT, 16));
            role.setPadding(Ui.dp(host, 8), Ui.dp(host, 5), Ui.dp(host, 8), Ui.dp(host, 5)); line.addView(role);
            memberName.setOnClickListener(v -> host.showProfile(memberId));
            // Managers may act on other members who are not the owner. Admins may act only on
            // plain members, while the owner may act on admins too. An admin looking at another
            // admin gets false.
            boolean canMutate = manager && memberId != host.api.accountId() && !"owner".equals(member.optString("role")) && (owner || "member".equals(member.optString("role")));
            // The owner also gets the menu for any other member, since role change and transfer
            // are owner-only.
            if (active && (canMutate || (owner && memberId != host.api.accountId()))) {
                Button actions = action("⋯", () -> memberActions(member, canMutate, owner));
                actions.setContentDescription("Дії з учасником " + member.optString("login"));
                actions.setMinWidth(0); actions.setMinimumWidth(0); actions.setPadding(0, 0, 0, 0); actions.setBackgroundColor(Color.TRANSPARENT);
                line.addView(actions, new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48)));
            }
            page.addView(line, Ui.match());
            View divider = new View(host); divider.setBackgroundColor(Ui.LINE); page.addView(divider, new LinearLayout.LayoutParams(-1, Ui.dp(host, 1)));
        }
        // Adding members is open to managers, or to everyone when the invite policy is "members".
        if (active && (manager || "members".equals(group.optString("invite_policy")))) page.addView(action("Додати учасника", this::addMember), Ui.match());
        if (active && manager) page.addView(action("Назва та правила", this::groupSettings), Ui.match());
        // Only the owner archives or restores, and only non-owners get the leave button.
        if (owner) page.addView(action(active ? "Архівувати групу" : "Відновити групу", () -> archiveGroup(active)), Ui.match());
        if (!owner) page.addView(action("Вийти з групи", this::leaveGroup), Ui.match());
        // Restyles every Button added directly to the page as a flat, left-aligned row at least 52
        // tall.
        for (int i = 0; i < page.getChildCount(); i++) if (page.getChildAt(i) instanceof Button) {
            Button child = (Button)page.getChildAt(i); child.setBackgroundColor(Color.TRANSPARENT); child.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); child.setMinHeight(Ui.dp(host, 52));
        }
        ScrollView scrollView = new ScrollView(host); scrollView.addView(page);
        NativeFormSurface.present(host, new TrackedBuilder().setTitle(peerName).setView(scrollView)
                .setPositiveButton("Готово", null).show(), scrollView, "Учасники · " + peerName, false);
    }
    private void addMember() {
        EditText login = Ui.input(host, "Точний логін");
        new TrackedBuilder().setTitle("Додати учасника").setView(login).setNegativeButton("Скасувати", null)
                .setPositiveButton("Знайти", (d, w) -> addMemberSubmit(login, d, w)).show();
    }
    private void addMemberSubmit(EditText login, DialogInterface d, int w) {
        host.runRequest(() -> lookupMember(login), this::addMemberFound, this::failure);
    }
    /**
     * Admins may edit the title, while both policy checkboxes are enabled only for the owner.
     */
    private void groupSettings() {
        if (group == null) return; LinearLayout page = Ui.column(host); Ui.pad(page,16);
        EditText title = Ui.input(host, "Назва групи"); title.setText(group.optString("title"));
        title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) }); page.addView(title, Ui.match());
        boolean canEdit = "owner".equals(group.optString("role"));
        CheckBox history = new CheckBox(host); history.setText("Новим учасникам доступна вся історія"); history.setTextColor(Ui.TEXT);
        history.setChecked("full".equals(group.optString("history_policy"))); history.setEnabled(canEdit); page.addView(history);
        CheckBox invite = new CheckBox(host); invite.setText("Учасники можуть запрошувати людей"); invite.setTextColor(Ui.TEXT);
        invite.setChecked("members".equals(group.optString("invite_policy"))); invite.setEnabled(canEdit); page.addView(invite);
        // The version read when the dialog opened is sent back with the save. A 409 response gets
        // its own message in failure, and both outcomes reload history.
        int version = group.optInt("version");
        new TrackedBuilder().setTitle("Налаштування групи").setView(page).setNegativeButton("Скасувати", null)
                .setPositiveButton("Зберегти", (d, w) -> submitGroupSettings(title, history, invite, version, d, w)).show();
    }
    private void submitGroupSettings(EditText title, CheckBox history, CheckBox invite, int version,
                                     DialogInterface dialog, int which) {
        try {
            JSONObject body = new JSONObject().put("title", title.getText().toString().trim())
                    .put("history_policy", history.isChecked() ? "full" : "since_join")
                    .put("invite_policy", invite.isChecked() ? "members" : "admins").put("version", version);
            host.runRequest(() -> groupSettingsRequest(body), ignored -> refresh(false, 0),
                    error -> { failure(error); refresh(false, 0); });
        } catch (Exception error) { failure(error); }
    }
    /**
     * labels and operations are parallel lists, so the chosen index picks both the text for
     * confirmation and the operation key.
     */
    private void memberActions(JSONObject member, boolean canRemove, boolean canMakeAdmin) {
        ArrayList<String> labels = new ArrayList<>(); ArrayList<String> operations = new ArrayList<>();
        if (canRemove) { labels.add("Видалити з групи"); operations.add("remove"); }
        if (canMakeAdmin) { labels.add("admin".equals(member.optString("role")) ? "Зробити учасником" : "Призначити адміністратором"); operations.add("role"); labels.add("Передати власність"); operations.add("transfer"); }
        new TrackedBuilder().setTitle(member.optString("login")).setItems(labels.toArray(new String[0]),
                (dialog, which) -> {
                    String operation = operations.get(which); JSONObject body = json("user", member.optLong("user_id"));
                    // The role operation toggles admin and member, based on the role shown when
                    // the menu opened.
                    if (operation.equals("role")) try { body.put("role", "admin".equals(member.optString("role")) ? "member" : "admin"); } catch (Exception ignored) {}
                    confirmGroupAction(labels.get(which) + "?", operation, body, false);
                }).show();
    }
    private void archiveGroup(boolean currentlyActive) { confirmGroupAction(currentlyActive ? "Архівувати групу?" : "Відновити групу?", "state", json("state", currentlyActive ? "archived" : "active"), false); }
    private void leaveGroup() { confirmGroupAction("Вийти з групи?", "leave", new JSONObject(), true); }
    /**
     * Every group action is confirmed first. When leaving succeeds, the screen returns to the
     * groups list; other actions reload history.
     */
    private void confirmGroupAction(String title, String operation, JSONObject body, boolean leaving) {
        new TrackedBuilder().setTitle(title).setNegativeButton("Скасувати", null).setPositiveButton("Підтвердити", (d,w) -> submitGroupAction(operation, body, leaving)).show();
    }
    private void submitGroupAction(String operation, JSONObject body, boolean leaving) {
        host.runRequest(() -> runGroupAction(operation, body), ignored -> {
            if (leaving) showGroups();
            else refresh(false, 0);
        }, this::failure);
    }
    /**
     * Returns to the list matching the conversation type, with an empty search.
     */
    private void back() { if (groupMode) showGroups(); else showInbox(""); }
    private void startAudio() { host.startCall(target, peerName, "audio"); }
    private void startVideo() { host.startCall(target, peerName, "video"); }

    private TextView note(String text) { return Ui.text(host, text, 13, Ui.MUTED); }

    /**
     * The texts update every time, but the avatar is rebuilt only when title or URL changed, so
     * polls do not reload the photo.
     */
    private void updateConversationIdentity(String title, String status, String avatarUrl) {
        peerHeading.setText(title); peerDetail.setText(status);
        String key = title + "|" + avatarUrl; if (key.equals(headerIdentity)) return;
        headerIdentity = key; peerAvatar.removeAllViews();
        peerAvatar.addView(avatar(title, avatarUrl, 36), new FrameLayout.LayoutParams(-1, -1));
    }
    private Button action(String label, Runnable action) {
        Button button = Ui.button(host, label, false); button.setMinHeight(Ui.dp(host, 42)); button.setTextSize(13);
        button.setOnClickListener(v -> action.run()); return button;
    }
    /**
     * Static so other screens can use it. It makes a 48×48 focusable target with a centred 22-size
     * icon; the send icon alone gets a filled MINT background.
     */
    static FrameLayout iconTarget(Context context, String iconName, String description,
                                  Runnable action) {
        FrameLayout target = new IconTarget(context); target.setContentDescription(description);
        target.setFocusable(true); target.setMinimumWidth(Ui.dp(context, 48)); target.setMinimumHeight(Ui.dp(context, 48));
        target.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)));
        boolean send = iconName.equals("send");
        if (send) target.setBackground(Ui.shape(context, Ui.MINT, 24));
        target.addView(Ui.icon(context, iconName, send ? Ui.ON_ACCENT : Ui.TEXT, 22),
                new FrameLayout.LayoutParams(Ui.dp(context, 22), Ui.dp(context, 22), Gravity.CENTER));
        target.setOnClickListener(view -> action.run());
        return target;
    }
    /**
     * Reported to accessibility services as a Button, and drawn at 45% opacity while disabled.
     */
    private static final class IconTarget extends FrameLayout {
        IconTarget(Context context) { super(context); }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(Button.class.getName());
        }
        @Override public void setEnabled(boolean enabled) { super.setEnabled(enabled); setAlpha(enabled ? 1f : 0.45f); }
    }
    /**
     * The selected segment is filled MINT with ON_ACCENT text; the other is outlined.
     */
    private Button segment(String label, boolean selected, Runnable action) {
        Button button = Ui.button(host, label, false); button.setTextSize(13);
        button.setTextColor(selected ? Ui.ON_ACCENT : Ui.TEXT);
        button.setBackground(selected ? Ui.shape(host, Ui.MINT, 24)
                : Ui.outlined(host, Ui.CARD, 24));
        button.setMinWidth(Ui.dp(host, 94)); button.setMinimumWidth(Ui.dp(host, 94)); button.setMinHeight(Ui.dp(host, 48)); button.setMinimumHeight(Ui.dp(host, 48));
        button.setOnClickListener(v -> action.run()); return button;
    }
    private TextView statusNote(String value) {
        TextView note = new StatusText(host); note.setTextSize(12); note.setTextColor(Ui.MUTED);
        note.setPadding(Ui.dp(host,16),Ui.dp(host,6),Ui.dp(host,16),Ui.dp(host,6)); note.setText(value); return note;
    }

    /**
     * Hides itself when its text is empty, so setText("") collapses status lines instead of
     * leaving blank space.
     */
    private static class StatusText extends TextView {
        StatusText(Context context) { super(context); }
        @Override public void setText(CharSequence text, BufferType type) {
            super.setText(text, type);
            setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * Takes seconds. The same calendar day as now shows HH:mm, any other day shows dd MMM, and 0
     * or below shows nothing.
     */
    private String time(long seconds) {
        if (seconds <= 0) return "";
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance(); then.setTimeInMillis(seconds*1000L);
        return NativeDates.format(now.get(Calendar.YEAR)==then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR)==then.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "dd MMM", seconds*1000L);
    }
    /**
     * Any value other than owner or admin shows as a plain member.
     */
    private String role(String value) { return "owner".equals(value) ? "Власник" : "admin".equals(value) ? "Адміністратор" : "Учасник"; }
    /**
     * Refuses while a draft restore is pending, and needs text or an attachment. The item is
     * stored in the outbox before the composer is cleared, so if storing throws, the text stays
     * and nothing is sent.
     */
    private void sendNew() {
        if (restoringDraft != null) return;
        String body=composer.getText().toString().trim();
        if(body.isEmpty()&&attachedFile==0&&attachedImage.isEmpty()) return;
        try {
            JSONObject item = MessagingRepository.pending(groupMode, target, chatTarget, body,
                    attachedFile, attachedImage);
            outbox.add(host.api.accountId(), item); composer.setText(""); attachedFile=0; attachedImage=""; attachedName=""; attachmentLabel.setText(""); loadPending();
            transmit(item);
        } catch (Exception ignored) { inlineStatus.setText("Не вдалося захищено зберегти повідомлення. Його не надіслано."); }
    }
    /**
     * The sending set stops a second request for the same nonce. The account is captured so the
     * outbox removal after sending targets the account that queued it.
     */
    private void transmit(JSONObject item) {
        String nonce=item.optString("nonce"); if(!sending.add(nonce)) return; long account=host.api.accountId(); loadPending();
        host.runRequest(() -> sendRequest(item, account, nonce), data -> sentDone(nonce, data), error -> sentFailed(nonce, error));
    }
    /**
     * Redraws the pending strip from the outbox, keeping only items for the open target and mode.
     * Example: five matching items give two rows plus a queue button showing 5. If the outbox
     * cannot be read, send is disabled.
     */
    private void loadPending() {
        if (pendingList == null || !conversation || !active()) return;
        pendingList.removeAllViews();
        try {
            JSONArray all = outbox.load(host.api.accountId());
            int shown = 0, total = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (item.optLong("target") != target || !item.optString("kind").equals(groupMode ? "group" : "direct")) continue;
                total++;
                if (shown >= 2) continue;
                shown++;
                LinearLayout row = Ui.row(host);
                TextView body = note(item.optString("body", "").isEmpty() ? "Прикріплений файл" : item.optString("body"));
                body.setMaxLines(1); body.setEllipsize(TextUtils.TruncateAt.END); row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
                String nonce = item.optString("nonce"); boolean processing = sending.contains(nonce);
                row.setPadding(Ui.dp(host,10),Ui.dp(host,6),Ui.dp(host,6),Ui.dp(host,6));
                // Items with a request in flight get a neutral style and a disabled button;
                // waiting items get a red-tinted style and a retry button.
                row.setBackground(Ui.outlined(host, processing ? Ui.SOFT : (Ui.dark()?0xFF351E25:0xFFFFE9EC), 16));
                body.setTextColor(processing ? Ui.MUTED : Ui.DANGER); body.setMaxLines(2);
                body.setContentDescription(body.getText() + " · " +
                        (processing ? "Надсилаємо" : "Очікує підтвердження"));
                Button retry = action(processing ? "Надсилаємо…" : "Повторити", () -> transmit(item)); retry.setEnabled(!processing);
                row.addView(retry);
                // A long press offers local removal; confirmRemovePending ignores it while the
                // item is sending.
                row.setOnLongClickListener(v -> confirmRemovePending(processing, nonce, v));
                pendingList.addView(row, Ui.match());
            }
            if (total > 2) pendingList.addView(action("У черзі: " + total + " · відкрити",
                    this::showPendingQueue), Ui.match());
        } catch (Exception error) {
            inlineStatus.setText("Не вдалося прочитати захищену чергу. Нове надсилання заблоковано, щоб не втратити попередні повідомлення.");
            send.setEnabled(false);
        }
    }

    /**
     * Lists every queued item for this conversation. Items with a request in flight ignore taps;
     * the others can be retried or removed locally after a second confirmation.
     */
    private void showPendingQueue() {
        try {
            JSONArray all = outbox.load(host.api.accountId());
            ArrayList<JSONObject> items = new ArrayList<>(); ArrayList<CharSequence> labels = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (item.optLong("target") == target && item.optString("kind").equals(groupMode ? "group" : "direct")) {
                    items.add(item); String body = item.optString("body");
                    labels.add(body.isEmpty() ? "Прикріплений файл" : body);
                }
            }
            new TrackedBuilder().setTitle("Очікують підтвердження")
                    .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                        JSONObject item=items.get(which); String nonce=item.optString("nonce");
                        if(sending.contains(nonce)) return;
                        new TrackedBuilder().setMessage(item.optString("body","Прикріплений файл"))
                                .setNegativeButton("Закрити", null)
                                .setPositiveButton("Повторити", (d,w)->transmit(item))
                                .setNeutralButton("Прибрати локальний повтор", (d,w)->confirmDropQueued(nonce,d,w))
                                .show();
                    }).show();
        } catch (Exception error) { failure(error); }
    }
    /**
     * Used from the pending strip: an error only sets a status message.
     */
    private void removePendingAndReload(String nonce, DialogInterface dialog, int which) {
        try { outbox.remove(host.api.accountId(), nonce); loadPending(); }
        catch (Exception ignored) { inlineStatus.setText("Не вдалося видалити локальний повтор."); }
    }
    /**
     * Used from the queue dialog: an error goes through failure.
     */
    private void removeQueued(String nonce, DialogInterface dialog, int which) {
        try { outbox.remove(host.api.accountId(), nonce); loadPending(); }
        catch (Exception error) { failure(error); }
    }
    private void clearAttachment(View ignored) {
        if (restoringDraft != null) return;
        attachedFile = 0; attachedImage = ""; attachedName = ""; attachmentLabel.setText("");
    }
    /**
     * Called when the activity starts again. It rebinds to the host generation, clears busy and
     * the in-flight nonce set so queued items become retryable, and restarts polling immediately.
     * A picker result held while inactive is handled at the end.
     */
    void onStart() {
        foreground = true;
        if (list == null || !list.isAttachedToWindow() || !host.api.hasSession()) return; generation = host.currentGeneration(); busy = false; sending.clear();
        thumbnailsLoading.clear(); timer.removeCallbacks(poll); timer.post(poll); loadPending();
        Uri delivered = selectedUri; if (delivered != null) { selectedUri = null; handleAttachment(delivered); }
    }
    /**
     * Stops all timer callbacks and dismisses every tracked dialog, including image and text
     * viewers. Private memory is cleared only when no session remains.
     */
    void onStop() {
        foreground = false; timer.removeCallbacksAndMessages(null);
        for (AlertDialog dialog : new ArrayList<>(viewers)) dialog.dismiss(); viewers.clear();
        if (host.api.hasSession()) return;
        clearPrivateMemory();
    }
    /**
     * Accepts a pick only if the same picker binding, account, target and mode are still current
     * and the list is attached. pickerPending is cleared either way.
     */
    void onActivityResult(int request, int result, Intent data) {
        if (request != PICK_FILE) return;
        boolean current = pickerPending && pickerBinding != null && pickerBinding.valid(host)
                && conversation && pickerAccount == host.api.accountId() && pickerTarget == target && pickerGroup == groupMode
                && list != null && list.isAttachedToWindow();
        pickerPending = false; if (!current || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // Only content scheme URIs from the system picker are accepted.
        Uri uri = data.getData(); if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) { inlineStatus.setText("Обери файл через системний засіб Android."); return; }
        // When the screen is inactive, the URI is held in selectedUri and handled by onStart.
        if (active()) handleAttachment(uri); else selectedUri = uri;
    }
    /**
     * Deletes cache files named private-message-*.pdf; a null listing is ignored.
     */
    private void cleanupPrivatePdfCache() {
        File[] cached = host.getCacheDir().listFiles(
                (directory, name) -> name.startsWith("private-message-") && name.endsWith(".pdf"));
        if (cached == null) return;
        for (File file : cached) file.delete();
    }
    /**
     * Clears the account's outbox and the PDF cache, and clears memory if that account owns the
     * cached images. If clearing throws, the caches are still cleaned before the error is
     * rethrown.
     */
    void clearAccountPending(long ownerId) throws Exception {
        try {
            outbox.clear(ownerId);
            cleanupPrivatePdfCache();
            if (ownerId == thumbnailAccount) clearPrivateMemory();
        } catch (Throwable error) {
            cleanupPrivatePdfCache();
            if (ownerId == thumbnailAccount) clearPrivateMemory();
            throw error;
        }
    }
    /**
     * Drops draft, header identity, picker state, cached bitmaps, thumbnail bookkeeping, the
     * timeline and group data.
     */
    private void clearPrivateMemory() {
        restoringDraft = null; inboxRenderKey = null; if (peerAvatar != null) peerAvatar.removeAllViews();
        if (peerHeading != null) peerHeading.setText("");
        if (peerDetail != null) peerDetail.setText("");
        headerIdentity = ""; pickerPending = false; pickerBinding = null; selectedUri = null; imageCache.evictAll();
        thumbnails.clear(); thumbnailsLoading.clear(); ticketRequests.clear();
        timeline = null; members = new JSONArray(); group = null;
    }
    /**
     * Handles back only inside an active conversation by returning to its list; otherwise it
     * returns false.
     */
    boolean onBackPressed() {
        if (!active() || !conversation) return false;
        if (groupMode) {
            showGroups();
        } else {
            showInbox("");
        }
        return true;
    }
    /**
     * Near-bottom test. Example: with a threshold of 72 px, a list of 3000, a viewport of 1000 and
     * scrollY 1950, 50 px remain, which counts as at the bottom.
     */
    private boolean isAtBottom() {
        if (scroll == null || list == null) return false;
        int threshold = Ui.dp(host, 72);
        int remaining = list.getHeight() - scroll.getHeight() - scroll.getScrollY();
        return remaining < threshold;
    }

    /**
     * Validates a saved state, opens its conversation and holds the draft until the first history
     * response. The composer, send, attach and label stay disabled meanwhile. Any rule violation
     * throws before anything opens.
     */
    void restoreUiState(JSONObject state) throws Exception {
        JSONObject ui = ConversationUiState.parse(state); String kind = ui.getString("kind"),
                draft = ui.getString("draft"), image = ui.optString("image", ""),
                name = ui.optString("name", ""); long id = ui.getLong("target"),
                file = ui.optLong("file", 0);
        // Kind must be direct or group with a positive target. The draft may hold at most 4000
        // characters, the name 200 and the image reference 512; an image must be a chat_images
        // path with a restricted character set. Direct drafts may not carry a file id, and group
        // drafts may not carry an image.
        boolean groups = kind.equals("group"); if ((!kind.equals("direct") && !groups) || id <= 0
                || file < 0 || draft.length() > 4000 || name.length() > 200 || image.length() > 512
                || !image.isEmpty() && !image.matches("(?:https://chat\\.example)?/chat_images/[A-Za-z0-9_.-]+")
                || kind.equals("direct") && file != 0 || groups && !image.isEmpty()) {
            throw new IllegalArgumentException("Saved conversation state");
        }
        if (groups) showGroup(id); else showDirect(id);
        restoringDraft = new JSONObject().put("kind", kind).put("target", id).put("draft", draft)
                .put("file", file).put("image", image).put("name", name);
        // Account and auth identity are recorded so the draft is dropped if either changes before
        // it is applied.
        restoringAccount = host.api.accountId(); restoringAuth = host.api.authIdentity();
        composer.setEnabled(false); composer.setHint("Відновлення чернетки…"); send.setEnabled(false);
        attach.setEnabled(false); attachmentLabel.setEnabled(false);
    }

    /**
     * Applies the held draft once, after history loads. It is dropped if the screen is inactive or
     * the identity, target or mode changed; a group draft needs the loaded group to match the
     * target.
     */
    private void applyRestoredDraft() throws Exception {
        if (restoringDraft == null) return;
        if (!active()
                || restoringAccount != host.api.accountId() || restoringAuth != host.api.authIdentity()
                || restoringDraft.getLong("target") != target
                || groupMode != restoringDraft.getString("kind").equals("group")) {
            restoringDraft = null; return;
        }
        if (groupMode && (group == null || group.optLong("id") != target)) throw new JSONException("Restored group mismatch");
        // The draft is taken and the field cleared before use. For groups, the composer is enabled
        // only when the group state is "active".
        JSONObject restore = restoringDraft; restoringDraft = null; boolean active = !groupMode || group != null
                && "active".equals(group.optString("state"));
        composer.setEnabled(active); composer.setHint("Напиши…"); send.setEnabled(active);
        attach.setEnabled(active); attachmentLabel.setEnabled(true); composer.setText(restore.getString("draft"));
        composer.setSelection(composer.length());
        attachedFile = restore.optLong("file"); attachedImage = restore.optString("image");
        attachedName = restore.optString("name");
        // The label is shown only when a file id or image was restored, with a generic text if the
        // name is empty.
        if (attachedFile > 0 || !attachedImage.isEmpty()) attachmentLabel.setText(
                attachedName.isEmpty() ? "Відновлене вкладення" : attachedName);
    }

    /**
     * Returns null when no conversation is open and attached with a session. A draft still waiting
     * to be restored is returned unchanged after its identity is checked.
     */
    JSONObject saveUiState() throws Exception {
        if (!conversation || composer == null || list == null || !list.isAttachedToWindow()
                || !host.api.hasSession() || target <= 0) return null;
        if (restoringDraft != null) {
            if (restoringAccount != host.api.accountId() || restoringAuth != host.api.authIdentity()
                    || restoringDraft.getLong("target") != target) throw new IllegalStateException("Restore identity");
            return ConversationUiState.parse(restoringDraft);
        }
        String body = composer.getText().toString();
        // The same 4000-character limit that restoreUiState enforces, so a state saved here passes
        // its checks.
        if (body.length() > 4000) throw new IllegalStateException("Draft size");
        return ConversationUiState.parse(new JSONObject()
                .put("kind", groupMode ? "group" : "direct").put("target", target).put("draft", body)
                .put("file", Math.max(0, attachedFile))
                .put("image", attachedImage == null ? "" : attachedImage)
                .put("name", attachedName == null ? "" : attachedName.substring(0,
                        Math.min(200, attachedName.length()))));
    }

    /**
     * Shows a distinct message for HTTP 409 and a generic one otherwise, or a draft-pending
     * message while a restore waits. Nothing happens when inactive.
     */
    private void failure(Exception error) {
        if (!active()) return;
        busy = false; String message = error instanceof ApiClient.ApiException && ((ApiClient.ApiException)error).status == 409
                ? "Дані змінилися. Оновлюємо, нічого не перезаписано."
                : "Не вдалося оновити. Збережена історія залишається тут; спробуй ще.";
        if (inlineStatus != null) inlineStatus.setText(restoringDraft != null
                ? "Чернетка захищено збережена. Після перевірки доступу відновимо її тут. Спробуй оновити." : message);
    }

    /**
     * Groups may pick JPEG, PNG, WebP, PDF or plain text; direct chats only JPEG or PNG. The
     * picker binding and the current account, target and mode are recorded for checking the
     * result.
     */
    private void chooseAttachment() {
        if (!active() || restoringDraft != null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType(groupMode ? "*/*" : "image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, groupMode
                ? new String[] { "image/jpeg", "image/png", "image/webp", "application/pdf", "text/plain" }
                : new String[] { "image/jpeg", "image/png" });
        try {
            pickerBinding = new PickerBinding(host);
            pickerAccount = host.api.accountId(); pickerTarget = target; pickerGroup = groupMode; pickerPending = true;
            host.startActivityForResult(intent, PICK_FILE);
        } catch (Exception ignored) {
            inlineStatus.setText("На пристрої немає доступного засобу вибору файлів.");
        }
    }

    /**
     * Rechecks that the pick still belongs to this account, target and mode before uploading.
     */
    private void handleAttachment(Uri uri) {
        if (!active() || pickerBinding == null || !pickerBinding.valid(host)
                || pickerAccount != host.api.accountId() || pickerTarget != target
                || pickerGroup != groupMode) return;
        boolean group = groupMode;
        long targetId = target;
        // The generation and target are captured so attachmentReady can ignore an upload that
        // finishes after the screen changed.
        int source = generation;
        inlineStatus.setText("Завантаження файлу…");
        host.runRequest(() -> readAttachment(uri, group, targetId),
                payload -> attachmentReady(source, targetId, payload), this::attachmentFailed);
    }

    /**
     * Reads the name, size and type of the picked file, rejects oversize or unlisted types, reads
     * the bytes with a running size cap, then uploads them. Groups upload to the group endpoint
     * and direct chats through uploadDirect. The buffer is zeroed afterwards.
     */
    private JSONObject readAttachment(Uri uri, boolean group, long targetId) throws Exception {
        String mime = host.getContentResolver().getType(uri);
        String name = "attachment";
        long size = -1;
        try (Cursor cursor = host.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0) name = cursor.getString(nameColumn);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn);
            }
        }
        // The reported size is checked early, but it may be missing (-1), so the read loop checks
        // again.
        if (size > MAX_FILE) throw new IllegalArgumentException("File exceeds 5 MiB");
        List<String> accepted = group
                ? java.util.Arrays.asList("image/jpeg", "image/png", "image/webp", "application/pdf", "text/plain")
                : java.util.Arrays.asList("image/jpeg", "image/png");
        if (mime == null || !accepted.contains(mime)) throw new IllegalArgumentException("Unsupported file type");
        try (InputStream input = host.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IllegalArgumentException("Unavailable file");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Example: with 5,240,000 bytes already read, a further 8192-byte chunk would pass
                // 5,242,880, so reading stops with an error.
                if (output.size() + read > MAX_FILE) throw new IllegalArgumentException("File exceeds 5 MiB");
                output.write(buffer, 0, read);
            }
            byte[] data = output.toByteArray();
            try {
                if (data.length == 0) throw new IllegalArgumentException("Empty file");
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                fields.put("group", Long.toString(targetId));
                fields.put("purpose", "message");
                JSONObject uploaded = group
                        ? host.api.upload("/account/groupApi?op=upload", fields, name, mime, data)
                        : host.api.uploadDirect(name, mime, data);
                // The upload counts only if a group returns a positive file id, or a direct upload
                // returns a non-empty imgUrl.
                if (group && uploaded.optLong("file") <= 0 || !group && uploaded.optString("imgUrl").isEmpty())
                    throw new Exception("Upload unconfirmed");
                return new JSONObject().put("file", uploaded.optLong("file"))
                        .put("image", uploaded.optString("imgUrl")).put("name", name);
            } finally { java.util.Arrays.fill(data, (byte)0); }
        }
    }

    /**
     * Ignores a result from an older generation or another target. Otherwise it stores the
     * attachment and shows its label.
     */
    private void attachmentReady(int source, long targetId, JSONObject payload) throws Exception {
        if (source != generation || targetId != target) return;
        attachedFile = payload.getLong("file");
        attachedImage = payload.optString("image");
        attachedName = payload.optString("name");
        attachmentLabel.setText("📎 " + attachedName + " · торкнись, щоб прибрати");
        inlineStatus.setText("");
    }

    private void attachmentFailed(Exception ignoredError) {
        inlineStatus.setText("Прикріплення не підтверджено. Після збою файл міг завантажитися, але повідомлення не надіслано. Дозволено PNG, JPEG, WebP, PDF і TXT до 5 МіБ.");
    }

    /**
     * The item leaves the outbox only after repository.send returns. On failure it stays queued,
     * and a retry sends the same item with the same nonce.
     */
    private JSONObject sendRequest(JSONObject item, long account, String nonce) throws Exception {
        JSONObject sent = repository.send(item);
        outbox.remove(account, nonce);
        return sent;
    }

    /**
     * Clears the in-flight mark, redraws the queue and fetches history so the sent message
     * appears.
     */
    private void sentDone(String nonce, JSONObject ignored) throws Exception {
        sending.remove(nonce); loadPending(); refresh(false, 0);
    }

    /**
     * Clears the in-flight mark so the item shows its retry button again.
     */
    private void sentFailed(String nonce, Exception ignoredError) {
        sending.remove(nonce);
        inlineStatus.setText("Надсилання не підтверджено. «Повторити» використовує те саме повідомлення без дублювання.");
        loadPending();
    }

    private JSONObject readRequest(boolean group, long targetId, long message) throws Exception {
        return repository.read(group, targetId, message);
    }

    private JSONObject lookupMember(EditText input) throws Exception {
        return host.api.get("/account/groupApi?op=lookup&name="
                + ApiClient.encode(input.getText().toString().trim()));
    }

    private JSONObject runGroupAction(String operation, JSONObject body) throws Exception {
        return repository.groupAction(operation, target, body);
    }

    private JSONObject groupSettingsRequest(JSONObject body) throws Exception {
        return repository.groupAction("settings", target, body);
    }

    private JSONObject createGroupRequest(JSONObject body) throws Exception {
        return repository.groupAction("create", 0, body);
    }

    private void confirmDropQueued(String nonce, DialogInterface ignoredDialog, int ignoredWhich) {
        new TrackedBuilder().setMessage("Це не відкличе повідомлення, яке сервер уже прийняв.")
                .setNegativeButton("Залишити", null)
                .setPositiveButton("Прибрати",
                        (dialog, which) -> removeQueued(nonce, dialog, which))
                .show();
    }

    private boolean confirmRemovePending(boolean sending, String nonce, View ignored) {
        // Returning true consumes the long press even when removal is refused during sending.
        if (sending) return true;
        new TrackedBuilder().setTitle("Прибрати з черги?")
                .setMessage("Це видалить лише локальний повтор. Якщо сервер уже прийняв повідомлення, воно залишиться в розмові.")
                .setNegativeButton("Залишити", null)
                .setPositiveButton("Прибрати", (dialog, which) -> removePendingAndReload(nonce, dialog, which))
                .show();
        return true;
    }

    private void cancelCreateGroup(DialogInterface ignoredDialog, int ignoredWhich) {
        showGroups();
    }

    /**
     * Adding a found user still passes through the confirmation dialog.
     */
    private void addMemberFound(JSONObject found) throws Exception {
        confirmGroupAction("Додати @" + found.optString("login") + " до групи?",
                "add", json("user", found.getLong("id")), false);
    }

    private void openPerson(JSONArray results, DialogInterface ignoredDialog, int which) {
        showDirect(results.optJSONObject(which).optLong("id"));
    }

    private void openCreatedGroup(JSONObject created) throws Exception {
        showNativeGroup(created.getLong("id"));
    }

    /**
     * Decodes the bytes as UTF-8 and refuses texts longer than 200,000 characters; otherwise it
     * shows them selectable in a secure dialog.
     */
    private void showText(byte[] data, String title) {
        String value = new String(data, StandardCharsets.UTF_8);
        if (value.length() > 200_000) {
            inlineStatus.setText("Текстовий файл завеликий для перегляду.");
            return;
        }
        TextView text = Ui.text(host, value, 14, Ui.TEXT);
        text.setTextIsSelectable(true);
        Ui.pad(text, 16);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(text);
        secureDialog(title, scroll);
    }

    /**
     * Bounds-checks like decodeImage, but fits a 1800×2400 box. Example: 4000×3000 tries 1 and 2
     * (2000 is still too wide) and decodes at 4, giving 1000×750.
     */
    private void showImage(byte[] data, String title) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long)bounds.outWidth * bounds.outHeight > 16_000_000L) {
            inlineStatus.setText("Непідтримуване або завелике зображення."); return;
        }
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
        while (bounds.outWidth / bounds.inSampleSize > 1800 || bounds.outHeight / bounds.inSampleSize > 2400)
            bounds.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bitmap == null) { inlineStatus.setText("Пошкоджене зображення."); return; }
        ImageView view = new ImageView(host); view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AlertDialog dialog = secureDialog(title, view);
        // This listener replaces the one secureDialog set, so it removes the dialog from viewers
        // itself and also frees the bitmap.
        dialog.setOnDismissListener(d -> { viewers.remove(dialog); view.setImageDrawable(null); bitmap.recycle(); });
    }

    /**
     * Builds and shows a dialog whose window gets FLAG_SECURE when shown, which blocks screenshots
     * of it, and tracks it in viewers.
     */
    private AlertDialog secureDialog(String title, android.view.View content) {
        AlertDialog dialog = new TrackedBuilder().setTitle(title).setView(content).setPositiveButton("Закрити", null).create();
        dialog.setOnShowListener(d -> { if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); });
        dialog.setOnDismissListener(d -> viewers.remove(dialog));
        dialog.show(); viewers.add(dialog); return dialog;
    }

    /**
     * Themed dialog builder whose show() records the dialog in viewers and removes it on dismiss.
     * A later setOnDismissListener on the dialog replaces that removal.
     */
    final class TrackedBuilder extends AlertDialog.Builder {
        TrackedBuilder() { super(host, Ui.dark() ? R.style.ChipterDialogTheme_Dark : R.style.ChipterDialogTheme_Light); }
        @Override public AlertDialog show() {
            AlertDialog dialog = super.show(); viewers.add(dialog); dialog.setOnDismissListener(d -> viewers.remove(dialog)); return dialog;
        }
    }

    /**
     * Opaque background that fills BG and draws a faint repeating pattern of outline shapes. It
     * works in density-scaled units, with a tile every 104 horizontally and 108 vertically.
     */
    private static final class ConversationTexture extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final float scale;

        ConversationTexture(Context context) {
            scale = context.getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.7f); paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            canvas.drawColor(Ui.BG); int save = canvas.save();
            canvas.scale(scale, scale);
            // A nearly transparent stroke colour, picked by whether the background is dark or
            // light.
            paint.setColor(Color.luminance(Ui.BG) < 0.5f ? 0x102C414B : 0x0B294039);
            float width = getBounds().width() / scale;
            float height = getBounds().height() / scale;
            // The grid starts at negative offsets and runs 100 past each edge, so rotated and
            // shifted tiles also cover the borders.
            for (int row = -20; row < height + 100; row += 108)
                for (int col = -24; col < width + 100; col += 104) {
                    int mark = canvas.save();
                    // Every other row is shifted to stagger the pattern.
                    canvas.translate(row / 108 % 2 * 28 + col, row); canvas.rotate(-15, 40, 40);
                    // Each tile draws a rounded box with a tail, a circle crossed by a plus, and a
                    // closed curved shape, all rotated -15 degrees about (40, 40).
                    canvas.drawRoundRect(12, 14, 39, 34, 6, 6, paint); path.reset(); path.moveTo(21,34); path.lineTo(18,41); path.lineTo(28,34); canvas.drawPath(path,paint);
                    canvas.drawCircle(65, 67, 9, paint); canvas.drawLine(60,67,70,67,paint); canvas.drawLine(65,62,65,72,paint);
                    path.reset(); path.moveTo(16,82); path.cubicTo(24,65,33,71,28,82); path.cubicTo(25,90,19,90,16,82); canvas.drawPath(path,paint);
                    canvas.restoreToCount(mark);
                }
            canvas.restoreToCount(save);
        }
        /**
         * Alpha requests are ignored, while colour filters apply to the stroke paint.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reports itself opaque because draw always fills the whole canvas with BG first.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Builds a one-key object and rethrows the checked JSONException as IllegalArgumentException,
     * so lambdas can call it without a try block.
     */
    private static JSONObject json(String key, Object value) {
        try { return new JSONObject().put(key, value); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

}
