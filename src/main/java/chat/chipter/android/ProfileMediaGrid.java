/*
 * Shows a profile's gallery as a three-column grid of photo or video tiles inside a region
 * supplied by the host, loading pages from an authenticated gallery endpoint. mount builds a root
 * holding a tile column and a footer, then starts the first load; load sends the request through
 * the host, checks the reply with Page.read, turns records of the chosen kind into tiles and
 * redraws the footer with notes and a button. A shared epoch counter is raised by each stop,
 * restart, refresh and close. Every callback compares the token it captured, through valid, so
 * work from an older generation is dropped. onStop, onStart and close, also driven by the root's
 * attach listener, reset the state and rebuild the regions; close is final.
 */
package chat.chipter.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileMediaGrid {
    /**
     * Most items one page may hold; a page shorter than this means the server has no more.
     */
    static final int PAGE_SIZE = 20;
    /**
     * Cap on records kept across all pages; once reached, load stops and the footer offers a
     * refresh instead.
     */
    static final int RECORD_LIMIT = 100;
    /**
     * Cursor for the first request; ids must be strictly below it, so this accepts any positive
     * id.
     */
    static final long INITIAL_CURSOR = Long.MAX_VALUE;

    /**
     * Records whose media cannot be used carry a null kind rather than either value.
     */
    enum Kind { PHOTOS, VIDEOS }

    private final MainActivity host;
    private final long user;
    private final Kind filter;
    private LongConsumer openItem;
    /**
     * Every parsed record, whatever its kind, in cursor order; seen holds their ids so a later
     * page cannot repeat one.
     */
    private final List<Record> records = new ArrayList<>();
    private final Set<Long> seen = new HashSet<>();
    private final View.OnAttachStateChangeListener attachment = new AttachmentListener();

    private LinearLayout container;
    private LinearLayout root;
    private LinearLayout tiles;
    private LinearLayout footer;
    private LinearLayout currentRow;
    private int rowCells;
    private int visibleCount;
    private int unavailableCount;
    private long before = INITIAL_CURSOR;
    /**
     * Generation counter read by workerValid as well as by the view code, hence volatile; tokens
     * captured from it go stale once it is raised.
     */
    private volatile long epoch;
    private volatile boolean mounted;
    private volatile boolean closed;
    /**
     * True while a request is outstanding; load, refresh and footer buttons check it so only one
     * read runs at a time.
     */
    private boolean reading;
    private boolean exhausted;
    /**
     * Set when a page fails validation; it keeps load blocked until clearRows resets it on refresh
     * or restart.
     */
    private boolean malformed;
    private volatile boolean paused;
    /**
     * account, auth and navigation are snapshots taken in mount; identity compares them with the
     * host's current values, so a change of account, session or screen ends the grid.
     */
    private long account;
    private long auth;
    private long navigation;
    /**
     * Parent of the container at mount time; ownership requires it to stay the same.
     */
    private ViewParent intendedParent;
    private Future<?> pending;

    ProfileMediaGrid(MainActivity host,
                     long user,
                     LinearLayout container,
                     Kind filter,
                     LongConsumer openItem) {
        // The user id must be positive because Page.read rejects an owner of zero or less.
        if (host == null || user <= 0 || container == null || filter == null || openItem == null) {
            throw new IllegalArgumentException("Profile media mount");
        }
        this.host = host;
        this.user = user;
        this.container = container;
        this.filter = filter;
        this.openItem = openItem;
    }

    void mount() {
        // Runs once: later calls after a mount or after close return at once, and a closed grid
        // cannot be mounted again.
        if (mounted || closed) {
            return;
        }
        // The container must sit strictly inside host.content, not be content itself.
        if (container == host.content
                || !descendant(container, host.content)) {
            throw new IllegalArgumentException("Expected the attached profile lower region");
        }
        account = host.api.accountId();
        auth = host.api.authIdentity();
        navigation = host.navigationIdentity();
        intendedParent = container.getParent();
        // mounted is set before the identity check below, because identity returns false while
        // mounted is false.
        mounted = true;
        long token = ++epoch;
        root = Ui.column(host);
        // The listener is added before root joins the container, so an attach that happens during
        // addView can already start the first load; load's reading guard then stops the call below
        // from sending a second request.
        root.addOnAttachStateChangeListener(attachment);
        makeRegions();
        container.removeAllViews();
        container.addView(root, Ui.match());
        // A session or screen change since the snapshot above closes the grid at once.
        if (!identity()) {
            close();
            return;
        }
        // valid also needs the host in the foreground and both views attached; if that fails now,
        // the attach listener starts the load later.
        if (valid(token)) {
            load();
        }
    }

    void onStop() {
        if (!mounted || closed) {
            return;
        }
        // Raising the epoch makes any callback or image delivery still in flight ignore its
        // result.
        paused = true;
        ++epoch;
        cancelRead();
        // clearRows runs while the tiles are still inside root, since it releases images found
        // within root; the regions are rebuilt by onStart, so the grid restarts from the first
        // page.
        clearRows();
        if (root != null) {
            root.removeAllViews();
        }
        currentRow = null;
        footer = null;
        tiles = null;
    }

    void onStart() {
        if (!mounted || closed) {
            return;
        }
        // A lost session or a moved container while stopped ends the grid for good.
        if (!identity() || !ownership()) {
            close();
            return;
        }
        // A read still marked as running belongs to a generation whose result was dropped, so it
        // is cancelled and restarted under a new epoch.
        if (paused || reading) {
            ++epoch;
            cancelRead();
            clearRows();
            paused = false;
            makeRegions();
        }
        // Only an empty grid at the first cursor loads here, so a grid that already holds pages is
        // not fetched again.
        if (valid(epoch) && records.isEmpty() && before == INITIAL_CURSOR) {
            load();
        }
    }

    void close() {
        if (closed) {
            return;
        }
        // closed makes identity, and so valid, false from here on, which keeps every later
        // callback away from the fields nulled below.
        closed = true;
        mounted = false;
        ++epoch;
        cancelRead();
        clearRows();
        if (root != null) {
            // The listener comes off first so removing root does not call back into this object.
            root.removeOnAttachStateChangeListener(attachment);
            // root is removed only if it is still a direct child of the container.
            if (root.getParent() == container) {
                container.removeView(root);
            }
        }
        container = null;
        currentRow = null;
        footer = null;
        tiles = null;
        root = null;
        intendedParent = null;
        openItem = null;
    }

    void clearPrivateMemory() {
        // Drops every loaded record and view by closing; the grid cannot be remounted afterwards.
        close();
    }

    private void makeRegions() {
        // Replaces root's children with a fresh tile column and footer; root must already exist.
        root.removeAllViews();
        tiles = Ui.column(host);
        footer = Ui.column(host);
        footer.setPadding(0, Ui.dp(host, 16), 0, Ui.dp(host, 8));
        root.addView(tiles, Ui.match());
        root.addView(footer, Ui.match());
    }

    private void load() {
        long token = epoch;
        // Stale or blocked states, finished pages and a full record cap all make this a no-op.
        if (!valid(token) || reading || exhausted || malformed || records.size() >= RECORD_LIMIT) {
            return;
        }
        // The cursor is copied so the reply is checked against exactly the cursor that was sent.
        long request = before;
        reading = true;
        footer.removeAllViews();
        ProgressBar progress = new ProgressBar(host);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Ui.MINT));
        footer.addView(progress, new LinearLayout.LayoutParams(
                Ui.dp(host, 32), Ui.dp(host, 32)));
        note("Завантажуємо медіа…");
        pending = host.runRequest(() -> {
            // Throwing here aborts a request whose generation is already stale before any form is
            // sent.
            if (!workerValid(token)) {
                throw new InterruptedIOException("Gallery mount changed");
            }
            LinkedHashMap<String, String> form = new LinkedHashMap<>();
            form.put("profileId", Long.toString(user));
            form.put("itemId", Long.toString(request));
            form.put("itemType", "-1");
            return host.api.authenticatedForm("/api/v2/method/gallery.get", form);
        }, response -> {
            // A stale reply leaves reading as it is; if the epoch is unchanged but the view is
            // hidden or detached, onStart's reading branch recovers.
            if (!valid(token)) {
                return;
            }
            try {
                // Page.read checks the whole page before anything is added, so a bad page changes
                // no state.
                Page page = Page.read(response, user, request, seen, records.size());
                reading = false;
                pending = null;
                for (Record record : page.rows) {
                    records.add(record);
                    seen.add(record.id);
                    if (record.kind == null) {
                        ++unavailableCount;
                    }
                    // Only the chosen kind becomes a tile; other kinds and null still count toward
                    // the record cap and advance the cursor.
                    if (record.kind == filter) {
                        append(record, token);
                    }
                }
                before = page.next;
                exhausted = page.end;
                showFooter(null);
            } catch (JSONException error) {
                reading = false;
                pending = null;
                // A bad page blocks further loads; the footer then offers only a refresh.
                malformed = true;
                showFooter("Сервер повернув неповну або некоректну сторінку галереї. Онови її.");
            }
        }, failure -> {
            if (!valid(token)) {
                return;
            }
            reading = false;
            pending = null;
            showFooter("Не вдалося завантажити галерею. Вона може бути недоступна через приватність або з’єднання.");
        });
    }

    private void append(Record record, long token) {
        if (!valid(token)) {
            return;
        }
        // Rows hold three cells; on the fourth visible record rowCells is 3, so a new row of three
        // hidden slots is made, rowCells resets to 0 and the record takes slot 0.
        if (currentRow == null || rowCells == 3) {
            currentRow = Ui.row(host);
            LinearLayout.LayoutParams params = Ui.match();
            // Only rows after the first get a top gap.
            if (visibleCount > 0) {
                params.topMargin = Ui.dp(host, 3);
            }
            tiles.addView(currentRow, params);
            // Each row keeps three slots so a partial last row stays aligned.
            for (int i = 0; i < 3; i++) {
                SquareCell slot = new SquareCell();
                slot.setVisibility(View.INVISIBLE);
                // Width 0 with weight 1 splits the row into equal thirds; the wrap-content height
                // is replaced by SquareCell's square measure.
                LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(0, -2, 1);
                if (i > 0) {
                    slotParams.leftMargin = Ui.dp(host, 3);
                }
                currentRow.addView(slot, slotParams);
            }
            rowCells = 0;
        }
        SquareCell tile = (SquareCell) currentRow.getChildAt(rowCells++);
        tile.setVisibility(View.VISIBLE);
        tile.setBackground(Ui.shape(host, Ui.RAISED, 7));
        tile.setClipToOutline(true);
        tile.setFocusable(true);
        String label = (record.kind == Kind.VIDEOS ? "Відео" : "Фото")
                + (record.caption.isEmpty() ? "" : ": " + record.caption);
        if (record.created > 0) {
            // created holds seconds; Page.read zeroes values above Long.MAX_VALUE / 1000, so this
            // multiplication cannot overflow.
            label += ", " + NativeDates.format("dd MMM yyyy", record.created * 1000L);
        }
        tile.setContentDescription(record.thumbnail.isEmpty()
                ? label + ". Попередній перегляд недоступний" : label);
        tile.setOnClickListener(ignored -> {
            // A click re-checks the generation and that the tile still sits inside the current
            // root; openItem is read into a local because close sets it to null.
            if (valid(token) && tile.isAttachedToWindow() && descendant(tile, root)) {
                LongConsumer open = openItem;
                if (open != null) {
                    open.accept(record.id);
                }
            }
        });

        // The placeholder sits under the image, and GuardedImage hides it once a picture arrives.
        LinearLayout fallback = Ui.column(host);
        fallback.setGravity(Gravity.CENTER);
        fallback.setPadding(Ui.dp(host, 4), Ui.dp(host, 4), Ui.dp(host, 4), Ui.dp(host, 4));
        fallback.addView(Ui.icon(host, record.kind == Kind.VIDEOS ? "video" : "image",
                Ui.MUTED, 24));
        TextView fallbackText = Ui.text(host, record.thumbnail.isEmpty()
                        ? "Перегляд недоступний" : "Попередній перегляд", 10, Ui.MUTED);
        fallbackText.setGravity(Gravity.CENTER);
        fallback.addView(fallbackText, Ui.match());
        // The tile's own description already covers this text for accessibility.
        fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        tile.addView(fallback, new FrameLayout.LayoutParams(-1, -1));

        if (!record.thumbnail.isEmpty()) {
            GuardedImage image = new GuardedImage(token, fallback);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
            if (valid(token)) {
                host.loadImage(record.thumbnail, image);
            }
        }
        if (record.kind == Kind.VIDEOS) {
            TextView badge = Ui.text(host, "Відео", 10, Ui.TEXT);
            badge.setBackground(Ui.shape(host, Ui.CARD, 4));
            badge.setPadding(Ui.dp(host, 5), Ui.dp(host, 3), Ui.dp(host, 5), Ui.dp(host, 3));
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.END | Gravity.BOTTOM);
            params.setMargins(Ui.dp(host, 4), Ui.dp(host, 4), Ui.dp(host, 4), Ui.dp(host, 4));
            tile.addView(badge, params);
        }
        // Counts tiles shown; it drives the gap between rows and the note shown when no record
        // matches the filter.
        ++visibleCount;
    }

    private void showFooter(String failure) {
        // Rebuilds the footer: an optional failure or empty note, counts of unusable records and
        // the cap, then one button.
        if (!valid(epoch)) {
            return;
        }
        footer.removeAllViews();
        if (failure != null) {
            note(failure);
        } else if (records.isEmpty()) {
            note("У галереї поки немає медіа.");
        } else if (visibleCount == 0) {
            note(exhausted
                    ? "Серед доступних записів немає " + (filter == Kind.PHOTOS ? "фото." : "відео.")
                    : "На завантажених сторінках поки немає " + (filter == Kind.PHOTOS ? "фото." : "відео."));
        }
        if (unavailableCount > 0) {
            note("Записів без доступного медіа: " + unavailableCount + '.');
        }
        if (records.size() >= RECORD_LIMIT && !exhausted) {
            note("Завантажено перші 100 записів галереї. Щоб почати спочатку, онови її.");
        }
        // A bad page, the cap or the end of the gallery leaves only a full refresh; otherwise the
        // button loads the next page, labelled as a retry after a failure.
        if (malformed || records.size() >= RECORD_LIMIT || exhausted) {
            action("Оновити галерею", this::refresh);
        } else {
            action(failure == null ? "Показати ще" : "Спробувати ще", this::load);
        }
    }

    private void note(String value) {
        TextView text = Ui.text(host, value, 13, Ui.MUTED);
        text.setPadding(0, 0, 0, Ui.dp(host, 12));
        footer.addView(text, Ui.match());
    }

    private void action(String label, Runnable callback) {
        // The token is captured when the button is built, so a button from an older generation
        // does nothing, and clicks are ignored while a read runs.
        long token = epoch;
        Button button = Ui.button(host, label, false);
        footer.addView(button, Ui.match());
        button.setOnClickListener(ignored -> {
            if (valid(token) && !reading) {
                callback.run();
            }
        });
    }

    private void refresh() {
        if (!valid(epoch) || reading) {
            return;
        }
        // Starts over under a new epoch with fresh regions, so old tiles and their pending images
        // are discarded.
        ++epoch;
        clearRows();
        makeRegions();
        load();
    }

    private void cancelRead() {
        Future<?> current = pending;
        if (current != null) {
            // cancel(true) may interrupt a running request; reading is cleared even when no
            // request is held.
            current.cancel(true);
        }
        pending = null;
        reading = false;
    }

    private void clearRows() {
        if (root != null) {
            // Releases images before the views are dropped; this method resets cursor, counters
            // and flags but removes no views, so callers follow it with makeRegions or
            // removeAllViews.
            host.releaseImagesWithin(root);
        }
        records.clear();
        seen.clear();
        before = INITIAL_CURSOR;
        malformed = false;
        exhausted = false;
        rowCells = 0;
        visibleCount = 0;
        unavailableCount = 0;
        currentRow = null;
    }

    private boolean valid(long token) {
        // Order matters: identity fails once closed, and ownership checks for null, before
        // container and root are dereferenced.
        return token == epoch
                && !paused
                && identity()
                && host.isForeground()
                && ownership()
                && container.isAttachedToWindow()
                && root.isAttachedToWindow();
    }

    private boolean workerValid(long token) {
        // The same checks as valid without any view or ownership access, for use in the request
        // lambda.
        return token == epoch && !paused && identity() && host.isForeground();
    }

    private boolean identity() {
        // True only while mounted and open, with a session whose account, auth and navigation ids
        // all still match the snapshots taken in mount.
        return mounted && !closed
                && account > 0
                && host.api.hasSession()
                && account == host.api.accountId()
                && auth == host.api.authIdentity()
                && navigation == host.navigationIdentity();
    }

    private boolean ownership() {
        // The container must still hang inside host.content under its original parent and hold
        // root directly.
        return container != null
                && root != null
                && container != host.content
                && container.getParent() == intendedParent
                && root.getParent() == container
                && descendant(container, host.content);
    }

    private static boolean descendant(View view, View ancestor) {
        // Walks up the parents; a view counts as its own descendant, and the walk ends at the
        // first parent that is not a View.
        for (View current = view; current != null; ) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private static String string(JSONObject object, String name) {
        Object value = object.opt(name);
        // Missing or non-string values, numbers included, become an empty string; strings are
        // trimmed.
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static long positive(Object value) throws JSONException {
        // Accepts strings and whole-number boxed types only, then requires plain digits, so a
        // value such as -5 fails as "-5" and 1.5 is rejected as a type.
        if (!(value instanceof String || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long)) {
            throw new JSONException("Gallery integer required");
        }
        String text = value.toString();
        // Nineteen digits may still overflow: "9223372036854775808" passes the digit check but
        // parseLong throws, which becomes a JSONException, as does a parsed zero.
        if (text.isEmpty() || text.length() > 19) {
            throw new JSONException("Gallery decimal");
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                throw new JSONException("Gallery decimal");
            }
        }
        try {
            long parsed = Long.parseLong(text);
            if (parsed <= 0) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException error) {
            throw new JSONException("Gallery positive long");
        }
    }

    private static String firstImage(JSONObject object, String... names) {
        // Returns the first candidate that resolves to https on the fixed media host with the
        // default port and no user info, or an empty string; the original string is returned, not
        // the resolved URL.
        for (String name : names) {
            String value = string(object, name);
            if (value.isEmpty() || value.length() > 2048) {
                continue;
            }
            try {
                // Relative paths resolve against the service origin; only that origin is accepted.
                URL url = new URL(new URL("https://media.example"), value);
                // Strings that URL accepts but URI syntax rejects throw here and are skipped.
                url.toURI();
                if ("https".equals(url.getProtocol())
                        && "media.example".equals(url.getHost())
                        && (url.getPort() == -1 || url.getPort() == 443)
                        && url.getUserInfo() == null
                        && value.indexOf('\r') < 0 && value.indexOf('\n') < 0) {
                    return value;
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    private static boolean usableVideo(String value) {
        // Unlike image links, a video link must be absolute but may use any non-empty https host.
        if (value.length() > 2048
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            return false;
        }
        try {
            URL url = new URL(value);
            url.toURI();
            return "https".equals(url.getProtocol())
                    && !url.getHost().isEmpty()
                    && url.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clickable square tile of at least 48dp that reports itself as a button to accessibility
     * services.
     */
    final class SquareCell extends FrameLayout {
        SquareCell() {
            super(host);
            setMinimumWidth(Ui.dp(host, 48));
            setMinimumHeight(Ui.dp(host, 48));
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(Button.class.getName());
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Height is forced to the measured width, never under 48dp, so each tile stays square.
            int size = Math.max(Ui.dp(host, 48), MeasureSpec.getSize(widthSpec));
            super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
    }

    /**
     * ImageView that takes a non-null image only while its generation is current and it still sits
     * inside root; null always passes so loaders can clear it.
     */
    private final class GuardedImage extends ImageView {
        private final long token;
        private final View placeholder;

        GuardedImage(long token, View placeholder) {
            super(host);
            this.token = token;
            this.placeholder = placeholder;
        }

        private boolean accepts() {
            return valid(token) && isAttachedToWindow() && descendant(this, root);
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            if (bitmap == null || accepts()) {
                super.setImageBitmap(bitmap);
                // acceptance is checked again after the super call before the placeholder is
                // toggled.
                if (placeholder != null && accepts()) {
                    placeholder.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
                }
            }
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            if (drawable == null || accepts()) {
                super.setImageDrawable(drawable);
                if (placeholder != null && accepts()) {
                    placeholder.setVisibility(drawable == null ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    class AttachmentListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View view) {
            // A paused grid is rebuilt through onStart; otherwise only an empty grid at the first
            // cursor starts loading.
            if (paused) {
                onStart();
                return;
            }
            if (valid(epoch) && records.isEmpty() && before == INITIAL_CURSOR) {
                load();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // If the grid still owns its place, detaching is a stop it can resume from; otherwise
            // it closes for good.
            if (identity() && ownership()) {
                onStop();
            } else {
                close();
            }
        }
    }

    /**
     * kind is null when no usable media was found, thumbnail is empty when no candidate link
     * qualified, and created is 0 when the time was missing or invalid.
     */
    static final class Record {
        final long id;
        final long created;
        final Kind kind;
        final String caption;
        final String thumbnail;

        Record(long id, long created, Kind kind, String caption, String thumbnail) {
            this.id = id;
            this.created = created;
            this.kind = kind;
            this.caption = caption;
            this.thumbnail = thumbnail;
        }
    }

    /**
     * One checked reply: its records, the cursor for the next request and whether it was the last
     * page.
     */
    static final class Page {
        final List<Record> rows;
        final long next;
        final boolean end;

        private Page(List<Record> rows, long next, boolean end) {
            this.rows = rows;
            this.next = next;
            this.end = end;
        }

        // Ids must strictly decrease below the request cursor and belong to the profile owner.
        static Page read(JSONObject response,
                         long owner,
                         long request,
                         Set<Long> seenBefore,
                         int loaded) throws JSONException {
            // loaded is the number of records already kept, so it cannot exceed the cap.
            if (owner <= 0 || request <= 0 || loaded < 0 || loaded > RECORD_LIMIT) {
                throw new JSONException("Gallery input");
            }
            JSONArray source = response.getJSONArray("items");
            // With 90 loaded, a 20-item page gives 110, over the cap of 100, and is rejected
            // whole.
            if (source.length() > PAGE_SIZE || loaded + source.length() > RECORD_LIMIT) {
                throw new JSONException("Gallery page bound");
            }
            ArrayList<Record> rows = new ArrayList<>(source.length());
            // Each id must be below the one before it, starting from the request cursor.
            long previous = request;
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                long id = positive(item.get("id"));
                if (id >= previous
                        || positive(item.get("fromUserId")) != owner
                        || seenBefore.contains(id)) {
                    throw new JSONException("Gallery order/owner/duplicate");
                }
                String video = string(item, "videoUrl");
                String image = firstImage(item, "previewImgUrl", "imgUrl", "originImgUrl");
                Kind kind = null;
                // Only a string videoUrl classifies: a usable link gives VIDEOS, an unusable one
                // null, an empty one with a valid image PHOTOS; otherwise the kind stays null.
                if (item.opt("videoUrl") instanceof String) {
                    if (!video.isEmpty()) {
                        kind = usableVideo(video) ? Kind.VIDEOS : null;
                    } else if (!image.isEmpty()) {
                        kind = Kind.PHOTOS;
                    }
                }
                if (kind == Kind.VIDEOS) {
                    // Videos prefer their own preview image before the photo links.
                    image = firstImage(item, "previewVideoImgUrl",
                            "previewImgUrl", "imgUrl", "originImgUrl");
                }
                long created;
                try {
                    // A missing or invalid time is kept as 0 rather than failing the page.
                    created = positive(item.opt("createAt"));
                } catch (JSONException ignored) {
                    created = 0;
                }
                if (created > Long.MAX_VALUE / 1000L) {
                    created = 0;
                }
                String caption = string(item, "comment");
                // Cutting by code points keeps a surrogate pair from being split at 240.
                if (caption.codePointCount(0, caption.length()) > 240) {
                    caption = caption.substring(0, caption.offsetByCodePoints(0, 240));
                }
                rows.add(new Record(id, created, kind, caption, image));
                previous = id;
            }
            long next = positive(response.get("itemId"));
            // The reply's cursor must equal the last id; for rows 50 then 40 it must be 40, and an
            // empty page must return the request cursor itself.
            if (next != previous || (!rows.isEmpty() && next >= request)) {
                throw new JSONException("Gallery cursor progress");
            }
            // A page shorter than PAGE_SIZE, an empty one included, marks the gallery as finished.
            return new Page(rows, next, source.length() < PAGE_SIZE);
        }
    }
}
