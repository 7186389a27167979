package chat.chipter.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens the way a person does: by the texts they show. */
final class AppDriver {
    static final long TIMEOUT = 20_000;

    /** Starts MainActivity as the launcher does and waits until its first screen settles. */
    static ActivityController<MainActivity> launch() {
        standin.AndroidKeyStoreStandIn.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    private static long clock = System.nanoTime();

    /**
     * Runs the main looper's due work, the app's clock keeping pace with real time, so delayed
     * posts (debounces, timers) run as on a device while background work lands.
     */
    static void pump() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, Math.min(now - clock, 200_000_000L))));
        clock = now;
    }

    /** Pumps for a short quiet period. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) { pump(); sleep(20); }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) { settle(); return; }
            sleep(25);
        }
        fail("waited for " + what + "; the screen shows:\n" + texts() + "\ntoast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits until a view shows exactly this text, or its content description is this text. */
    static View waitText(String text) {
        View[] found = new View[1];
        waitFor("\"" + text + "\"", () -> (found[0] = find(text)) != null);
        return found[0];
    }

    /** Waits until some shown text contains this part. */
    static void waitContains(String part) {
        waitFor("text containing \"" + part + "\"", () -> texts().contains(part));
    }

    static void click(String text) {
        View view = waitText(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static void longClick(String text) {
        View view = waitText(text);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        settle();
    }

    /** Types into the field whose hint (or content description) is this text. */
    static EditText type(String hint, String value) {
        waitFor("field \"" + hint + "\"", () -> field(hint) != null);
        EditText field = field(hint);
        field.requestFocus();
        field.setText(value);
        settle();
        return field;
    }

    /** The field with this hint or content description, in the newest window that has one. */
    static EditText field(String hint) {
        EditText match = null;
        for (View root : roots()) for (View view : all(root))
            if (view instanceof EditText && view.isShown() && (hint.contentEquals(String.valueOf(((EditText) view).getHint()))
                    || hint.contentEquals(String.valueOf(view.getContentDescription())))) match = (EditText) view;
        return match;
    }

    /** The view showing this text or content description, in the newest window that has one. */
    static View find(String text) {
        View match = null;
        for (View root : roots()) for (View view : all(root)) {
            if (!view.isShown()) continue;
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                    || text.contentEquals(String.valueOf(view.getContentDescription()))) match = view;
        }
        return match;
    }

    /** The shown view with this content description, in the newest window that has one. */
    static View described(String description) {
        View match = null;
        for (View root : roots()) for (View view : all(root))
            if (view.isShown() && description.contentEquals(String.valueOf(view.getContentDescription()))) match = view;
        if (match == null) fail("nothing described as \"" + description + "\"; the screen shows:\n" + texts());
        return match;
    }

    /** Every text and content description shown, in every window, the newest window last. */
    static String texts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) for (View view : all(root)) {
            if (!view.isShown()) continue;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
            else if (view.getContentDescription() != null) out.append('[').append(view.getContentDescription()).append("]\n");
        }
        return out.toString();
    }

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    @SuppressWarnings("unchecked")
    static List<View> roots() {
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static final String PASSWORD = "correct-horse-battery";
    private static long accounts;

    /**
     * A new account, signed up and confirmed through the app's own flow (NativeFormAuth) against
     * the stand-in; returns the sign-in result (accountId, accessToken, account[0].username).
     */
    static JSONObject account(String name) throws Exception {
        StandIn.start();
        String login = "u" + ProcessHandle.current().pid() + "x" + (++accounts) + "x" + System.nanoTime() % 100000;
        String email = login + "@mail.example";
        try {
            return new NativeFormAuth(() -> false).authenticate(true,
                    AuthProtocol.fields(true, name, login, email, PASSWORD, PASSWORD, true));
        } catch (NativeFormAuth.VerificationRequired pending) {
            return pending.flow.verification("code", StandIn.code(email));
        }
    }

    /** Stores the account's session as a sign-in does, so that launch() opens it signed in. */
    static JSONObject signIn(JSONObject account) throws Exception {
        standin.AndroidKeyStoreStandIn.install();
        new SessionStore(RuntimeEnvironment.getApplication()).save(account.getLong("accountId"), account.getString("accessToken"));
        return account;
    }

    static long id(JSONObject account) { return account.optLong("accountId"); }

    static String login(JSONObject account) { return account.optJSONArray("account").optJSONObject(0).optString("username"); }

    static void finish(Activity activity) { activity.finish(); settle(); }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The app's own ApiClient signed in as the account, to act for it straight against the server. */
    static ApiClient as(JSONObject account) throws Exception {
        ApiClient api = new ApiClient();
        api.setSession(account.getLong("accountId"), account.getString("accessToken"));
        return api;
    }

    /** The view showing text (or described so) closest to the view showing anchor: in their smallest common group. */
    static View near(String anchor, String text) {
        View at = find(anchor);
        for (View group = at; group != null; group = group.getParent() instanceof View ? (View) group.getParent() : null) {
            for (View view : all(group)) if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                    || text.contentEquals(String.valueOf(view.getContentDescription())))) return view;
        }
        return null;
    }

    /** Clicks the text nearest to the anchor, e.g. a post's "Реакції" by the post's text. */
    static void clickNear(String anchor, String text) {
        View[] found = new View[1];
        waitFor("\"" + text + "\" by \"" + anchor + "\"", () -> (found[0] = near(anchor, text)) != null);
        View view = found[0];
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Picks the item showing this text in a dialog's list (setItems, setSingleChoiceItems). */
    static void clickItem(String text) {
        View item = waitText(text);
        while (!(item.getParent() instanceof android.widget.AdapterView)) item = (View) item.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Answers the app's ACTION_CREATE_DOCUMENT with a place whose written bytes are returned. */
    static java.io.ByteArrayOutputStream saveDocument(Activity activity) {
        android.content.Intent request = startedForResult(activity, android.content.Intent.ACTION_CREATE_DOCUMENT);
        android.net.Uri uri = android.net.Uri.parse("content://documents.test/saved/" + System.nanoTime());
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, saved);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new android.content.Intent().setData(uri));
        settle();
        return saved;
    }

    /** The text the app last shared through the chooser (ACTION_SEND), waiting for it. */
    static String shared(Activity activity) {
        android.content.Intent[] chooser = new android.content.Intent[1];
        waitFor("a share sheet", () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        android.content.Intent send = chooser[0].getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        return send.getStringExtra(android.content.Intent.EXTRA_TEXT);
    }

    private static android.content.Intent startedForResult(Activity activity, String action) {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] started = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        waitFor(action, () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && action.equals(started[0].intent.getAction()));
        return started[0].intent;
    }

    /**
     * Answers the file picker the app started for a result with a content Uri that serves these
     * bytes under this name and type (through PickedFiles), or with the given Uri when data is null.
     */
    static void pick(Activity activity, String uri, String name, String mime, byte[] data) {
        answerPick(activity, uri, name, mime, data);
        settle();
    }

    /** As pick, but returns at once, before the app's work on the file has run. */
    static void answerPick(Activity activity, String uri, String name, String mime, byte[] data) {
        Uri picked = Uri.parse(uri);
        if (data != null) {
            Robolectric.setupContentProvider(PickedFiles.class, picked.getAuthority());
            PickedFiles.files.put(picked, new String[]{name, mime, Integer.toString(data.length)});
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(data));
        }
        shadowOf(activity).receiveResult(startedForResult(activity, Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The picked files' name, type and size, as a document provider reports them. */
    public static final class PickedFiles extends ContentProvider {
        static final Map<Uri, String[]> files = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return files.get(uri)[1]; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{files.get(uri)[0], Long.parseLong(files.get(uri)[2])});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    private AppDriver() {}
}
