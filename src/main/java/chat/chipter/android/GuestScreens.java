/*
 * Builds the signed-out part of the app: a public feed, channel search, a channel's post history,
 * a single public post, the login and registration form, email verification and a guest menu. Each
 * screen starts through begin, which resets the shared per-screen fields and bumps readSequence so
 * that responses meant for the previous screen are ignored. Paged lists go from loadFeed,
 * loadChannels or loadChannel through reading and read to host.guestRequest, and their success
 * handlers call readDone, skip items already in seen, and store the next page marker in cursor or
 * before. onStop and onStart use loading, interruptedRead and authSubmit to rerun an interrupted
 * read and to re-enable a submit button whose request was cut off while the activity was stopped.
 */
package chat.chipter.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one host activity, and its fields are shared by every guest screen, so a
 * screen change must go through begin or repeat its resets.
 */
final class GuestScreens {
    private final MainActivity host;
    /**
     * Identities of items already shown in the current list, such as "post:42", so repeats across
     * pages are skipped; an empty set after a load decides whether the "nothing here" text is
     * shown.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Feed page token from the last response; null means load from the start or that no further
     * page exists.
     */
    private String cursor;
    private long before;
    /**
     * Name of the current screen, read by back, the verification tick, onStop, onStart and the
     * menu's cache option.
     */
    private String screen = "feed";
    /**
     * Runs on the main thread; begin and onStop remove all of its callbacks, which stops the
     * verification countdown.
     */
    private final android.os.Handler verificationTimer = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable verificationTick;
    private boolean loading;
    /**
     * True when the account form was last built for registration; back and onStart read it.
     */
    private boolean signupForm;
    /**
     * Submit button and status text of the current login, registration or verification form; begin
     * nulls them so onStart skips screens without one.
     */
    private Button authSubmit;
    private TextView authStatus;
    private boolean authInterrupted;
    /**
     * Set when the countdown reaches zero, so onStop does not count the deliberately disabled
     * submit button as an interrupted request.
     */
    private boolean verificationExpired;
    /**
     * Generation counter that is raised by every begin and every read; a response handler only
     * runs when its captured value is still current.
     */
    private long readSequence;
    /**
     * Set in onStop when a read was in flight, so that onStart reruns interruptedRead once.
     */
    private boolean resumeRead;
    private Runnable interruptedRead;

    GuestScreens(MainActivity host) {
        this.host = host;
    }

    /**
     * Timer callbacks are removed first so that a pending tick cannot touch the old screen.
     * Pending auth is cancelled only when leaving the verify screen for another screen, so
     * rebuilding verify keeps it.
     */
    private void begin(String next, String title, String subtitle) {
        verificationTimer.removeCallbacksAndMessages(null);
        if (screen.equals("verify") && !next.equals("verify")) host.cancelPendingAuth();
        readSequence++;
        screen = next;
        loading = false;
        resumeRead = false;
        interruptedRead = null;
        authSubmit = null;
        authStatus = null;
        authInterrupted = false;
        verificationExpired = false;
        host.begin(title, subtitle);
    }

    private TextView text(String value, int size, int color) {
        return Ui.text(host, value, size, color);
    }

    /**
     * Adds a full-width button that runs the given action on click; some callers pass an empty
     * action and replace the listener afterwards, because the listener needs the button itself.
     */
    private Button action(LinearLayout parent, String label, boolean primary, Runnable run) {
        Button button = Ui.button(host, label, primary);
        button.setOnClickListener(ignored -> run.run());
        parent.addView(button, Ui.match());
        return button;
    }

    /**
     * Adds a padded column with a 12dp bottom margin to the parent and returns it for the caller
     * to fill.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = Ui.column(host);
        Ui.pad(card, 16);
        card.setBackground(Ui.surface(host, 18));
        LinearLayout.LayoutParams lp = Ui.match();
        lp.bottomMargin = Ui.dp(host, 12);
        parent.addView(card, lp);
        return card;
    }

    /**
     * Marks a read as in flight and records how to restart it if the activity stops before it
     * finishes.
     */
    private void reading(Runnable retry) {
        loading = true;
        interruptedRead = retry;
    }

    private void readDone() {
        loading = false;
        interruptedRead = null;
    }

    /**
     * The success handler must call readDone itself; only the error path here clears loading. On
     * error the "more" button is hidden, the loading placeholder is removed if nothing has been
     * shown yet, and a card with a retry button is added that removes itself before rerunning.
     */
    private void read(MainActivity.Work request, MainActivity.Result success, LinearLayout list, Button more, Runnable retry) {
        // Responses that arrive after another read or screen change are dropped.
        long expected = ++readSequence;
        host.guestRequest(request, json -> {
            // For example, a read started with sequence 5 followed by another read (6) makes the
            // late first response see 5 != 6 and return.
            if (expected != readSequence) return;
            success.accept(json);
        }, exception -> {
            if (expected != readSequence) return;
            readDone();
            more.setEnabled(true);
            more.setVisibility(android.view.View.GONE);
            if (seen.isEmpty()) list.removeAllViews();
            LinearLayout error = card(list);
            error.addView(text("Не вдалося завантажити. Перевір інтернет і спробуй ще.", 15, Ui.MUTED));
            action(error, "Спробувати ще", false, () -> {
                list.removeView(error);
                retry.run();
            });
        });
    }

    /**
     * Resets cursor and seen before the first load, so a fresh feed never skips posts from an
     * earlier visit.
     */
    void feed() {
        begin("feed", "Рекомендації", "Публічна стрічка · CHIPTER CHAT");
        host.content.addView(text("Відкриті канали. Публічні історії.", 17, Ui.TEXT));
        host.content.addView(text("Знайди те, що тобі близьке. Читай без реєстрації.", 14, Ui.MUTED));
        Ui.gap(host.content, 14);
        LinearLayout segments = Ui.row(host);
        String[] tabs = {"Створити акаунт", "Увійти"};
        for (int index = 0; index < tabs.length; index++) {
            Button button = Ui.chip(host, tabs[index], index == 0);
            Ui.segment(segments, button);
            // Copied per iteration so the click lambda captures a fixed value: the first chip
            // opens registration and the second opens login.
            boolean signup = index == 0;
            button.setOnClickListener(ignored -> host.guestAccount(signup));
        }
        host.content.addView(segments, Ui.match());
        Ui.gap(host.content, 12);
        LinearLayout list = Ui.column(host);
        host.content.addView(list, Ui.match());
        Button more = action(host.content, "Завантажити ще", false, () -> loadFeed(list, true));
        more.setVisibility(android.view.View.GONE);
        // loadFeed finds this button by tag instead of receiving it.
        more.setTag("feed-more");
        cursor = null;
        seen.clear();
        loadFeed(list, false);
    }

    /**
     * The cursor is copied before the request because the response overwrites it, and the copy is
     * needed to detect a repeated cursor. A first load clears the list and shows a placeholder,
     * while append keeps existing posts. The button stays disabled while loading so a second tap
     * cannot start a parallel page request.
     */
    private void loadFeed(LinearLayout list, boolean append) {
        Button more = host.content.findViewWithTag("feed-more");
        String requestedCursor = cursor;
        if (!append) {
            list.removeAllViews();
            list.addView(text("Завантажуємо рекомендації…", 15, Ui.MUTED));
        }
        more.setEnabled(false);
        reading(() -> loadFeed(list, append));
        // A null cursor is sent as an empty parameter, which asks for the first page.
        read(() -> host.api.publicGet("/previewPublic?op=feed&mode=discover&" + ApiClient.query(Collections.singletonMap(
                "cursor",
                requestedCursor == null ? "" : requestedCursor))), json -> {
                    readDone();
                    if (!append) list.removeAllViews();
                    JSONArray items = json.getJSONArray("items");
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index);
                        // Combining the source type with the id keeps a channel post and another
                        // kind of post with the same id from hiding each other.
                        String identity = item.optString("source_type") + ":" + item.optLong("id");
                        if (seen.add(identity)) post(list, item, true);
                    }
                    if (seen.isEmpty()) list.addView(text("Публічних дописів поки немає. Онови стрічку пізніше.", 16, Ui.MUTED));
                    // A JSON null or a missing cursor both become null, which hides the "more"
                    // button.
                    cursor = json.isNull("cursor") ? null : json.optString("cursor", null);
                    // An empty or repeated cursor means there is nothing more to load.
                    if (cursor != null && (cursor.isEmpty() || cursor.equals(requestedCursor))) cursor = null;
                    more.setVisibility(cursor == null ? android.view.View.GONE : android.view.View.VISIBLE);
                    more.setEnabled(true);
                }, list, more, () -> loadFeed(list, append));
    }

    /**
     * Renders one post into a new card; preview mode adds the long-body toggle and an open button,
     * and detail or channel views pass false to show the full body with no button.
     */
    private void post(LinearLayout parent, JSONObject item, boolean preview) {
        LinearLayout card = card(parent);
        String publicName = item.optString("name", "Публікація");
        boolean channel = item.optString("source_type").equals("channel_post");
        LinearLayout header = Ui.row(host);
        android.widget.FrameLayout avatar = Ui.avatar(host, publicName, 44);
        host.bindAvatar(avatar, item.optString("photo"));
        header.addView(avatar);
        LinearLayout meta = Ui.column(host);
        meta.setPadding(Ui.dp(host, 12), 0, 0, 0);
        meta.addView(Ui.title(host, publicName, 15));
        // created is in seconds, hence the ×1000; a missing or zero value gives an empty time
        // after the label.
        String timestamp = item.optLong("created") > 0
                ? new java.text.SimpleDateFormat("dd.MM · HH:mm", new java.util.Locale("uk"))
                .format(new java.util.Date(item.optLong("created") * 1000L)) : "";
        meta.addView(text((channel ? "Канал" : "Публічний допис") + " · " + timestamp, 11, Ui.MUTED));
        header.addView(meta, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(header);
        Ui.gap(card, 16);
        TextView body = text(item.optString("body"), 16, Ui.TEXT);
        body.setLineSpacing(Ui.dp(host, 3), 1);
        body.setTextIsSelectable(true);
        card.addView(body, Ui.match());
        // Bodies over 420 characters are clipped to 8 lines; the toggle reads the current max
        // lines to decide, so 8 expands to unlimited and anything larger collapses back to 8.
        if (preview && item.optString("body").length() > 420) {
            body.setMaxLines(8);
            // The empty action is replaced right away, because the listener has to change this
            // button's text.
            Button expand = action(card, "Читати далі", false, () -> { });
            expand.setOnClickListener(ignored -> {
                boolean expanded = body.getMaxLines() > 8;
                body.setMaxLines(expanded ? 8 : Integer.MAX_VALUE);
                expand.setText(expanded ? "Читати далі" : "Згорнути");
            });
        }
        String image = item.optString("image");
        JSONObject file = item.optJSONObject("file");
        // An explicit image field wins; a file's URL is used as the image only when its MIME type
        // starts with image/.
        if (image.isEmpty() && file != null && file.optString("mime").startsWith("image/")) {
            image = file.optString("url");
        }
        if (!image.isEmpty()) {
            Ui.gap(card, 12);
            ImageView view = new ImageView(host);
            view.setContentDescription("Зображення публікації");
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(view, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 220)));
            host.loadImage(image, view);
        }
        // Non-image attachments show only their name, or a generic word when the name is missing.
        if (file != null && !file.optString("mime").startsWith("image/")) {
            card.addView(text("Вкладення: " + file.optString("name", "файл"), 14, Ui.MUTED));
        }
        if (!item.optString("video").isEmpty()) {
            action(card, "▶ Дивитися відео", false, () -> host.appScreens.media.publicVideo(item.optString("video")));
        }
        if (preview) {
            Ui.gap(card, 10);
            // Channel posts open the channel by its channel id, and other posts open the detail
            // screen with the same JSON.
            action(card, channel ? "Відкрити канал" : "Відкрити допис", false, () -> {
                if (channel) channel(item.optLong("channel")); else detail(item);
            });
        }
    }

    /**
     * Renders the same item in non-preview mode, so the body is never clipped, and adds a login
     * prompt.
     */
    private void detail(JSONObject item) {
        begin("post", "Публічний допис", item.optString("name"));
        post(host.content, item, false);
        host.content.addView(text("Для реакцій, коментарів і спілкування увійди до акаунта.", 14, Ui.MUTED));
        action(host.content, "Увійти", true, () -> host.guestAccount(false));
    }

    /**
     * Searching resets before and seen so results start again from the first page; the first load
     * runs with an empty filter.
     */
    void channels() {
        begin("channels", "Канали", "Відкриті канали для всіх");
        EditText query = Ui.input(host, "Пошук каналів");
        query.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        host.content.addView(query, Ui.match());
        LinearLayout list = Ui.column(host);
        action(host.content, "Знайти", false, () -> {
            before = 0;
            seen.clear();
            loadChannels(list, query.getText().toString().trim(), false);
        });
        host.content.addView(list, Ui.match());
        // The next page uses the field's current text together with the stored before marker.
        Button more = action(host.content, "Ще канали", false, () -> loadChannels(list, query.getText().toString().trim(), true));
        more.setTag("channels-more");
        more.setVisibility(android.view.View.GONE);
        before = 0;
        seen.clear();
        loadChannels(list, "", false);
    }

    /**
     * Follows loadFeed, but pages with the numeric before marker, and the filter goes through
     * ApiClient.query.
     */
    private void loadChannels(LinearLayout list, String filter, boolean append) {
        Button more = host.content.findViewWithTag("channels-more");
        more.setEnabled(false);
        if (!append) {
            list.removeAllViews();
            list.addView(text("Шукаємо канали…", 15, Ui.MUTED));
        }
        reading(() -> loadChannels(list, filter, append));
        read(() -> host.api.publicGet("/channelApi?op=list&discover=1&before=" + before + "&"
                + ApiClient.query(Collections.singletonMap("query", filter))), json -> {
                    readDone();
                    if (!append) list.removeAllViews();
                    JSONArray channels = json.getJSONArray("channels");
                    for (int index = 0; index < channels.length(); index++) {
                        JSONObject channel = channels.getJSONObject(index);
                        String identity = "channel:" + channel.getLong("id");
                        // Duplicates are skipped before any card is made, so a channel repeated
                        // across pages appears once.
                        if (!seen.add(identity)) continue;
                        LinearLayout row = card(list);
                        row.addView(Ui.title(host, channel.optString("name"), 18));
                        row.addView(text(channel.optString("description"), 14, Ui.MUTED));
                        action(row, "Читати канал", false, () -> channel(channel.optLong("id")));
                    }
                    if (seen.isEmpty()) list.addView(text("Публічних каналів за цим запитом не знайдено.", 16, Ui.MUTED));
                    // A missing or zero next value ends paging and hides the button.
                    before = json.optLong("next", 0);
                    more.setVisibility(before > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                    more.setEnabled(true);
                }, list, more, () -> loadChannels(list, filter, append));
    }

    /**
     * Starts an empty history column with before at 0, so the first request asks for the newest
     * posts.
     */
    private void channel(long channelId) {
        begin("channel", "Канал", "Публічні публікації");
        LinearLayout history = Ui.column(host);
        host.content.addView(history, Ui.match());
        Button more = action(host.content, "Ще публікації", false, () -> loadChannel(channelId, history, true));
        more.setTag("history-more");
        more.setVisibility(android.view.View.GONE);
        before = 0;
        seen.clear();
        loadChannel(channelId, history, false);
    }

    /**
     * The first-page response replaces the placeholder with the channel heading, description and a
     * subscribe prompt; later pages only append posts.
     */
    private void loadChannel(long channelId, LinearLayout container, boolean append) {
        Button more = host.content.findViewWithTag("history-more");
        more.setEnabled(false);
        if (!append) {
            container.addView(text("Завантажуємо канал…", 15, Ui.MUTED));
        }
        reading(() -> loadChannel(channelId, container, append));
        read(() -> host.api.publicGet("/channelApi?op=history&channel=" + channelId + "&before=" + before), json -> {
                    readDone();
                    JSONObject channel = json.getJSONObject("channel");
                    if (!append) {
                        container.removeAllViews();
                        host.setPageHeading(channel.optString("name"), "Публічний канал");
                        container.addView(text(channel.optString("description"), 15, Ui.MUTED));
                        action(container, "Увійти, щоб підписатися", false, () -> host.guestAccount(false));
                        Ui.gap(container, 12);
                    }
                    JSONArray posts = json.getJSONArray("posts");
                    for (int index = 0; index < posts.length(); index++) {
                        JSONObject item = posts.getJSONObject(index);
                        String identity = "post:" + item.getLong("id");
                        if (!seen.add(identity)) continue;
                        // The toString round trip makes a separate copy, so adding the channel's
                        // name, photo and type never changes the response item. The forced channel
                        // type makes post label it as a channel post.
                        JSONObject merged = new JSONObject(item.toString());
                        merged.put("name", channel.optString("name")).put("photo", channel.optString("photo"))
                                .put("source_type", "channel_post");
                        post(container, merged, false);
                    }
                    // Checked after the loop, so the empty message appears only if no post has
                    // ever been shown on this screen.
                    if (seen.isEmpty()) container.addView(text("У цьому каналі ще немає публікацій.", 16, Ui.MUTED));
                    before = json.optLong("next", 0);
                    more.setVisibility(before > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                    more.setEnabled(true);
                }, container, more, () -> loadChannel(channelId, container, append));
    }

    /**
     * Every field is created in both modes, but input adds name, email and confirmation only for
     * registration; on login they stay detached and empty and are still passed to
     * AuthProtocol.fields, as is the agreement box, which is never checked there.
     */
    void account(boolean registration) {
        begin("account", registration ? "Реєстрація" : "Акаунт", "Твоя спільнота · CHIPTER CHAT");
        signupForm = registration;
        LinearLayout panel = card(host.content);
        panel.addView(Ui.title(host, registration ? "Створи свій акаунт" : "З поверненням", 25));
        panel.addView(text(registration
                ? "Приєднуйся до спільноти Chipter."
                : "Увійди для повідомлень, підписок, дописів і дзвінків.", 14, Ui.MUTED));
        Ui.gap(panel, 16);

        EditText name = input(panel, "Ім’я", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, registration);
        EditText login = input(panel, "Логін", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, true);
        EditText email = input(panel, "Email", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, registration);
        EditText password = input(panel, "Пароль", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
        EditText confirmation = input(panel, "Повтори пароль", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, registration);
        password.setAutofillHints(registration
                ? "newPassword" : View.AUTOFILL_HINT_PASSWORD);
        login.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        CheckBox showPassword = new CheckBox(host);
        showPassword.setText("Показати пароль");
        showPassword.setTextColor(Ui.MUTED);
        // Switches both password fields at once between the visible and hidden variations.
        showPassword.setOnCheckedChangeListener((ignored, visible) -> {
            int type = InputType.TYPE_CLASS_TEXT | (visible
                    ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setInputType(type);
            confirmation.setInputType(type);
        });
        panel.addView(showPassword);
        CheckBox agreement = new CheckBox(host);
        if (registration) {
            panel.addView(text("Пароль: від 12 символів, не більше 72 байтів. Логін: 5–25 символів, починається з латинської літери.", 12, Ui.MUTED));
            agreement.setText("Я ознайомився/ознайомилася з умовами та політикою конфіденційності");
            agreement.setTextColor(Ui.TEXT);
            agreement.setMinHeight(Ui.dp(host, 48));
            panel.addView(agreement);
            action(panel, "Умови користування", false, () -> openInfo("/terms"));
            action(panel, "Конфіденційність", false, () -> openInfo("/privacy"));
        }

        TextView status = text("", 14, Ui.MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status, Ui.match());
        // Kept in the shared fields so onStop can tell whether a request was in flight when the
        // activity stopped.
        authStatus = status;
        Button submit = Ui.button(host, registration ? "Створити акаунт" : "Увійти", true);
        authSubmit = submit;
        panel.addView(submit, Ui.match());
        submit.setOnClickListener(ignored -> {
            try {
                // AuthProtocol.fields reports bad input by throwing IllegalArgumentException,
                // whose message is shown in the status line. The password fields are cleared only
                // after validation passes, so a rejected form keeps them for correction.
                Map<String, String> fields = AuthProtocol.fields(registration, name.getText().toString(),
                        login.getText().toString(), email.getText().toString(), password.getText().toString(),
                        confirmation.getText().toString(), agreement.isChecked());
                password.setText("");
                confirmation.setText("");
                host.authenticate(registration, fields, status, submit);
            } catch (IllegalArgumentException exception) {
                status.setText(exception.getMessage());
            }
        });
        // On login the keyboard's Done on the password field submits the form; on registration it
        // moves to the next field and the listener returns false.
        password.setImeOptions(registration ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((ignored, actionId, event) -> {
            if (!registration && actionId == EditorInfo.IME_ACTION_DONE) {
                submit.performClick();
                return true;
            }
            return false;
        });
        Ui.gap(panel, 8);
        // Switching between modes rebuilds the whole screen through account.
        action(panel, registration ? "Уже є акаунт? Увійти" : "Створити новий акаунт", false,
                () -> account(!registration));
        action(host.content, "Продовжити читати без входу", false, host::guestHome);
    }

    /**
     * Reads email, message, remaining and resend from state; the last two are seconds left until
     * the code expires and until resending is allowed.
     */
    void verification(JSONObject state) {
        begin("verify", "Підтвердження пошти", "Безпечний вхід · CHIPTER CHAT");
        LinearLayout panel = card(host.content);
        panel.addView(Ui.title(host, "Підтверди свій акаунт", 24));
        panel.addView(text("Код і посилання автоматично надіслані на "
                + state.optString("email", "твою пошту") + ". До підтвердження доступ до акаунта закритий.", 15, Ui.MUTED));
        TextView timer = text("", 24, Ui.TEXT);
        panel.addView(timer);
        EditText code = input(panel, "Код із листа — 6 цифр", InputType.TYPE_CLASS_NUMBER, true);
        // The length filter caps the code at six characters; the number input type keeps it to
        // digits.
        code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        code.setAutofillHints("smsOTPCode");
        TextView status = text(state.optString("message",
                "Перевір також папку «Спам». Код і посилання одноразові та діють 30 хвилин від відправлення."), 14, Ui.MUTED);
        panel.addView(status);
        authStatus = status;
        Button submit = action(panel, "Підтвердити й відкрити стрічку", true, () -> {
        });
        authSubmit = submit;
        // The field is cleared before sending, so each code is submitted once.
        submit.setOnClickListener(ignored -> {
            String value = code.getText().toString();
            code.setText("");
            host.verifyAccount("code", value, status, submit);
        });
        action(panel, "Я підтвердив(-ла) посиланням — перевірити", false,
                () -> host.verifyAccount("status", "", status, submit));
        Button resend = action(panel, "Надіслати код ще раз", false,
                () -> host.verifyAccount("resend", "", status, submit));

        // Deadlines use elapsedRealtime, so changes to the wall clock do not affect them;
        // remaining 90 puts the deadline 90000 ms ahead.
        long expires = android.os.SystemClock.elapsedRealtime() + state.optInt("remaining") * 1000L;
        long resendAt = android.os.SystemClock.elapsedRealtime() + state.optInt("resend") * 1000L;
        // Ticks once a second while the verification screen is visible.
        verificationTick = new Runnable() {
            // Stops rescheduling once the screen changes or the host is not in the foreground;
            // onStart runs it again to resume.
            @Override public void run() {
                if (!screen.equals("verify") || !host.isForeground()) return;
                // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 0 ms
                // gives 0; 125 seconds shows as "02:05".
                long left = Math.max(0, (expires - android.os.SystemClock.elapsedRealtime() + 999) / 1000);
                long resendLeft = Math.max(0, (resendAt - android.os.SystemClock.elapsedRealtime() + 999) / 1000);
                timer.setText(String.format(new java.util.Locale("uk"), "%02d:%02d", left / 60, left % 60));
                // At zero the submit button stays disabled, and the flag keeps onStop from
                // treating that as an interrupted request.
                if (left == 0) {
                    verificationExpired = true;
                    submit.setEnabled(false);
                }
                // Resend needs the cooldown to be over, and either the submit button enabled or
                // the code expired; while submit is disabled with time left, it stays off.
                resend.setEnabled(resendLeft == 0 && submit.isEnabled() || resendLeft == 0 && left == 0);
                resend.setText(resendLeft > 0 ? "Повторне надсилання через " + resendLeft + " с" : "Надіслати код ще раз");
                verificationTimer.postDelayed(this, 1000);
            }
        };
        // Runs once at once so the timer text fills in before the first delayed tick.
        verificationTick.run();
        action(host.content, "Повернутися до входу", false, () -> host.guestAccount(false));
    }

    /**
     * With add false the field is built but never attached, so callers can read it without showing
     * it. Save is disabled so the system does not restore typed text, passwords included, into a
     * rebuilt field.
     */
    private EditText input(LinearLayout parent, String hint, int type, boolean add) {
        EditText field = Ui.input(host, hint);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setSaveEnabled(false);
        field.setContentDescription(hint);
        if (add) {
            parent.addView(field, Ui.match());
            Ui.gap(parent, 10);
        }
        return field;
    }

    /**
     * Each option is matched by its index in labels, so the two lists must stay in the same order.
     * The theme is saved under "theme" in the "appearance" preferences by the same index, then
     * reapplied, the bar colours updated, and home rebuilt.
     */
    void menu() {
        String[] labels = {"Рекомендації", "Канали", "Увійти", "Зареєструватися", "Оформлення",
                "Про Chipter", "Конфіденційність", "Умови", "Підтримка", "Пам’ять і кеш"};
        host.guestDialog().setTitle("CHIPTER CHAT").setItems(labels, (ignored, option) -> {
            if (option == 0) host.guestHome();
            else if (option == 1) host.guestChannels();
            else if (option == 2) host.guestAccount(false);
            else if (option == 3) host.guestAccount(true);
            else if (option == 4) host.guestDialog().setTitle("Оформлення")
                    .setItems(new String[] {"Темна", "Світла", "Як у системі"}, (ignored1, theme) -> {
                        host.getSharedPreferences("appearance", android.content.Context.MODE_PRIVATE)
                                .edit().putString("theme", new String[] {"dark", "light", "system"}[theme]).apply();
                        Ui.applyTheme(host);
                        host.getWindow().setStatusBarColor(Ui.BG);
                        host.getWindow().setNavigationBarColor(Ui.BG);
                        host.guestHome();
                    }).show();
            else if (option == 5) host.startActivity(new Intent(host, AboutActivity.class));
            else if (option == 6) openInfo("/privacy");
            else if (option == 7) openInfo("/terms");
            else if (option == 8) openInfo("/support");
            else if (option == 9) {
                if (screen.equals("verify")) host.cancelPendingAuth();
                screen = "cache";
                readSequence++;
                loading = false;
                resumeRead = false;
                interruptedRead = null;
                authSubmit = null;
                authStatus = null;
                authInterrupted = false;
                host.mediaStorage();
            }
        }).setNegativeButton("Закрити", null).show();
    }

    /**
     * Opens the document in any app that handles ACTION_VIEW; if none is installed, a dialog shows
     * the address as text.
     */
    private void openInfo(String path) {
        try { host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://info.example" + path))); }
        catch (ActivityNotFoundException exception) {
            host.guestDialog().setMessage("Документ доступний на info.example" + path)
                    .setPositiveButton("Добре", null).show();
        }
    }

    /**
     * Returns false only on the feed, so the caller handles that back press. The registration form
     * goes back to the login form, and any other screen goes to guest home.
     */
    boolean back() {
        if (screen.equals("feed")) return false;
        if (screen.equals("account") && signupForm) {
            account(false);
            return true;
        }
        host.guestHome();
        return true;
    }

    /**
     * Stops the countdown, remembers whether a read was in flight, and counts a disabled submit
     * button as an interrupted auth request, except on the verify screen after the code has
     * expired.
     */
    void onStop() {
        verificationTimer.removeCallbacksAndMessages(null);
        resumeRead = loading;
        authInterrupted = authSubmit != null && !authSubmit.isEnabled()
                && !(screen.equals("verify") && verificationExpired);
    }

    /**
     * The tick restarts first and reschedules itself. The interrupted read runs once because
     * resumeRead is cleared before the call.
     */
    void onStart() {
        if (screen.equals("verify") && verificationTick != null) verificationTick.run();
        if (resumeRead && interruptedRead != null) {
            resumeRead = false;
            interruptedRead.run();
        }
        if (authInterrupted && authSubmit != null) {
            authInterrupted = false;
            authSubmit.setEnabled(true);
            // The text depends on the form: verify suggests checking status again, registration
            // suggests logging in in case the account was created, and login asks to try again.
            authStatus.setText(screen.equals("verify")
                    ? "Перевірка перервана. Натисни перевірку статусу, щоб продовжити."
                    : signupForm
                    ? "Запит перервано. Якщо акаунт уже створився, скористайся входом."
                    : "Запит перервано. Спробуй увійти ще раз.");
        }
    }
}
