/*
 * Builds a searchable, filterable and paged list of community videos. show lays out a search box,
 * filter chips, a search button and a content column, and each filter change or search calls load.
 * load fetches one page through read and appends a card per new video through addVideo. The
 * request counter and the displayed set are shared by every load. The counter lets only the newest
 * reply draw, and the set keeps each video id to one card across pages. filter and query survive
 * screen rebuilds until clear resets them.
 */
package chat.chipter.android;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePulseLibrary {
    /**
     * LABELS and FILTERS match by index, filter holds the chosen index, and load treats index 3
     * specially.
     */
    private static final String[] LABELS = {
        "Усі",
        "Короткі",
        "Повні",
        "Інші платформи",
    };
    private static final String[] FILTERS = {"all", "short", "long", "external"};

    private final MainActivity host;
    private final NativeAppScreens screens;
    /**
     * Holds the ids of the cards shown in the current list. A first page empties it, and load uses
     * the result of add to skip repeats across pages.
     */
    private final Set<Long> displayed = new HashSet<>();

    /**
     * Each reply compares the token it captured with this value, so replies overtaken by a newer
     * load or by clear draw nothing.
     */
    private long request;
    private int filter;
    private String query = "";

    NativePulseLibrary(NativeAppScreens screens) {
        this.screens = screens;
        this.host = screens.h;
    }

    /**
     * Bumping request makes every reply still in flight stale, so nothing from before the reset is
     * drawn.
     */
    void clear() {
        request += 1;
        filter = 0;
        query = "";
        displayed.clear();
    }

    void show() {
        screens.begin("pulse-library", "Пульс", this::show);
        if (!host.api.hasSession()) host.guestToolbar();

        EditText search = screens.input(
            host.content,
            "Знайти відео або автора",
            false
        );
        // Restores the last submitted query, since query outlives rebuilds of the screen.
        search.setText(query);
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout filters = Ui.row(host);
        // Created with an empty action; its real listener is attached below, once search and
        // content exist.
        Button find = screens.button(host.content, "Знайти відео", true, () -> {});
        host.content.addView(filters, Ui.match());
        Ui.gap(host.content, 10);
        LinearLayout content = Ui.column(host);
        host.content.addView(content, Ui.match());

        for (int index = 0; index < LABELS.length; index++) {
            Button filterButton = Ui.chip(host, LABELS[index], filter == index);
            Ui.segment(filters, filterButton);
            int value = index;
            filterButton.setOnClickListener(view -> {
                filter = value;
                // Selection is refreshed by child position, which relies on filters holding only
                // the chips in LABELS order.
                for (int step = 0; step < filters.getChildCount(); step++) {
                    filters.getChildAt(step).setSelected(filter == step);
                }
                // A cursor of 0 restarts the list from its first page.
                load(content, 0);
            });
        }
        find.setOnClickListener(view -> {
            query = search.getText().toString().trim();
            InputMethodManager keyboard = (InputMethodManager) host.getSystemService(
                Context.INPUT_METHOD_SERVICE
            );
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
            search.clearFocus();
            load(content, 0);
        });
        // Returning the result of performClick consumes the search key. Any other action returns
        // false and keeps its default handling.
        search.setOnEditorActionListener((view, actionId, event) ->
            actionId == EditorInfo.IME_ACTION_SEARCH && find.performClick()
        );
        load(content, 0);
    }

    private void load(LinearLayout content, long before) {
        // The prefix increment makes token equal the new request value.
        long token = ++request;
        if (before == 0) {
            displayed.clear();
            content.removeAllViews();
        }
        TextView status = screens.text(
            "Завантажуємо відео…",
            14,
            Ui.MUTED
        );
        content.addView(status, Ui.match());
        // The external filter asks for every format from the external provider, and the others ask
        // for their own format from the native provider. For example, filter 1 gives
        // format=short&provider=native.
        boolean external = filter == 3;
        String route =
            "op=library&format=" +
            (external ? "all" : FILTERS[filter]) +
            "&provider=" +
            (external ? "external" : "native") +
            "&before=" +
            before +
            "&query=" +
            NativeAppScreens.q(query);
        read(route, response -> {
            // Also drops replies that arrive after the list has left the window.
            if (token != request || !content.isAttachedToWindow()) return;
            content.removeView(status);
            JSONArray videos = NativeAppScreens.array(response, "items");
            for (int index = 0; index < videos.length(); index++) {
                JSONObject video = videos.optJSONObject(index);
                if (
                    video == null ||
                    video.optLong("id") <= 0 ||
                    !displayed.add(video.optLong("id"))
                ) continue;
                addVideo(content, video);
            }
            // Cursor for the following page; 0 or a missing value means there is none.
            long next = response.optLong("next");
            // Tested against every card shown so far, so the message appears only while no page
            // has produced a card.
            if (displayed.isEmpty()) {
                String empty = query.isEmpty()
                    ? "Тут з’являться відео спільноти."
                    : "За цим запитом відео не знайдено.";
                content.addView(
                    screens.text(empty, 15, Ui.MUTED)
                );
            }
            // More is offered only when the cursor moves past before. For example, before 500 with
            // next 420 shows the button, while next 500 does not, which stops the same page being
            // fetched again and again.
            if (next > 0 && (before == 0 || next < before)) {
                Button more = screens.button(content, "Показати ще", false, () -> {});
                more.setOnClickListener(view -> {
                    content.removeView(more);
                    load(content, next);
                });
            }
        }, error -> {
            if (token != request || !content.isAttachedToWindow()) return;
            content.removeView(status);
            Button retry = screens.button(
                content,
                "Не вдалося завантажити. Повторити",
                false,
                () -> {}
            );
            retry.setOnClickListener(view -> {
                content.removeView(retry);
                // Retries with the same cursor, so a failed later page keeps the cards already
                // shown.
                load(content, before);
            });
        });
    }

    /**
     * With a session, the route goes to the account video endpoint through runRequest. Otherwise
     * it goes to the public endpoint through guestRequest, with the same query string.
     */
    void read(String route, MainActivity.Result success, MainActivity.Failure failure) {
        if (host.api.hasSession()) {
            host.runRequest(() -> host.api.get("/account/videoApi?" + route), success, failure);
        } else {
            host.guestRequest(() -> host.api.publicGet("/pulsePublicApi?" + route), success, failure);
        }
    }

    private void addVideo(LinearLayout content, JSONObject video) {
        LinearLayout card = screens.card(content);
        String description = video.optString("body")
            .replaceAll("https?://\\S+", "")
            .trim();
        int breakIndex = description.indexOf('\n');
        String title = breakIndex >= 0
            ? description.substring(0, breakIndex)
            : description;
        title = title.trim();
        // Falls back to the author's name, or to a fixed default when name is missing.
        if (title.isEmpty()) {
            title = "Відео від " + video.optString("name", "Chipter");
        }
        boolean short_ = video.optString("format").equals("short");
        String poster = video.optString("poster");
        if (!poster.isEmpty()) {
            ImageView posterView = new ImageView(host);
            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The wide width is the screen width minus 62dp, clamped to 122–340dp, and its height
            // is 9/16 of it, so 320px wide gives 180px high. Short videos use a fixed 122×217dp
            // portrait box.
            int wideWidth = Math.max(
                Ui.dp(host, 122),
                Math.min(
                    Ui.dp(host, 340),
                    host.getResources().getDisplayMetrics().widthPixels
                    - Ui.dp(host, 62)
                )
            );
            int width = short_ ? Ui.dp(host, 122) : wideWidth;
            int height = short_ ? Ui.dp(host, 217) : width * 9 / 16;
            card.addView(posterView, new LinearLayout.LayoutParams(width, height));
            host.loadImage(poster, posterView);
        }
        TextView heading = Ui.title(host, title, 16);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(heading, Ui.match());
        // Converts milliseconds to whole seconds, so 125000 gives " · 2:05". Anything under one
        // second shows no duration.
        long seconds = video.optLong("durationMs") / 1000L;
        String duration = seconds > 0
            ? String.format(Locale.ROOT, " · %d:%02d", seconds / 60, seconds % 60)
            : "";
        // The youtube provider is labelled by name; any other provider is labelled by format.
        String provider = video.optString("provider").equals("youtube")
            ? "YouTube"
            : short_ ? "Коротке відео" : "Повне відео";
        card.addView(
            screens.text(video.optString("name") + " · " + provider + duration, 13, Ui.MUTED),
            Ui.match()
        );
        // Playback is opened with the raw format string and id of the video.
        screens.button(card, "▶ Дивитися", false, () ->
            screens.media.pulse(video.optString("format"), video.optLong("id"))
        );
    }
}
