/*
 * Hosts the whole signed-in and signed-out interface in one activity. shell() rebuilds the
 * toolbar, the scrolling body and the bottom tabs, and begin() clears the body for each screen
 * that the helper screen classes then fill through `content`. Background work runs on a
 * three-thread pool through runRequest, request and guestRequest. A result is delivered on the UI
 * thread only while the page generation, the session generation and the started state still match
 * the values captured when the work was submitted. Images pass through a slot, queue, decode and
 * budget pipeline kept alive by a 700 ms ticker on the main looper. Sign-in, logout and session
 * expiry each clear the per-account screens before shell() builds the next state, and onStart and
 * onStop arm and disarm sync, polling, observers and pending work.
 */
package chat.chipter.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import chat.chipter.android.calls.NativeCallService;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Callbacks for the request helpers: Work runs on a pool thread and produces the JSON payload,
     * Result consumes it on the UI thread, and Failure receives whatever either of them threw.
     * FileFetch supplies raw bytes for attachment export.
     */
    interface Work { JSONObject run() throws Exception; }
    interface Result { void accept(JSONObject object) throws Exception; }
    interface Failure { void accept(Exception exception); }
    interface FileFetch { byte[] run() throws Exception; }
    /**
     * Shared by every helper screen. Its account id, auth identity and session generation are the
     * values that async work captures and compares to detect a session change.
     */
    final ApiClient api = new ApiClient();
    private JSONObject profile;
    /**
     * Literal tab label that shell() compares with equals to pick the opening screen and highlight
     * a tab, so any new value must match one of the label strings exactly.
     */
    private String selected = "Стрічка";
    private LinearLayout root;
    /**
     * Column inside standardScroll that begin() and status() empty. It is package-visible so the
     * helper screen classes can append their views to it.
     */
    LinearLayout content;
    private TextView pageTitle;
    private View mainToolbar, mainDivider, mainNav, mainNavDivider;
    private TextView pageSubtitle;
    private View toolbarBack;
    private LinearLayout toolbarActions;
    /**
     * Set by configureHeader. When true, the back button shows and the search and menu actions are
     * hidden, and setToolbarActions reads it to keep the actions hidden after it refills them.
     */
    private boolean contextualHeader;

    private ScrollView standardScroll;
    private FrameLayout screenBody;
    private SessionStore sessionStore;
    private GuestScreens guest;
    NativeSections sections;
    private PostScreens postScreens;
    private NotificationScreens notifications;
    private GalleryScreens gallery;
    private AttachmentExporter attachmentExporter;
    private ProfileSettingsScreens profileSettings;
    NativeAppScreens appScreens;
    MessagingScreens messaging;
    ChannelScreens channelScreens;
    /**
     * Bumped together with pageGeneration by base() and begin(). Each image slot records it, so
     * queueImage refuses to load for a view created before the last navigation.
     */
    private volatile long navigationIdentity;
    /**
     * Written on the UI thread in onStart and onStop and read by pool threads to abandon work. It
     * is volatile so those threads see the change.
     */
    private volatile boolean stopped;
    private PrivateMediaCache mediaCache;
    private String pulseMode = "short";
    /**
     * Post id handed to the pulse screen once. shell() resets it to 0 right after use, so a later
     * tab switch opens the pulse screen without that post preselected.
     */
    private long pulseSelected;
    private final DecodedImageStore decodedImages = new DecodedImageStore();
    private ForegroundSync nativeSync;
    /**
     * Coalesces bursts of sync events. While a refresh is scheduled, further events only
     * invalidate snapshots and do not schedule another refresh.
     */
    private boolean syncQueued;
    /**
     * Kept in a field so that stopNativeSync removes exactly the listener instance that
     * startNativeSync registered.
     */
    private final NativeSyncBus.Listener syncListener = this::onNativeEvent;

    /**
     * Receives sync events for an account. Cached snapshots are invalidated at once, and a single
     * refresh of incoming calls and messaging is then scheduled 450 ms later on the main thread.
     * Example: three events arriving 100 ms apart produce one refresh, about 450 ms after the
     * first event is handled on the UI thread.
     */
    private void onNativeEvent(long accountId, String type) {
        // Events for another account, or arriving after onStop, are ignored without touching the
        // snapshots.
        if (stopped || accountId != api.accountId()) return;
        api.invalidateSnapshots();
        runOnUiThread(() -> {
            // Checked again on the UI thread because the session can change between the event
            // thread and this post.
            if (stopped || accountId != api.accountId() || syncQueued) return;
            syncQueued = true;
            foregroundHandler.postDelayed(() -> {
                syncQueued = false;
                // Checked a third time because logout, account switching or onStop can happen
                // during the 450 ms delay.
                if (stopped || accountId != api.accountId()) return;
                incomingCalls.onServerInvalidation();
                if (messaging != null) messaging.onServerSync();
            }, 450);
        });
    }

    /**
     * The AND operator binds tighter than OR, so this reads as: a session exists AND (the
     * foreground sync exists and is healthy, OR the standby service is connected). IncomingPoller
     * skips polling while this is true.
     */
    boolean syncHealthy() { return api.hasSession() && (nativeSync != null && nativeSync.healthy() || IncomingCallStandbyService.connected); }

    /**
     * Replaces any previous ForegroundSync so that one activity never keeps two of them open. It
     * does nothing when stopped or signed out, so onStart before login starts nothing.
     */
    private void startNativeSync() {
        if (stopped || !api.hasSession()) return;
        if (nativeSync != null) nativeSync.close();
        NativeSyncBus.add(syncListener);
        nativeSync = new ForegroundSync(api);
    }

    private void stopNativeSync() {
        NativeSyncBus.remove(syncListener);
        if (nativeSync != null) { nativeSync.close(); nativeSync = null; }
        // Cleared so the first event after the next start can schedule a refresh even if a delayed
        // refresh was pending when the sync stopped.
        syncQueued = false;
    }
    /**
     * Verification flow left open by authenticate when the server asked for a code. verifyAccount
     * continues it, and cancelPendingAuth closes it.
     */
    private NativeFormAuth pendingNativeAuth;
    /**
     * Attempt counter. Each new sign-in or cancel increments it, so callbacks that captured an
     * older value discard their results.
     */
    private long nativeAuthAttempt;
    private IncomingCallCoordinator incomingCalls;
    private boolean loggingOut;
    private long logoutOwnerId;
    private AlertDialog incomingDialog;
    /**
     * Bundle key for the sealed UI state that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String UI_STATE = "chipter.ui.encrypted.v1";
    /**
     * 24L << 20 is 24 × 1,048,576 = 25,165,824 bytes, the limit on bitmap bytes held through
     * imageBindings.
     */
    private static final long IMAGE_BUDGET = 24L << 20;
    private JSONObject pendingUiRestore;
    private boolean askingNotifications;
    private long lastAutomaticNotificationAttempt;

    /**
     * Incrementing the counter makes the abort predicate of a running NativeFormAuth return true
     * and makes queued verification callbacks stale. Any stored flow is then closed and forgotten.
     */
    void cancelPendingAuth() {
        nativeAuthAttempt += 1;
        if (pendingNativeAuth != null) { pendingNativeAuth.close(); pendingNativeAuth = null; }
    }

    /**
     * Treats HTTP 401, or an HTTP 200 that carries error code 101, as loss of the session.
     * runRequest and request then call expireSession instead of the caller's failure handler.
     */
    private boolean authFailure(Exception error) {
        if (!(error instanceof ApiClient.ApiException)) return false;
        ApiClient.ApiException apiError = (ApiClient.ApiException) error;
        return apiError.status == 401 || apiError.status == 200 && apiError.errorCode == 101;
    }
    private final Handler foregroundHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented on every page build and in onStop. Async callbacks compare it with the value
     * they captured to drop results meant for a page that is gone.
     */
    private volatile int pageGeneration;
    /**
     * Runnables that rebuild earlier screens, newest last. rememberScreen caps the stack at 20
     * entries, and onBackPressed pops from the end.
     */
    private final ArrayDeque<Runnable> backStack = new ArrayDeque<>();
    private Runnable routeAction;
    private String routeKey = "";
    /**
     * True only while onBackPressed runs a popped entry, so the rememberScreen call inside that
     * entry does not push the screen being left back onto the stack.
     */
    private boolean restoringRoute;
    private Runnable stopCallHook;
    /**
     * Dialogs registered through trackDialog. They are dismissed whenever a page is rebuilt or the
     * activity stops, so no dialog outlives its page.
     */
    private final Set<AlertDialog> ownedDialogs = new HashSet<>();

    /**
     * One pool serves requests, sign-in, image decoding and cache size work. onDestroy shuts it
     * down, after which submissions throw RejectedExecutionException.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);

    /**
     * Id of the call whose fallback dialog is showing, so repeated notices for the same call do
     * not reopen it. Empty means no dialog is showing.
     */
    private String shownIncoming = "";
    private final IncomingCallCoordinator.Observer incomingObserver =
            new IncomingCallCoordinator.Observer() {
        // Shows an in-app dialog for an incoming call. A recovered notice only dismisses the
        // current dialog. A new call id replaces any earlier dialog, and a repeated call id is
        // ignored.
        @Override public void incoming(IncomingCallCoordinator.Preview p, boolean recovered) {
            if (stopped || loggingOut) return;
            if (recovered) { if (incomingDialog != null) { incomingDialog.dismiss(); incomingDialog = null; } return; }
            if (p.call.id.equals(shownIncoming)) return;
            if (incomingDialog != null) incomingDialog.dismiss();
            shownIncoming = p.call.id;
            incomingDialog = dialog().setTitle(p.call.mode.equals("video")
                    ? "Вхідний відеодзвінок" : "Вхідний аудіодзвінок")
                    .setMessage("Сповіщення Android вимкнені. Відкриття екрана не вмикає "
                            + "мікрофон чи камеру.")
                    .setNegativeButton("Пізніше", null)
                    .setPositiveButton("Відкрити", (d, i) -> {
                        // Rechecked at tap time because the call may have ended while the dialog
                        // was open. A null preview means the ticket is no longer valid.
                        if (stopped || loggingOut || incomingCalls.preview(p.ticket) == null) return;
                        startActivity(IncomingCallNotifications.intent(
                                MainActivity.this, p.ticket, "open"));
                    }).show();
        }
        // Resetting the id lets a later notice for the same call id show a dialog again.
        @Override public void cleared() {
            shownIncoming = "";
            if (incomingDialog != null) { incomingDialog.dismiss(); incomingDialog = null; }
        }
    };

    private final Runnable imageTick = new ImageTicker();

    /**
     * Runs every 700 ms on the main looper. It releases the bitmaps of views that were attached
     * and are now detached, and queues loads for visible views that have no drawable yet. The scan
     * stops early once two loads are in flight, which is the same cap that queueImage enforces.
     */
    class ImageTicker implements Runnable {
        @Override public void run() {
            if (stopped) return;
            for (Map.Entry<ImageView, ImageSlot> entry :
                    new ArrayList<>(imageSlots.entrySet())) {
                ImageView view = entry.getKey();
                // A weakly held view can be collected after the entries are copied, leaving a null
                // key.
                if (view == null) continue;
                ImageSlot state = entry.getValue();
                // A view counts as retired only after it has been attached once, so freshly
                // created views that are not attached yet keep their slots.
                if (view.isAttachedToWindow()) state.wasAttached = true;
                else if (state.wasAttached) {
                    Bitmap old = imageBindings.remove(view);
                    if (old != null) boundImageBytes -= old.getAllocationByteCount();
                    view.setImageDrawable(null);
                    state.retired = true; imageSlots.remove(view); imageInFlight.remove(view);
                }
                if (view.getDrawable() == null && visibleImage(view)) {
                    queueImage(state, view);
                }
                // Stops at two loads in flight to match queueImage's limit, so the remaining views
                // are retried on a later tick.
                if (imageInFlight.size() >= 2) break;
            }
            // Re-posts itself. onStop removes the pending run, and the stopped check above ends
            // the loop if a run is already executing.
            foregroundHandler.postDelayed(this, 700);
        }
    }

    private final IncomingPoller incomingPoll = new IncomingPoller();

    /**
     * Polls for incoming calls every 5 s, but only as a fallback: signed in, not logging out,
     * discovery not owned by standby, and no healthy push sync.
     */
    class IncomingPoller implements Runnable {
        @Override public void run() {
            if (stopped) return;
            if (api.hasSession() && !loggingOut && !IncomingCallStandby.ownsDiscovery()
                    && !syncHealthy()) {
                incomingCalls.refresh();
            }
            foregroundHandler.postDelayed(this, 5000);
        }
    }

    /**
     * Tears down the previous screen completely, then installs a fresh root column as the content
     * view. Both counters are incremented so pending requests and image loads for the old views
     * are dropped. shell() calls this before building the toolbar and tabs.
     */
    private void base() {
        dismissOwnedDialogs();
        if (sections != null) sections.closeSurfaces();
        if (channelScreens != null) channelScreens.stopWatching();
        if (messaging != null) messaging.onStop();
        releaseImages();
        pageGeneration++;
        navigationIdentity++;
        root = Ui.column(this);
        root.setBackground(Ui.backdrop(this));
        root.setFitsSystemWindows(true);
        setContentView(root);
        // Pads the root by the system window insets each time insets are dispatched, keeping the
        // toolbar and tabs clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    /**
     * Starts a new screen inside the existing shell without rebuilding the toolbar or tabs. It
     * resets the toolbar actions, closes surfaces, invalidates async work and images, restores
     * standardScroll if a footer or panel replaced it, empties `content` and sets the heading
     * mode. It dereferences `content` and `pageTitle`, so shell() must have run first.
     */
    void begin(String title, String subtitle) {
        if (appScreens != null) appScreens.media.stop();
        // Undoes conversation chrome, so a screen opened after a chat gets its toolbar and bottom
        // tabs back.
        setConversationChrome(false);
        if (toolbarActions != null) setToolbarActions("search", "Знайти людину",
                () -> sections.people(), "menu", "Меню", this::showIdentityMenu);
        dismissOwnedDialogs();
        if (sections != null) sections.closeSurfaces();
        if (channelScreens != null) channelScreens.stopWatching();
        if (messaging != null) messaging.onStop();
        releaseImages();
        pageGeneration++;
        navigationIdentity++;
        // setStickyFooter wraps the scroll in a layer and showPanel removes it. The scroll is
        // detached from its current parent first because a view can have only one parent.
        if (screenBody != null && standardScroll != null && standardScroll.getParent() != screenBody) {
            if (standardScroll.getParent() instanceof ViewGroup) ((ViewGroup) standardScroll.getParent()).removeView(standardScroll);
            screenBody.removeAllViews();
            screenBody.addView(standardScroll, new FrameLayout.LayoutParams(-1, -1));
        }
        content.removeAllViews();
        // Clipping is turned back on because earlier screens may have turned it off for
        // overlapping children.
        content.setClipChildren(true); content.setClipToPadding(true);
        setPageHeading(title, subtitle);
        configureHeader(title);
        // Signed-out pages replace the search and menu actions set at the top with the guest
        // actions.
        if (!api.hasSession()) guestToolbar();
    }

    void setPageHeading(String title, String subtitle) {
        pageTitle.setText(title); pageTitle.setContentDescription(title);
        pageSubtitle.setText(subtitle == null ? "" : subtitle);
        pageSubtitle.setContentDescription(subtitle == null ? "" : subtitle);
        // A null or empty subtitle collapses the line, so the title alone sets the toolbar height.
        pageSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The policy decides from the title, the route key and the account whether the page is
     * contextual. Contextual pages get the back button, no actions and an 18sp title that may wrap
     * to two lines. Main pages get a 24sp single-line title that is cut off with an ellipsis.
     */
    private void configureHeader(String title) {
        contextualHeader = HeaderChromePolicy.contextual(title, routeKey, api.accountId());
        // contextualHeader is updated even when the views are not built yet, so a later
        // setToolbarActions call still sees the right mode.
        if (toolbarBack == null || pageTitle == null) return;
        toolbarBack.setVisibility(contextualHeader ? View.VISIBLE : View.GONE);
        if (toolbarActions != null) toolbarActions.setVisibility(contextualHeader ? View.GONE : View.VISIBLE);
        pageTitle.setTextSize(contextualHeader ? 18 : 24);
        pageTitle.setSingleLine(!contextualHeader);
        pageTitle.setMaxLines(contextualHeader ? 2 : 1);
        pageTitle.setEllipsize(contextualHeader ? null : TextUtils.TruncateAt.END);
        pageSubtitle.setSingleLine(!contextualHeader);
        pageSubtitle.setMaxLines(contextualHeader ? 2 : 1);
        pageSubtitle.setEllipsize(contextualHeader ? null : TextUtils.TruncateAt.END);
        // The back button acts only when this binding's valid check passes and the activity is not
        // stopped, so a late tap on a replaced header does nothing.
        PickerBinding binding = new PickerBinding(this);
        toolbarBack.setOnClickListener(v -> {
            if (binding.valid(this) && isForeground()) onBackPressed();
        });
    }

    void toolbar(String leftKey, String leftLabel, Runnable leftAction, String rightKey,
                 String rightLabel, Runnable rightAction) {
        setToolbarActions(leftKey, leftLabel, leftAction, rightKey, rightLabel, rightAction);
    }

    /**
     * Request helper for signed-out screens. It is dropped if a session appears, the page changes
     * or the activity stops, before or after the work runs. Unlike runRequest, it does not bind
     * the work to a session and does not expire a session on auth errors.
     */
    void guestRequest(final Work work, final Result result, final Failure failure) {
        final int generation = pageGeneration;
        final long session = api.sessionGeneration();
        worker.execute(() -> {
            try {
                // Checked before the work runs so that jobs queued for an old page never reach the
                // network.
                if (stopped || generation != pageGeneration || api.hasSession()) return;
                JSONObject payload = work.run();
                runOnUiThread(() -> {
                    if (stopped || isFinishing() || generation != pageGeneration
                            || session != api.sessionGeneration() || api.hasSession()) return;
                    try { result.accept(payload); } catch (Exception error) { failure.accept(error); }
                });
            } catch (final Exception error) {
                runOnUiThread(() -> {
                    if (stopped || isFinishing() || generation != pageGeneration
                            || session != api.sessionGeneration() || api.hasSession()) return;
                    failure.accept(error);
                });
            }
        });
    }

    void guestHome() { selected = "Рекомендації"; shell(); }
    void guestAccount(boolean registration) {
        // With no session, shell() already opens the account screen in sign-in mode; the second
        // call then shows the requested mode.
        selected = "Акаунт"; shell(); guest.account(registration);
    }
    void guestChannels() { selected = "Канали"; shell(); }

    /**
     * Sign-in or registration. Any previous attempt is cancelled and the button is disabled, then
     * NativeFormAuth runs on the pool. Success goes to finishLogin, a verification request stores
     * the flow and shows the code screen, and other errors restore the button with a message
     * chosen by error type. The credentials map is cleared in every case.
     */
    void authenticate(final boolean registration, final Map<String, String> payload,
                      final TextView status, final Button action) {
        final int generation = pageGeneration;
        cancelPendingAuth(); final long attempt = nativeAuthAttempt;
        action.setEnabled(false); status.setText(registration
                ? "Створюємо акаунт…" : "Входимо…");
        worker.execute(() -> {
            try {
                if (stopped || generation != pageGeneration || api.hasSession()) return;
                // The abort predicate lets the flow stop early when the activity stops, a newer
                // attempt begins or a session already exists.
                final JSONObject result = new NativeFormAuth(() -> stopped
                        || attempt != nativeAuthAttempt || api.hasSession())
                        .authenticate(registration, payload);
                // Runs inside the try, so anything AuthProtocol.account throws takes the generic
                // failure path.
                final JSONArray accounts = AuthProtocol.account(result);
                runOnUiThread(() -> finishLogin(generation, result.optLong("accountId"),
                        result.optString("accessToken"), accounts, status, action));
            } catch (final NativeFormAuth.VerificationRequired required) {
                runOnUiThread(() -> {
                    // A flow that arrives for an old page or a superseded attempt is closed
                    // instead of stored, so it does not stay open.
                    if (stopped || generation != pageGeneration
                            || attempt != nativeAuthAttempt) {
                        required.flow.close();
                        return;
                    }
                    pendingNativeAuth = required.flow;
                    if (guest != null) guest.verification(required.state);
                });
            }
            catch (final Exception error) {
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration || isFinishing()) return;
                    status.setText(error instanceof ApiClient.ApiException
                            ? registration
                            ? "Не вдалося зареєструватися. Логін або email можуть уже використовуватися. Перевір дані й спробуй ще." : "Не вдалося увійти. Перевір логін, пароль і стан акаунта."
                            : "Не вдалося з’єднатися або отримати коректну сесію. Спробуй ще.");
                    action.setEnabled(true);
                });
            } finally {
                // Runs on every path, including the early return, so credentials do not stay in
                // the caller's map.
                payload.clear();
            }
        });
    }

    /**
     * Continues the stored verification flow with a code. If nothing is stored, for example after
     * cancelPendingAuth, the user is told to sign in again. A reply that still asks for
     * verification redisplays the code screen, and any other reply finishes the login.
     */
    void verifyAccount(final String code, final String resendLabel,
                       final TextView status, final Button action) {
        final NativeFormAuth flow = pendingNativeAuth;
        final int generation = pageGeneration;
        final long attempt = nativeAuthAttempt;
        if (flow == null) {
            status.setText("Спробуй увійти ще раз, щоб відновити підтвердження.");
            return;
        }
        action.setEnabled(false); status.setText("Перевіряємо підтвердження…");
        worker.execute(() -> {
            try {
                final JSONObject next = flow.verification(code, resendLabel);
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration || attempt != nativeAuthAttempt) return;
                    try {
                        if (next.optBoolean("needsVerification")) {
                            guest.verification(next);
                        } else {
                            JSONArray accounts = AuthProtocol.account(next);
                            // Forgotten before finishLogin so a repeated tap cannot reuse a
                            // completed flow.
                            pendingNativeAuth = null;
                            finishLogin(generation, next.optLong("accountId"),
                                    next.optString("accessToken"), accounts, status, action);
                        }
                    } catch (Exception verificationFailure) {
                        status.setText("Не вдалося підтвердити сесію. Спробуй увійти ще раз.");
                        action.setEnabled(true);
                    }
                });
            } catch (final Exception error) {
                runOnUiThread(() -> { if (stopped || generation != pageGeneration) return;
                    // Messages from IllegalArgumentException are shown verbatim; every other error
                    // gets a generic retry message.
                    status.setText(error instanceof IllegalArgumentException
                            ? error.getMessage()
                            : "Не вдалося перевірити. Код і дані акаунта не видалені; повтори перевірку статусу.");
                    action.setEnabled(true); });
            }
        });
    }

    /**
     * The order matters. The previous account's screens and calls are cleared first. The session
     * is saved before it is installed in the api, so a failed save leaves the api without the new
     * session. Sync and call resumption start next, and shell() builds the signed-in UI last.
     */
    private void finishLogin(int generation, long accountId, String token,
                             JSONArray accounts, TextView status, Button action) {
        if (stopped || generation != pageGeneration || isFinishing()) return;
        try {
            clearAccountScreens(); incomingCalls.clear();
            sessionStore.save(accountId, token); api.setSession(accountId, token);
            startNativeSync(); incomingCalls.resume();
            // The first account object from the reply becomes the cached profile.
            profile = accounts.optJSONObject(0);
            selected = "Стрічка"; guest = null;
            appScreens.bootstrap(); shell();
            ensureAutomaticNotifications();
        } catch (Exception storageFailure) {
            status.setText("Не вдалося захищено зберегти сесію на пристрої.");
            action.setEnabled(true);
        }
    }

    /**
     * Settings screen registered under route "settings". The header shows placeholder text until
     * the profile request fills in the name, login and avatar; a failed request leaves the
     * placeholders.
     */
    private void account() {
        rememberScreen("settings", this::account);
        begin("Налаштування", "");
        LinearLayout userRow = Ui.row(this);
        FrameLayout avatar = Ui.avatar(this, "Chipter", 52);
        userRow.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout userText = Ui.column(this); userText.setPadding(Ui.dp(this, 12), 0, 0, 0);
        TextView name = Ui.title(this, "Твій профіль", 17);
        TextView login = Ui.text(this, "Chipter", 13, Ui.MUTED);
        userText.addView(name); Ui.gap(userText, 4); userText.addView(login);
        userRow.addView(userText, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(userRow);
        userRow.setOnClickListener(view -> sections.profile(api.accountId()));
        Ui.gap(content, 24);
        settingRow("profile", "Редагувати профіль", "Ім’я, опис, фото і обкладинка", () -> profileSettings.profile());
        settingRow("shield", "Приватність", "Аудиторія профілю, друзів і фото", () -> profileSettings.privacy());
        settingRow("bell", "Сповіщення", "Відповіді, вподобання і нові підписники", () -> notifications.show());
        settingRow("bell", "Сповіщення й дзвінки", "Керування сповіщеннями",
                () -> new IncomingCallStandbyScreen(this).show());
        settingRow("settings", "Пам’ять і кеш", "Фото й аватари на цьому пристрої", this::mediaStorage);
        settingRow("settings", "Оформлення", "Світла, темна або системна тема", () ->
                dialog().setTitle("Оформлення").setNegativeButton("Скасувати", null)
                        .setItems(new String[]{"Темна", "Світла", "Як у системі"}, (d, i) -> {
                            // The dialog items and this array are parallel: index 0 → "dark", 1 →
                            // "light", 2 → "system".
                            getSharedPreferences("appearance", MODE_PRIVATE).edit()
                                    .putString("theme", new String[]{"dark", "light", "system"}[i]).apply();
                            Ui.applyTheme(this);
                            getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Ui.BG);
                            // shell() rebuilds every view with the new colours and resets
                            // navigation, then account() reopens settings on top.
                            shell(); account();
                        }).show());
        settingRow("info", "Про Chipter", "Версія, відкриті компоненти і ліцензії",
                () -> startActivity(new Intent(this, AboutActivity.class)));
        Ui.gap(content, 24);
        Button logoutButton = Ui.button(this, "Вийти з акаунта", false);
        logoutButton.setTextColor(Ui.DANGER);
        content.addView(logoutButton, Ui.match());
        logoutButton.setOnClickListener(view -> dialog()
                .setTitle("Вийти з акаунта?")
                .setMessage("Сесію буде відкликано на сервері. Локальні чернетки та очікувані надсилання буде видалено.")
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Вийти", (d, which) -> logout()).show());
        // Bound to this page's generation, so if the user leaves before the reply arrives the
        // result is dropped.
        runRequest(() -> api.get("/account/previewApi?op=profile&user=" + api.accountId()), data -> {
            JSONObject account = data.getJSONObject("profile");
            name.setText(account.optString("name"));
            login.setText("@" + account.optString("login"));
            bindAvatar(avatar, account.optString("photo"));
        }, exception -> {});
    }

    /**
     * Appends one tappable row of icon, title, body and chevron to `content`, at least 64dp tall,
     * followed by a 10dp gap.
     */
    private void settingRow(String icon, String title, String body, Runnable action) {
        LinearLayout row = Ui.row(this); row.setPadding(Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14));
        row.setBackground(Ui.surface(this, 16)); row.addView(Ui.icon(this, icon, Ui.TEXT, 22));
        LinearLayout texts = Ui.column(this); texts.setPadding(Ui.dp(this, 14), 0, 0, 0);
        texts.addView(Ui.title(this, title, 15)); Ui.gap(texts, 4); texts.addView(Ui.text(this, body, 12, Ui.MUTED));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(Ui.icon(this, "chevron", Ui.MUTED, 18));
        row.setMinimumHeight(Ui.dp(this, 64)); row.setOnClickListener(view -> action.run());
        content.addView(row, Ui.match()); Ui.gap(content, 10);
    }

    /**
     * Stops standby and active calls, remembers the owner, marks loggingOut and suspends incoming
     * calls, then asks the server to end the session. Success, or an error meaning the session is
     * already gone, leads to clearLocalSession. Any other error shows a retry page and a choice
     * between staying signed in and clearing only on the device.
     */
    private void logout() {
        IncomingCallStandby.stop(this); NativeCallService.stopActive(this);
        // The owner id is kept across retries because clearLocalSession needs it after the api
        // session, and so its account id, may already be cleared.
        if (api.accountId() > 0) logoutOwnerId = api.accountId();
        loggingOut = true; incomingCalls.suspend();
        begin("Вихід", "Відкликання сесії на сервері…");
        status("Зачекай…", null);
        // Captured after begin(), so a stop or navigation drops the reply. onStart calls logout()
        // again while loggingOut is still set.
        int generation = pageGeneration;
        worker.execute(() -> {
            if (stopped || generation != pageGeneration) return;
            try {
                api.accountMethod("account.logOut", new LinkedHashMap<>());
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration) return;
                    clearLocalSession();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration) return;
                    // Same rule as authFailure: a session the server no longer accepts counts as
                    // logged out.
                    if (error instanceof ApiClient.ApiException
                            && (((ApiClient.ApiException) error).status == 401
                            || ((ApiClient.ApiException) error).status == 200
                            && ((ApiClient.ApiException) error).errorCode == 101)) {
                        clearLocalSession();
                        return;
                    }
                    status("Не вдалося підтвердити відкликання сесії на сервері.", () -> logout());
                    dialog().setTitle("Вийти лише на пристрої?")
                            .setMessage("Збережену сесію буде видалено тут. Відкликання на сервері не підтверджено; токен залишиться чинним до завершення строку дії або відкликання.")
                            .setNegativeButton("Залишитися", (d, which) -> { loggingOut = false; incomingCalls.resume(); account(); })
                            .setPositiveButton("Видалити локально", (d, which) -> clearLocalSession())
                            .show();
                });
            }
        });
    }

    /**
     * Clears screens, exports, calls, the api session, the owner's media cache and the stored
     * session, then the owner's pending messages. Login opens only when both the stored session
     * and the pending messages were cleared. Otherwise a warning page offers a retry that runs
     * this method again, using logoutOwnerId as the owner.
     */
    private void clearLocalSession() {
        IncomingCallStandby.stop(this); clearAccountScreens();
        if (attachmentExporter != null) attachmentExporter.clear();
        long owner = api.accountId() > 0 ? api.accountId() : logoutOwnerId;
        if (owner > 0) logoutOwnerId = owner;
        NativeCallService.stopActive(this); api.clearSession(); mediaCache.clearOwner(owner);
        // pendingCleared starts true, so when there is no owner (0) there is nothing to clear and
        // only the stored session decides.
        boolean removed = sessionStore.clear(); boolean pendingCleared = true;
        try { if (messaging != null && owner > 0) messaging.clearAccountPending(owner); }
        catch (Exception storageFailure) { pendingCleared = false; }
        loggingOut = false; incomingCalls.clear(); profile = null;
        if (removed && pendingCleared) { logoutOwnerId = 0; login(); }
        else {
            begin("Безпека сесії", "Потрібна увага");
            status("Не вдалося підтвердити повне видалення локальної сесії або очікуваних повідомлень. "
                    + "Вихід не вважай завершеним. Спробуй ще або видали дані застосунку в "
                    + "налаштуваннях Android.", this::clearLocalSession);
        }
    }

    void openPersonalPost(long post) { postScreens.detail(post); }
    void composePersonalPost() { appScreens.studio.compose(null); }
    void openGalleryItem(long item) { gallery.detail(item); }
    /**
     * Helper screens read these counters to tag their own async work with the page and navigation
     * that started it.
     */
    long navigationIdentity() { return navigationIdentity; }
    int currentGeneration() { return pageGeneration; }
    boolean isForeground() { return !stopped; }
    void showGallery(long gallery) { this.gallery.show(gallery); }
    void channel(long channel) { channelScreens.open(channel); }
    private void channels(boolean mine, String query) { channelScreens.list(mine, query); }

    /**
     * Drops the cached decoded bitmaps, the navigation history and each helper's in-memory account
     * data, so nothing from one account reaches the next.
     */
    private void clearAccountScreens() {
        decodedImages.clear();
        if (appScreens != null) appScreens.clear();
        resetNavigation();
        if (sections != null) sections.clearPrivateMemory();
        if (gallery != null) gallery.clearPrivateMemory();
        if (notifications != null) notifications.clearPrivateMemory();
        if (channelScreens != null) channelScreens.clearPrivateMemory();
        if (profileSettings != null) profileSettings.clearPrivateMemory();
        if (postScreens != null) postScreens.clearPrivateMemory();
    }

    private void resetNavigation() {
        backStack.clear();
        routeAction = null; routeKey = "";
    }

    /**
     * When the key changes, the outgoing route's rebuild action is pushed, dropping the oldest
     * entry at 20. The same key only replaces the action, so a refresh adds no history. Example:
     * feed, then settings, then privacy leaves the stack as [feed, settings] with privacy current.
     */
    void rememberScreen(String key, Runnable action) {
        if (!key.equals(routeKey) && routeAction != null && !restoringRoute) {
            if (backStack.size() >= 20) backStack.removeFirst();
            backStack.addLast(routeAction);
        }
        routeKey = key; routeAction = action;
    }

    /**
     * Changes the current route without pushing history, for screens that swap in place.
     */
    void replaceCurrentScreen(String key, Runnable action) {
        routeKey = key; routeAction = action;
    }

    /**
     * Rebuilds a screen from validated saved state. A saved conversation takes precedence over the
     * route. Unknown, malformed or out-of-range routes, and any exception, return false so shell()
     * falls back to the selected tab.
     */
    private boolean restoreUiRoute(JSONObject state) {
        try {
            JSONObject conversation = state.optJSONObject("conversation");
            if (conversation != null) {
                messaging.restoreUiState(conversation);
                return true;
            }
            String route = state.optString("route", "");
            if (route.length() > 256) return false;
            if (route.equals("settings")) { account(); return true; }
            if (route.equals("profile-settings")) { profileSettings.profile(); return true; }
            if (route.equals("privacy-settings")) { profileSettings.privacy(); return true; }
            if (route.equals("notifications")) {
                begin("Сповіщення", "");
                content.addView(Ui.text(this,
                        "Відкрий сповіщення, щоб оновити їх після відновлення екрана.",
                        14, Ui.MUTED));
                Ui.gap(content, 16);
                Button button = Ui.button(this, "Відкрити сповіщення", true);
                content.addView(button, Ui.match());
                button.setOnClickListener(view -> notifications.show());
                return true;
            }
            // The limit of 3 keeps colons in the last part: "channels:true:a:b" splits into
            // "channels", "true", "a:b".
            String[] parts = route.split(":", 3);
            if (parts.length < 2) return false;
            if (parts[0].equals("feed")
                    && Arrays.asList("discover", "following").contains(parts[1])) {
                sections.feed(parts[1]);
                return true;
            }
            if (parts[0].equals("people")) {
                // The people query is everything after the prefix, including any colons.
                sections.people(route.substring("people:".length()));
                return true;
            }
            if (parts[0].equals("channels") && parts.length == 3
                    && (parts[1].equals("true") || parts[1].equals("false"))) {
                channels(Boolean.parseBoolean(parts[1]), parts[2]);
                return true;
            }
            // Only 1 to 19 digits pass. A 19-digit number above Long.MAX_VALUE makes parseLong
            // throw, which the outer catch turns into false.
            if (!parts[1].matches("[0-9]{1,19}")) return false;
            long id = Long.parseLong(parts[1]);
            if (id < 0) return false;
            switch (parts[0]) {
                case "profile":
                    // "profile:5" opens the posts tab, and "profile:5:photos" the photos tab. Id
                    // 0, more parts or any other tab name is rejected.
                    if (id == 0 || (parts.length != 2 && parts.length != 3)
                            || !Arrays.asList("posts", "photos", "videos")
                            .contains(parts.length == 2 ? "posts" : parts[2]))
                        return false;
                    sections.profile(id, parts.length == 2 ? "posts" : parts[2]);
                    return true;
                case "post":
                    if (id == 0) return false;
                    postScreens.detail(id); return true;
                case "edit-post":
                    if (id == 0) return false;
                    postScreens.detail(id); return true;
                case "compose-post":
                    // Unlike the other cases, id 0 is accepted here.
                    postScreens.compose(id); return true;
                case "channel":
                    if (id == 0) return false;
                    channelScreens.open(id); return true;
                case "channel-members":
                    if (id == 0) return false;
                    channelScreens.open(id); return true;
                case "relations":
                    if (id == 0) return false;
                    sections.profile(id); return true;
                case "gallery":
                    if (id == 0) return false;
                    gallery.show(id); return true;
                case "gallery-item":
                    if (id == 0) return false;
                    gallery.detail(id); return true;
                default: return false;
            }
        } catch (Exception invalidState) { return false; }
    }

    void openOwnProfile() { selected = "Профіль"; shell(); }
    void editMyProfile() { profileSettings.profile(); }
    void openChats() { selected = "Чати"; shell(); }
    void openSettings() { account(); }
    /**
     * Stores the pulse mode and post for shell(), which hands them to the pulse screen and then
     * clears the post.
     */
    void openPulse(String type, long post) {
        pulseMode = type; pulseSelected = post;
        selected = "Пульс"; shell();
    }
    void openLogout() { logout(); }

    /**
     * Submits work bound to the current page generation, session generation and account.
     * api.forSession runs it for that account and generation. The outcome is delivered on the UI
     * thread only if all three still match. Auth failures expire the session instead of reaching
     * `failure`, and exceptions thrown by `result` go to `failure`. The returned Future lets
     * callers cancel the work.
     */
    Future<?> runRequest(final Work work, final Result result, final Failure failure) {
        final int generation = pageGeneration;
        final long sessionGeneration = api.sessionGeneration();
        final long account = api.accountId();
        // Checked before the work starts so that a page left before the job runs costs no network
        // call.
        return worker.submit(() -> {
            if (stopped || generation != pageGeneration
                    || sessionGeneration != api.sessionGeneration()) return;
            try {
                final JSONObject payload = api.forSession(account, sessionGeneration, work::run);
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration
                            || sessionGeneration != api.sessionGeneration()) return;
                    try { result.accept(payload); }
                    catch (Exception error) { failure.accept(error); }
                });
            } catch (final Exception error) {
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration
                            || sessionGeneration != api.sessionGeneration()) return;
                    if (authFailure(error)) { expireSession(); return; }
                    failure.accept(error);
                });
            }
        });
    }

    void request(final Work work, final Result result, final Runnable retry) {
        request(work, result, retry, null);
    }

    /**
     * Same staleness rules as runRequest, plus isFinishing, but failures replace the page with a
     * status message and a retry button. An exception thrown by `result` is reported as incomplete
     * server data.
     */
    void request(final Work work, final Result result, final Runnable retry,
                 final String failureMessage) {
        final int generation = pageGeneration;
        final long sessionGeneration = api.sessionGeneration();
        final long account = api.accountId();
        worker.execute(() -> {
            try {
                if (stopped || generation != pageGeneration
                        || sessionGeneration != api.sessionGeneration()) return;
                JSONObject payload = api.forSession(account, sessionGeneration, work::run);
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration
                            || sessionGeneration != api.sessionGeneration()
                            || isFinishing()) return;
                    try { result.accept(payload); }
                    catch (Exception parseFailure) {
                        status("Сервер повернув неповні дані.", retry);
                    }
                });
            } catch (final Exception error) {
                runOnUiThread(() -> {
                    if (stopped || generation != pageGeneration || sessionGeneration != api.sessionGeneration() || isFinishing()) return;
                    if (authFailure(error)) { expireSession(); return; }
                    // A caller-supplied message wins. Otherwise API errors show their status code
                    // and other exceptions show a connection message.
                    String message = failureMessage != null ? failureMessage
                            : error instanceof ApiClient.ApiException
                            ? "Не вдалося виконати запит. Код: " + ((ApiClient.ApiException) error).status
                            : "Немає з’єднання із сервером. Перевір інтернет і спробуй ще.";
                    status(message, retry);
                });
            }
        });
    }

    /**
     * Local cleanup after the server rejected the session. Unlike clearLocalSession, it does not
     * clear pending messages or check whether storage was cleared, and it goes straight to login
     * with a toast.
     */
    private void expireSession() {
        IncomingCallStandby.stop(this); clearAccountScreens();
        if (attachmentExporter != null) attachmentExporter.clear();
        NativeCallService.stopActive(this);
        loggingOut = false; logoutOwnerId = 0; incomingCalls.clear();
        // Read before clearSession, so the media cache is cleared for the account that held the
        // session.
        long expiredAccount = api.accountId();
        api.clearSession(); mediaCache.clearOwner(expiredAccount); sessionStore.clear();
        profile = null; login();
        Toast.makeText(this,
                "Сесія завершилася. Увійди знову; очікувані повідомлення збережено для твого акаунта.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Moves standardScroll into a vertical layer with the footer below it, so the footer stays
     * fixed while content scrolls. The next begin() puts the scroll back on its own.
     */
    void setStickyFooter(View footer) {
        if (standardScroll == null || screenBody == null) return;
        if (standardScroll.getParent() instanceof ViewGroup)
            ((ViewGroup) standardScroll.getParent()).removeView(standardScroll);
        if (footer.getParent() instanceof ViewGroup)
            ((ViewGroup) footer.getParent()).removeView(footer);
        LinearLayout layer = Ui.column(this);
        // Height 0 with weight 1 lets the scroll take all the space the footer leaves.
        layer.addView(standardScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        layer.addView(footer, Ui.match());
        screenBody.removeAllViews();
        screenBody.addView(layer, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Replaces the page body with a message. The retry button appears only when a retry action is
     * given.
     */
    void status(String body, Runnable retry) {
        content.removeAllViews(); Ui.gap(content, 20);
        content.addView(Ui.text(this, body, 16, Ui.MUTED));
        if (retry != null) {
            Ui.gap(content, 18); Button retryButton = Ui.button(this, "Спробувати ще", false);
            content.addView(retryButton, Ui.match()); retryButton.setOnClickListener(v -> retry.run());
        }
    }

    /**
     * Walks each tracked view's parent chain to find the ones inside `view`. The tag is cleared so
     * an in-flight decode fails its tag check, the slot is retired, and the bitmap's bytes leave
     * the budget.
     */
    void releaseImagesWithin(View view) {
        for (ImageView imageView : new ArrayList<>(imageViews)) {
            View cursor = imageView;
            while (cursor != null && cursor != view) {
                cursor = cursor.getParent() instanceof View ? (View) cursor.getParent() : null;
            }
            if (cursor == view) {
                imageView.setTag(null); imageView.setImageDrawable(null);
                ImageSlot retired = imageSlots.remove(imageView);
                if (retired != null) retired.retired = true;
                imageInFlight.remove(imageView); imageViews.remove(imageView);
                Bitmap old = imageBindings.remove(imageView);
                if (old != null) boundImageBytes -= old.getAllocationByteCount();
            }
        }
    }

    /**
     * Record of one image request. path, account, auth and navigation are captured in loadImage
     * and compared in queueImage to refuse loads for a changed identity. failures and retryAfter
     * drive the backoff. retired is volatile because decode threads read it.
     */
    static final class ImageSlot {
        final String path; final long account, auth, navigation;
        int failures; long retryAfter; volatile boolean retired; boolean wasAttached;
        ImageSlot(String path, long account, long auth, long navigation) {
            this.path = path; this.account = account; this.auth = auth; this.navigation = navigation;
        }
    }
    /**
     * Weak set of every view given to loadImage, so views that were dropped can be collected while
     * still tracked.
     */
    private final Set<ImageView> imageViews = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * At most two decodes hold permits at once, leaving at least one pool thread free of decode
     * work.
     */
    private final Semaphore imageDecodeSlots = new Semaphore(2);
    private final Map<ImageView, ImageSlot> imageSlots = new WeakHashMap<>();
    /**
     * Maps each view to the token of its current load. A callback clears the entry only while its
     * own token is still the current one.
     */
    private final Map<ImageView, Object> imageInFlight = new WeakHashMap<>();
    /**
     * Insertion-ordered with the oldest binding first. Keys are strong, so every removal is
     * explicit and mirrored in boundImageBytes.
     */
    private final LinkedHashMap<ImageView, Bitmap> imageBindings = new LinkedHashMap<>();
    private long boundImageBytes;

    /**
     * Removes the view's previous bitmap from the count, then evicts until the new bitmap fits:
     * the first off-screen binding in insertion order, or the oldest one if every binding is
     * visible. Example: 22 MiB bound and a 4 MiB bitmap means evicting until at most 20 MiB
     * remains. If the map empties, the bitmap is bound even when it alone exceeds the budget.
     */
    private void bindImageBudget(ImageView view, Bitmap bitmap) {
        Bitmap old = imageBindings.remove(view);
        if (old != null) boundImageBytes -= old.getAllocationByteCount();
        int nextBytes = bitmap.getAllocationByteCount();
        while (boundImageBytes + nextBytes > IMAGE_BUDGET && !imageBindings.isEmpty()) {
            ImageView victim = null;
            for (ImageView candidate : imageBindings.keySet()) {
                if (!visibleImage(candidate)) { victim = candidate; break; }
            }
            if (victim == null) victim = imageBindings.keySet().iterator().next();
            boundImageBytes -= imageBindings.remove(victim).getAllocationByteCount();
            victim.setImageDrawable(null);
            ImageSlot slot = imageSlots.get(victim);
            // The 30 s delay stops the ticker from reloading the evicted image right away and
            // causing repeated eviction.
            if (slot != null) slot.retryAfter = SystemClock.elapsedRealtime() + 30_000;
        }
        imageBindings.put(view, bitmap);
        boundImageBytes += nextBytes;
        view.setImageBitmap(bitmap);
    }

    /**
     * A GONE view, such as an avatar not yet loaded, is judged by its parent. The view is visible
     * when attached, shown and with some area on screen.
     */
    private boolean visibleImage(ImageView view) {
        View exposed = view.getVisibility() == View.GONE && view.getParent() instanceof View
                ? (View) view.getParent() : view;
        return exposed.isAttachedToWindow() && exposed.isShown()
                && exposed.getGlobalVisibleRect(new Rect());
    }

    /**
     * Registers a new slot and replaces any earlier one for the view. A cached decode binds at
     * once. Otherwise the load is queued only if the view is visible, and the ticker picks up the
     * rest later.
     */
    void loadImage(String path, ImageView view) {
        if (path == null || path.isEmpty()) return;
        ImageSlot slot = new ImageSlot(path, api.accountId(), api.authIdentity(),
                navigationIdentity);
        imageSlots.put(view, slot);
        imageViews.add(view);
        Bitmap decoded = decodedImages.get(slot.account, path);
        if (decoded != null) {
            bindImageBudget(view, decoded);
            view.setVisibility(View.VISIBLE);
            return;
        }
        if (visibleImage(view)) queueImage(slot, view);
    }

    /**
     * Refuses when the account, auth or navigation changed, the view is already loading, two loads
     * are running, the backoff has not expired, the slot is retired or no decode permit is free.
     * The target size comes from the view, its parent width, its layout height, the screen width
     * and a 320dp fallback, in that order.
     */
    private void queueImage(ImageSlot slot, ImageView view) {
        if (slot == null || stopped || slot.auth != api.authIdentity()
                || slot.account != api.accountId()
                || slot.navigation != navigationIdentity
                || imageInFlight.containsKey(view) || imageInFlight.size() >= 2
                || SystemClock.elapsedRealtime() < slot.retryAfter
                || slot.retired || !imageDecodeSlots.tryAcquire()) return;
        int generation = pageGeneration;
        long sessionGeneration = api.sessionGeneration();
        final Object token = new Object();
        view.setTag(token); imageInFlight.put(view, token);
        int width = view.getWidth(); int height = view.getHeight();
        if (view.getParent() instanceof View) {
            View parent = (View) view.getParent(); if (width <= 0) width = parent.getWidth();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (height <= 0 && params != null && params.height > 0) height = params.height;
        if (width <= 0) width = getResources().getDisplayMetrics().widthPixels;
        if (height <= 0) height = Ui.dp(this, 320);
        // Example: a 400×300 view gives a longest side of min(1200, max(128, 800)) = 800 and a
        // pixel target of 400×300×2 = 240,000, which lies inside the 16,384 to 600,000 range.
        int targetSide = Math.min(1200, Math.max(128, Math.max(width, height) * 2));
        long targetPixels = Math.min(600_000, Math.max(16_384, (long) width * height * 2));
        try { worker.execute(() -> decodeImage(slot, generation, sessionGeneration, targetSide, targetPixels, view, token)); }
        catch (RejectedExecutionException stopping) {
            imageDecodeSlots.release();
            if (imageInFlight.get(view) == token) imageInFlight.remove(view);
        }
    }

    /**
     * Runs on the pool. Bytes come through the media cache: an anonymous fetch for account 0,
     * otherwise a fetch bound to that account's session, while a predicate keeps the load going
     * only while the request is current. Decoding takes two passes, first bounds then a sampled
     * ARGB_8888 decode. The UI thread binds the bitmap only if the view's tag and slot are
     * unchanged.
     */
    private void decodeImage(ImageSlot slot, int generation, long session, int targetSide, long targetPixels, ImageView view, Object token) {
        byte[] data = null; Bitmap bitmap = null;
        try {
            if (slot.retired || stopped || generation != pageGeneration || session != api.sessionGeneration()) return;
            data = mediaCache.load(slot.account, slot.path, (validator, limit) -> slot.account == 0
                    ? api.fetchImage(slot.path, false, validator, limit) : api.forSession(slot.account,
                            session, () -> api.fetchImage(slot.path, true, validator, limit)),
                    () -> !slot.retired && !stopped && generation == pageGeneration
                            && session == api.sessionGeneration());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = ImageDecodePolicy.sample(options.outWidth, options.outHeight,
                    targetSide, targetPixels);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) throw new IOException("Image decode");
            // The local is cleared after the handoff so the finally block does not recycle a
            // bitmap the UI thread is about to bind.
            final Bitmap ready = bitmap; bitmap = null;
            runOnUiThread(() -> {
                if (imageInFlight.get(view) == token) imageInFlight.remove(view);
                if (stopped || generation != pageGeneration || session != api.sessionGeneration()
                        || view.getTag() != token || imageSlots.get(view) != slot) return;
                decodedImages.put(slot.account, slot.path, ready);
                bindImageBudget(view, ready); slot.failures = 0;
                view.setVisibility(View.VISIBLE);
            });
        } catch (Exception failure) {
            runOnUiThread(() -> {
                if (imageInFlight.get(view) == token) {
                    imageInFlight.remove(view); slot.failures++;
                    // Backoff is 2000 << min(failures, 5), capped at 60 s: 4 s, 8 s, 16 s, 32 s,
                    // then 64 s, which the cap turns into 60 s.
                    slot.retryAfter = SystemClock.elapsedRealtime()
                            + Math.min(60_000, 2_000 << Math.min(slot.failures, 5));
                }
            });
        } finally {
            // The raw image bytes are zeroed once decoding is done, whether it succeeded or not.
            if (data != null) Arrays.fill(data, (byte) 0);
            if (bitmap != null) bitmap.recycle();
            imageDecodeSlots.release();
            runOnUiThread(() -> { if (imageInFlight.get(view) == token) imageInFlight.remove(view); });
        }
    }

    /**
     * Opens an image in a dialog. The minimum height holds space while the dialog is laid out and
     * is released after show(), and loading then goes through the normal image pipeline.
     */
    void showImage(String url, String title) {
        ImageView image = new ImageView(this); image.setContentDescription(title);
        image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setMinimumHeight(Ui.dp(this, 260));
        AlertDialog viewer = dialog().setTitle(title).setView(image)
                .setPositiveButton("Готово", null).show();
        image.setMinimumHeight(0); NativeFormSurface.present(this, viewer, image, title, false);
        loadImage(url, image);
    }

    void saveAttachment(String name, String type, FileFetch fetcher) {
        attachmentExporter.save(name, type, fetcher::run);
    }

    void startCall(long user, String name, String type) {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("user", user).putExtra("name", name).putExtra("mode", type);
        startActivity(intent);
    }

    /**
     * The image starts GONE and becomes visible only when loadImage binds a bitmap, so the
     * holder's placeholder shows until then.
     */
    void bindAvatar(FrameLayout holder, String url) {
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.GONE); holder.addView(image, new FrameLayout.LayoutParams(-1, -1));
        loadImage(url, image);
    }

    /**
     * Rebuilds the whole activity: toolbar, divider, body with standardScroll and `content`, and
     * the bottom tabs, whose items depend on whether a session exists. It then opens the selected
     * tab. Navigation history is reset, so each tab root starts with an empty back stack.
     */
    private void shell() {
        if (appScreens != null) appScreens.media.stop();
        resetNavigation();
        base(); contextualHeader = false;

        LinearLayout toolbar = Ui.row(this);
        toolbar.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        toolbar.setBackgroundColor(0);
        toolbar.setMinimumHeight(Ui.dp(this, 48));

        // Starts as a no-op; configureHeader gives the button its real listener later.
        FrameLayout contextualBack = Ui.iconButton(this, "back", "Назад", () -> {});
        toolbarBack = contextualBack; contextualBack.setVisibility(View.GONE);
        toolbar.addView(toolbarBack, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));

        LinearLayout pageInfo = Ui.column(this);
        pageTitle = Ui.title(this, selected, 24); pageTitle.setSingleLine(true);
        pageTitle.setEllipsize(TextUtils.TruncateAt.END); pageInfo.addView(pageTitle);
        pageSubtitle = Ui.text(this, "", 11, Ui.MUTED); pageSubtitle.setSingleLine(true);
        pageSubtitle.setEllipsize(TextUtils.TruncateAt.END); pageInfo.addView(pageSubtitle);
        toolbar.addView(pageInfo, new LinearLayout.LayoutParams(0, -2, 1));
        toolbarActions = Ui.row(this); toolbar.addView(toolbarActions);
        setToolbarActions("search", "Знайти людину", () -> sections.people(),
                "menu", "Меню", this::showIdentityMenu);
        root.addView(toolbar, Ui.match()); mainToolbar = toolbar;
        View topDivider = new View(this); topDivider.setBackgroundColor(Ui.LINE);
        root.addView(topDivider, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
        mainDivider = topDivider;

        screenBody = new FrameLayout(this);
        root.addView(screenBody, new LinearLayout.LayoutParams(-1, 0, 1));
        standardScroll = new ScrollView(this);
        standardScroll.setClipToPadding(false); standardScroll.setFillViewport(false);
        content = Ui.column(this); content.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        standardScroll.addView(content);
        screenBody.addView(standardScroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout nav = Ui.row(this);
        nav.setBackground(Ui.surface(this, 18));
        nav.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        // Labels and icons are parallel arrays indexed by i, so their lengths (5 signed in, 4
        // signed out) must stay equal.
        String[] items = api.hasSession()
                ? new String[]{"Стрічка", "Канали", "Пульс", "Групи", "Меню"}
                : new String[]{"Рекомендації", "Канали", "Пульс", "Акаунт"};
        String[] icons = api.hasSession()
                ? new String[]{"feed", "channels", "video", "groups", "menu"}
                : new String[]{"feed", "channels", "video", "profile"};
        for (int i = 0; i < items.length; i++) {
            final String item = items[i];
            boolean active = item.equals(selected);
            NavItem tab = new NavItem(this); tab.setOrientation(LinearLayout.VERTICAL);
            tab.setFocusable(true); tab.setSelected(active); tab.setGravity(Gravity.CENTER);
            tab.setContentDescription(item); tab.setMinimumHeight(Ui.dp(this, 48));
            tab.addView(Ui.icon(this, icons[i], active ? Ui.MINT : Ui.MUTED, 22));
            Ui.gap(tab, 4);
            TextView label = Ui.text(this, item, 10, active ? Ui.MINT : Ui.MUTED);
            label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER); tab.addView(label, new LinearLayout.LayoutParams(-1, -2));
            nav.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            tab.setOnClickListener(view -> {
                // The studio draft is saved before any tab change rebuilds the views.
                if (appScreens != null) appScreens.studio.persist();
                // The menu tab opens the menu without changing the selected tab.
                if (item.equals("Меню") && appScreens != null) {
                    appScreens.menu(); return;
                }
                selected = item; shell();
            });
        }
        View navigationDivider = new View(this); navigationDivider.setBackgroundColor(Ui.LINE);
        root.addView(navigationDivider, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
        root.addView(nav, Ui.match()); mainNav = nav; mainNavDivider = navigationDivider;
        if (!api.hasSession()) {
            if (guest == null) guest = new GuestScreens(this);
            if (selected.equals("Пульс")) {
                appScreens.media.pulse(pulseMode, pulseSelected); pulseSelected = 0;
            } else if (selected.equals("Канали")) guest.channels();
            else if (selected.equals("Акаунт")) guest.account(false);
            else guest.feed();
            return;
        }
        // Saved state is used once. If its route fails, the selected tab's default screen opens
        // instead.
        if (pendingUiRestore != null) {
            JSONObject state = pendingUiRestore; pendingUiRestore = null;
            if (restoreUiRoute(state)) return;
        }
        if (selected.equals("Пульс")) { appScreens.media.pulse(pulseMode, pulseSelected); pulseSelected = 0; }
        else if (selected.equals("Канали")) appScreens.channels();
        else if (selected.equals("Профіль")) sections.profile(api.accountId());
        else if (selected.equals("Чати")) messaging.showInbox("");
        else if (selected.equals("Групи")) appScreens.communities.groups();
        else sections.feed("discover");
    }


    /**
     * Side drawer dialog pinned to the start edge. Rows 0 to 4 switch tabs, 5 opens notifications,
     * 6 settings, 7 the about screen. The profile header fills in from a request only while the
     * dialog is still showing.
     */
    private void showIdentityMenu() {
        PickerBinding binding = new PickerBinding(this);
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout identity = Ui.row(this);
        FrameLayout avatar = Ui.avatar(this, "Chipter", 64);
        identity.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));
        LinearLayout text = Ui.column(this); text.setPadding(Ui.dp(this, 12), 0, 0, 0);
        TextView name = Ui.title(this, "Твій профіль", 18); TextView login = Ui.text(this, "", 12, Ui.MUTED);
        text.addView(name); Ui.gap(text, 5); text.addView(login); identity.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(identity, Ui.match()); Ui.gap(panel, 24);
        ScrollView scroll = new ScrollView(this); scroll.addView(panel);
        AlertDialog dialog = dialog().setView(scroll).setNegativeButton("Закрити", null).create();
        String[] labels = {"Стрічка", "Канали", "Чати", "Групи", "Профіль", "Сповіщення", "Налаштування", "Про Chipter"};
        String[] icons = {"feed", "channels", "chat", "groups", "profile", "bell", "settings", "info"};
        for (int i = 0; i < labels.length; i++) {
            final int row = i;
            IdentityMenuRow item = new IdentityMenuRow(this); item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL); item.setMinimumHeight(Ui.dp(this, 56));
            item.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
            // Only the tab rows can show the highlight colour.
            boolean current = i < 5 && labels[i].equals(selected);
            item.addView(Ui.icon(this, icons[i], current ? Ui.MINT : Ui.MUTED, 22));
            TextView title = Ui.text(this, labels[i], 15, Ui.TEXT); title.setPadding(Ui.dp(this, 14), 0, 0, 0);
            item.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); item.setContentDescription(labels[i]);
            item.setFocusable(true);
            item.setOnClickListener(view -> {
                if (!binding.valid(this) || !isForeground()) return;
                dialog.dismiss();
                if (row < 5) { selected = labels[row]; shell(); }
                else if (row == 5) notifications.show();
                else if (row == 6) account();
                else startActivity(new Intent(this, AboutActivity.class));
            });
            panel.addView(item, Ui.match());
        }
        dialog.show(); WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Example: a 1080 px screen at density 3 gives min(1080 − 120, 1080) = 960 px.
        params.width = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 40), Ui.dp(this, 360));
        params.height = WindowManager.LayoutParams.MATCH_PARENT; params.gravity = Gravity.START;
        dialog.getWindow().setAttributes(params);
        runRequest(() -> api.get("/account/previewApi?op=profile&user=" + api.accountId()), data -> {
            if (!dialog.isShowing() || !binding.valid(this)) return;
            JSONObject account = data.getJSONObject("profile");
            name.setText(account.optString("name")); login.setText("@" + account.optString("login"));
            bindAvatar(avatar, account.optString("photo"));
        }, error -> {});
    }

    class IdentityMenuRow extends LinearLayout {
        IdentityMenuRow(Context context) { super(context); }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            // Reports the row as a button to accessibility services.
            super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName());
        }
    }


    void guestToolbar() {
        if (toolbarBack != null) toolbarBack.setVisibility(View.GONE);
        contextualHeader = false;
        if (toolbarActions != null) toolbarActions.setVisibility(View.VISIBLE);
        setToolbarActions("feed", "Рекомендації", this::guestHome, "menu", "Меню",
                () -> { if (guest != null) guest.menu(); });
    }
    private void unavailable(String title) {
        begin(title, "Нативний клієнт Chipter");
        status("Інтеграція цього розділу ще триває. Тут з’являться справжні дані твого акаунта, а не демонстраційний список.", null);
    }

    /**
     * The sender is built once, and its constructor's IllegalArgumentException leads to the length
     * message. The one-element array lets the retry lambda pass itself as the retry action, so
     * every retry reuses the same DirectSender instance.
     */
    void sendDirect(long recipient, long peer, String draft, Runnable done) {
        try {
            DirectSender send = new DirectSender(recipient, peer, draft);
            begin("Надсилання", "Особиста розмова");
            status("Надсилаємо повідомлення… Після переривання спочатку перевір історію перед новим надсиланням.", null);
            Runnable[] retry = new Runnable[1];
            retry[0] = () -> request(() -> send.send(api), ignored -> done.run(), retry[0],
                    "Надсилання не підтверджено. Повторний запит використає той самий ідентифікатор, щоб не створити дублікат.");
            retry[0].run();
        } catch (IllegalArgumentException invalid) {
            status("Введи повідомлення до 4000 символів.", () -> messaging.showDirect(recipient));
        }
    }

    void showDirect(long user) { messaging.showDirect(user); }

    /**
     * The panel takes the place of the scrolling body until the next begin() restores it.
     */
    void showPanel(String title, String subtitle, View panel) {
        begin(title, subtitle); screenBody.removeAllViews();
        screenBody.addView(panel, new FrameLayout.LayoutParams(-1, -1));
    }
    void setSecondaryChrome() {
        if (mainNav != null) mainNav.setVisibility(View.GONE);
        if (mainNavDivider != null) mainNavDivider.setVisibility(View.GONE);
    }
    void setMainHeaderVisible(boolean visible) {
        if (mainToolbar != null) mainToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mainDivider != null) mainDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    void setConversationChrome(boolean conversation) {
        if (mainToolbar != null) mainToolbar.setVisibility(conversation ? View.GONE : View.VISIBLE);
        if (mainDivider != null) mainDivider.setVisibility(conversation ? View.GONE : View.VISIBLE);
        if (mainNav != null) mainNav.setVisibility(conversation ? View.GONE : View.VISIBLE);
        if (mainNavDivider != null) mainNavDivider.setVisibility(conversation ? View.GONE : View.VISIBLE);
    }

    void showAccountSettings() { account(); }
    void showProfile(long user) { sections.profile(user); }

    AlertDialog.Builder dialog() { return new OwnedDialogBuilder(this); }

    AlertDialog.Builder guestDialog() { return new OwnedDialogBuilder(this, true); }

    /**
     * Each dialog removes itself from the set when dismissed, so only open dialogs stay tracked.
     */
    void trackDialog(AlertDialog next) {
        ownedDialogs.add(next);
        next.setOnDismissListener(finished -> ownedDialogs.remove(next));
    }

    private void dismissOwnedDialogs() {
        // Iterates over a copy because dismissing fires the listener that removes the dialog from
        // the set.
        for (AlertDialog next : new ArrayList<>(ownedDialogs)) next.dismiss();
        ownedDialogs.clear();
    }

    /**
     * Replaces both circular toolbar buttons and keeps them hidden while the header is contextual.
     */
    void setToolbarActions(String actionIcon, String actionLabel, Runnable action,
                           String menuIcon, String menuLabel, Runnable menu) {
        if (toolbarActions == null) return;
        toolbarActions.removeAllViews();
        toolbarActions.addView(Ui.circleIconButton(this, actionIcon, actionLabel, action));
        toolbarActions.addView(Ui.circleIconButton(this, menuIcon, menuLabel, menu));
        toolbarActions.setVisibility(contextualHeader ? View.GONE : View.VISIBLE);
    }

    /**
     * Storage page. Usage (media cache plus snapshots) is computed on the pool. Changing the limit
     * saves the choice, replaces the cache instance, enforces the limit and reopens the page.
     * Clearing drops in-memory bitmaps first and then both disk caches.
     */
    void mediaStorage() {
        rememberScreen("media-cache", this::mediaStorage);
        begin("Пам’ять і кеш", "Медіа на цьому пристрої");
        TextView usage = Ui.text(this, "Обчислення розміру…", 18, Ui.TEXT);
        content.addView(usage); Ui.gap(content, 16);
        content.addView(Ui.text(this, "Збережені фото відкриваються швидше й витрачають менше інтернету. "
                + "Максимальний розмір — " + PrivateMediaCache.configured(this) / (1024 * 1024)
                + " МБ.", 15, Ui.MUTED));
        Button changeLimit = Ui.button(this, "Змінити ліміт кешу фото", false);
        content.addView(changeLimit, Ui.match());
        changeLimit.setOnClickListener(v -> (api.hasSession() ? dialog() : guestDialog())
                .setTitle("Кеш фото на пристрої")
                .setItems(new String[]{"64 МБ", "128 МБ", "256 МБ", "512 МБ"}, (d, which) -> {
                    getSharedPreferences("cache-settings", MODE_PRIVATE).edit()
                            .putInt("images-mb", new int[]{64, 128, 256, 512}[which]).apply();
                    mediaCache = new PrivateMediaCache(this, true);
                    worker.execute(() -> mediaCache.enforceLimit()); mediaStorage();
                }).show());
        Ui.gap(content, 16);
        content.addView(Ui.text(this, "Можна звільнити місце. Фото завантажаться знову за потреби; акаунт і чернетки залишаться.", 15, Ui.MUTED));
        Ui.gap(content, 24);
        Button clear = Ui.button(this, "Очистити кеш", false); content.addView(clear, Ui.match());
        int generation = pageGeneration;
        worker.execute(() -> {
            long bytes = mediaCache.size() + api.snapshots().size();
            // The size is shown only while this page is still current.
            runOnUiThread(() -> { if (generation == pageGeneration) usage.setText(String.format(Locale.getDefault(), "Кеш медіа: %.1f МБ", bytes / 1_048_576.0)); });
        });
        clear.setOnClickListener(v -> (api.hasSession() ? dialog() : guestDialog())
                .setTitle("Очистити кеш медіа?")
                .setMessage("Збережені фото й аватари буде видалено з цього пристрою "
                        + "для всіх акаунтів.")
                .setNegativeButton("Скасувати", null).setPositiveButton("Очистити", (d, which) -> {
            // Bitmaps held in memory are dropped before the files, so cleared images stop showing
            // at once.
            clear.setEnabled(false); decodedImages.clear(); releaseImages();
            worker.execute(() -> {
                // Both caches are always cleared, even if the first one fails.
                boolean clean = mediaCache.clearAll() & api.snapshots().clearAll();
                long bytes = mediaCache.size() + api.snapshots().size();
                runOnUiThread(() -> {
                    if (generation != pageGeneration || isFinishing()) return;
                    clear.setEnabled(true);
                    usage.setText(String.format(Locale.getDefault(),
                            "Кеш медіа: %.1f МБ", bytes / 1_048_576.0));
                    Toast.makeText(this, clean
                            ? "Кеш очищено"
                            : "Не все вдалося очистити. Спробуй ще.",
                            Toast.LENGTH_SHORT).show();
                });
            });
        }).show());
    }

    /**
     * Empties every tracked view and resets the budget accounting to zero.
     */
    private void clearImageBitmaps() {
        for (ImageView view : imageViews) {
            if (view != null) view.setImageDrawable(null);
        }
        imageBindings.clear(); imageInFlight.clear(); boundImageBytes = 0;
    }

    private void releaseImages() {
        // Slots are retired first so decodes already running discard their results.
        for (ImageSlot slot : imageSlots.values()) slot.retired = true;
        clearImageBitmaps();
        imageSlots.clear();
        imageViews.clear();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ensureAutomaticNotifications();
    }

    /**
     * On API 33 and above without the permission, the permission is requested once, and the
     * "asked" flag persists that. Otherwise, unless the user turned it off, standby is enabled
     * when not running, with attempts at least 30 s apart. Runs on window focus, after the
     * permission result and after login.
     */
    private void ensureAutomaticNotifications() {
        if (stopped || !api.hasSession() || !hasWindowFocus() || isFinishing() || askingNotifications) return;
        SharedPreferences preferences = getSharedPreferences("notifications-ui", MODE_PRIVATE);
        // 0 is PERMISSION_GRANTED, so any other value means the permission is missing.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            // Ask for the notification permission only once.
            if (!preferences.getBoolean("asked", false)) {
                preferences.edit().putBoolean("asked", true).apply();
                // Blocks re-entry while the system prompt holds focus, because focus returning to
                // the activity would otherwise call this method again.
                askingNotifications = true;
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7310);
            }
        } else if (!preferences.getBoolean("disabled", false) && !IncomingCallStandby.isRunning()
                && (lastAutomaticNotificationAttempt == 0
                || SystemClock.elapsedRealtime() - lastAutomaticNotificationAttempt > 30_000)) {
            lastAutomaticNotificationAttempt = SystemClock.elapsedRealtime();
            IncomingCallStandby.enableFrom(this);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7310) {
            askingNotifications = false;
            ensureAutomaticNotifications();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that appScreens handles stops here. Otherwise every other helper receives it
        // and checks the request code itself.
        if (appScreens != null && appScreens.onActivityResult(requestCode, resultCode, data)) return;
        if (messaging != null) messaging.onActivityResult(requestCode, resultCode, data);
        if (sections != null) sections.onActivityResult(requestCode, resultCode, data);
        if (channelScreens != null) channelScreens.onActivityResult(requestCode, resultCode, data);
        if (attachmentExporter != null) attachmentExporter.onResult(requestCode, resultCode, data);
        if (profileSettings != null) profileSettings.onActivityResult(requestCode, resultCode, data);
        if (postScreens != null) postScreens.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The studio draft is saved first. Then appScreens and messaging may consume the press. Signed
     * in with an empty stack, a feed root exits and any other screen goes to the feed tab.
     * Otherwise the last entry is popped and rerun. Signed out, pulse returns home and anything
     * else goes to the guest screens or exits.
     */
    @Override public void onBackPressed() {
        if (appScreens != null) appScreens.studio.persist();
        if (appScreens != null && appScreens.back()) return;
        if (messaging != null && messaging.onBackPressed()) return;
        if (api.hasSession()) {
            if (backStack.isEmpty()) {
                if ("Стрічка".equals(selected)
                        && (routeKey.startsWith("feed:") || routeKey.startsWith("native:feed:"))) {
                    super.onBackPressed();
                    return;
                }
                selected = "Стрічка"; shell();
                return;
            }
            Runnable previous = backStack.removeLast();
            restoringRoute = true;
            // The finally block resets the flag even if rebuilding the screen throws.
            try { previous.run(); } finally { restoringRoute = false; }
            return;
        }
        if ("Пульс".equals(selected)) { guestHome(); return; }
        if (guest == null || !guest.back()) super.onBackPressed();
    }

    /**
     * Builds the helpers, restores the stored session and clears it if it cannot be read. When
     * signed in, it also restores the sealed UI state before shell(); otherwise it opens the guest
     * shell.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); Ui.applyTheme(this);
        sessionStore = new SessionStore(this); mediaCache = new PrivateMediaCache(this, true);
        api.configureSnapshots(this); incomingCalls = IncomingCallCoordinator.get(this);
        appScreens = new NativeAppScreens(this); sections = new NativeSections(this);
        postScreens = new PostScreens(this); notifications = new NotificationScreens(this);
        gallery = new GalleryScreens(this); channelScreens = new ChannelScreens(this);
        attachmentExporter = new AttachmentExporter(this); profileSettings = new ProfileSettingsScreens(this);
        messaging = new MessagingScreens(this); getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Ui.BG);
        try { JSONObject stored = sessionStore.load(); if (stored != null) api.setSession(stored.getLong("accountId"), stored.getString("accessToken")); }
        catch (Exception ignored) { sessionStore.clear(); }
        if (api.hasSession()) {
            appScreens.bootstrap();
            if (savedInstanceState != null) try {
                String blob = savedInstanceState.getString(UI_STATE);
                // Blobs longer than 44 × 1024 = 45,056 characters are ignored before any
                // decryption or parsing.
                if (blob != null && blob.length() <= 44 * 1024) {
                    JSONObject state = validateUiState(new UiStateCipher(this)
                            .open(api.accountId(), new JSONObject(blob)));
                    // validateUiState has already limited this to one of six tab labels.
                    selected = state.getString("selected"); pendingUiRestore = state;
                }
            } catch (Exception invalidState) { pendingUiRestore = null; }
            shell();
        }
        else login();
        if (api.hasSession() && "chat.chipter.android.STANDBY_SETTINGS".equals(getIntent().getAction()))
            new IncomingCallStandbyScreen(this).show();
    }

    @Override protected void onDestroy() {
        foregroundHandler.removeCallbacks(imageTick);
        releaseImages();
        // Interrupts pool threads. Later submissions throw, which queueImage handles.
        worker.shutdownNow();
        api.cancelRequests();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (api.hasSession() && "chat.chipter.android.STANDBY_SETTINGS".equals(intent.getAction()))
            new IncomingCallStandbyScreen(this).show();
    }

    /**
     * Re-arms everything onStop disarmed. Each repeating task is removed before it is posted so
     * starts never run two loops.
     */
    @Override protected void onStart() {
        super.onStart();
        stopped = false;
        if (appScreens != null) appScreens.onStart();
        startNativeSync();
        if (!api.hasSession() && guest != null) guest.onStart();
        incomingCalls.observe(incomingObserver);
        foregroundHandler.removeCallbacks(imageTick);
        // The image ticker runs at once, and the first call poll waits 5 s.
        foregroundHandler.post(imageTick);
        foregroundHandler.removeCallbacks(incomingPoll);
        foregroundHandler.postDelayed(incomingPoll, 5000);
        if (messaging != null) messaging.onStart();
        if (attachmentExporter != null) attachmentExporter.onStart();
        if (profileSettings != null) profileSettings.onStart();
        if (channelScreens != null) channelScreens.onStart();
        if (postScreens != null) postScreens.onStart();
        if (notifications != null) notifications.onStart();
        if (gallery != null) gallery.onStart();
        if (sections != null) sections.onStart();
        // A logout whose result was dropped by the stop is started again.
        if (loggingOut && api.hasSession()) logout();
    }

    @Override protected void onStop() {
        stopped = true;
        if (appScreens != null) appScreens.onStop();
        stopNativeSync();
        if (guest != null) guest.onStop();
        incomingCalls.unobserve(incomingObserver);
        if (incomingDialog != null) { incomingDialog.dismiss(); incomingDialog = null; }
        if (sections != null) sections.onStop();
        foregroundHandler.removeCallbacks(imageTick);
        dismissOwnedDialogs();
        if (channelScreens != null) channelScreens.stopWatching();
        if (messaging != null) messaging.onStop();
        foregroundHandler.removeCallbacks(incomingPoll);
        // The bump makes every result still pending for the current page stale, and the request
        // cancel stops the calls in flight.
        pageGeneration++;
        api.cancelRequests();
        super.onStop();
    }

    /**
     * Accepts only known keys, schema 1, a string route of at most 256 characters, and one of six
     * tab names. The conversation part is replaced by its parsed form.
     */
    private static JSONObject validateUiState(JSONObject state) throws Exception {
        // Any key outside the four allowed names rejects the whole state.
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            if (!Arrays.asList("schema", "selected", "route", "conversation").contains(name))
                throw new IllegalArgumentException("UI state fields");
        }
        // The instanceof checks reject values of the wrong JSON type, such as the string "1" for
        // schema.
        if (!(state.get("schema") instanceof Integer) || state.getInt("schema") != 1
                || !(state.get("selected") instanceof String)
                || !(state.get("route") instanceof String)
                || state.getString("route").length() > 256
                || !Arrays.asList("Чати", "Групи", "Канали", "Стрічка", "Профіль", "Пульс")
                .contains(state.getString("selected")))
            throw new IllegalArgumentException("UI state schema");
        if (state.has("conversation"))
            state.put("conversation", ConversationUiState.parse(state.getJSONObject("conversation")));
        return state;
    }

    /**
     * Seals the state for the current account. It is written only if the account and auth identity
     * did not change while sealing, and a sealing failure drops the saved state.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        if (api.hasSession() && !loggingOut) {
            long expectedAccount = api.accountId();
            long expectedAuth = api.authIdentity();
            try {
                JSONObject state = new JSONObject().put("schema", 1)
                        .put("selected", selected)
                        .put("route", routeKey.length() <= 256 ? routeKey : "");
                JSONObject conversation = messaging.saveUiState();
                if (conversation != null) state.put("conversation", conversation);
                JSONObject sealed = new UiStateCipher(this).seal(expectedAccount, state);
                if (api.hasSession() && api.accountId() == expectedAccount
                        && api.authIdentity() == expectedAuth)
                    outState.putString(UI_STATE, sealed.toString());
            } catch (Exception encryptionFailure) {
                /* Drop the saved UI state if it cannot be sealed. */
                outState.remove(UI_STATE);
            }
        }
        super.onSaveInstanceState(outState);
    }
    /**
     * Sign-in starts from the signed-out shell on its recommendations tab.
     */
    private void login() { selected = "Рекомендації"; shell(); }

    /**
     * Full-screen sign-in form drawn over a background image with a gradient. Submitting clears
     * the password field at once and hands the credentials to the pool.
     */
    private void legacyLogin() {
        NativeCallService.stopActive(this); base();
        LinearLayout screen = Ui.column(this); screen.setPadding(Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 28));
        FrameLayout photoLayer = new FrameLayout(this);
        ImageView ridge = new ImageView(this); ridge.setImageResource(R.drawable.login_mountains);
        ridge.setScaleType(ImageView.ScaleType.CENTER_CROP); ridge.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        photoLayer.addView(ridge, new FrameLayout.LayoutParams(-1, -1));
        View lifted = new View(this); lifted.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x5A071015, 0xBE071015, 0xDE071015}));
        photoLayer.addView(lifted, new FrameLayout.LayoutParams(-1, -1));
        ScrollView scroller = new ScrollView(this); scroller.setClipToPadding(false); scroller.setFillViewport(true); scroller.addView(screen);
        photoLayer.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        root.addView(photoLayer, new LinearLayout.LayoutParams(-1, 0, 1));
        Ui.gap(screen, 56);

        LinearLayout brand = Ui.row(this); brand.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_chipter);
        logo.setContentDescription("Логотип Chipter"); brand.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        TextView mark = Ui.title(this, "CHIPTER", 30); mark.setLetterSpacing(.08f);
        mark.setTextColor(0xFFF4F6F7);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(-2, -2); markParams.leftMargin = Ui.dp(this, 12);
        brand.addView(mark, markParams); screen.addView(brand, Ui.match());
        Ui.gap(screen, 48);

        TextView hero = Ui.title(this, "З поверненням", 25); hero.setGravity(Gravity.CENTER); hero.setTextColor(0xFFF4F6F7); screen.addView(hero, Ui.match());
        Ui.gap(screen, 8);
        TextView caption = Ui.text(this, "Радий знову тебе бачити!", 14, Ui.MUTED); caption.setGravity(Gravity.CENTER); caption.setTextColor(0xFFCAD0D5); screen.addView(caption, Ui.match());
        Ui.gap(screen, 28);
        // Disabling state saving keeps the typed text out of the saved instance state.
        EditText account = Ui.input(this, "Логін або email"); account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); account.setSaveEnabled(false);
        account.setAutofillHints("username"); screen.addView(account, Ui.match());
        Ui.gap(screen, 12);
        EditText passwordInput = Ui.input(this, "Пароль"); passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setSaveEnabled(false);
        passwordInput.setAutofillHints("password"); screen.addView(passwordInput, Ui.match());
        Ui.gap(screen, 16);
        Button signIn = Ui.button(this, "Увійти", true); screen.addView(signIn, Ui.match());
        TextView notice = Ui.text(this, "Захищене з’єднання з social-app.example. Пароль не зберігається на пристрої.", 12, Ui.MUTED);
        notice.setGravity(Gravity.CENTER); notice.setTextColor(0xFFCAD0D5); Ui.gap(screen, 18); screen.addView(notice);
        Ui.gap(screen, 28); Button about = Ui.button(this, "Про застосунок", false);
        screen.addView(about, Ui.match()); about.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        signIn.setOnClickListener(v -> {
            String name = account.getText().toString().trim();
            String secret = passwordInput.getText().toString();
            if (name.isEmpty() || secret.isEmpty()) { notice.setText("Введи логін і пароль."); return; }
            passwordInput.setText(""); signIn.setEnabled(false);
            notice.setText("Входимо…");
            LinkedHashMap<String, String> fields = new LinkedHashMap<>();
            fields.put("clientId", "1"); fields.put("appType", "2"); fields.put("username", name); fields.put("password", secret); fields.put("fcm_regId", ""); fields.put("lang", "uk");
            int generation = pageGeneration;
            worker.execute(() -> signInInBackground(generation, fields, notice, signIn));
        });
    }

    /**
     * Accepts the reply only with a positive id, a 32-character lowercase hex token and exactly
     * one account whose state is 0 and whose id matches. Anything else counts as a failed sign-in.
     * The fields map is cleared on every path.
     */
    private void signInInBackground(final int generation, final Map<String, String> fields, final TextView notice, final Button signIn) {
        try {
            if (stopped || generation != pageGeneration) return;
            final JSONObject result = api.form("/api/v2/method/account.signIn", fields, false); final long accountId = result.optLong("accountId", 0);
            final String token = result.optString("accessToken", "");
            final JSONArray accounts = result.optJSONArray("account");
            if (accountId <= 0 || !token.matches("[a-f0-9]{32}") || accounts == null || accounts.length() != 1 || accounts.getJSONObject(0).optInt("state", -1) != 0 || accounts.getJSONObject(0).optLong("id", 0) != accountId)
                throw new Exception("Invalid account session");
            runOnUiThread(() -> finishLogin(generation, accountId, token, accounts, notice, signIn));
        } catch (final Exception exception) {
            runOnUiThread(() -> {
                if (stopped || generation != pageGeneration) return;
                notice.setText(exception instanceof ApiClient.ApiException
                        ? "Не вдалося увійти. Перевір дані та стан акаунта."
                        : "Не вдалося з’єднатися із сервером. Спробуй ще.");
                signIn.setEnabled(true);
            });
        } finally {
            fields.clear();
        }
    }

    /**
     * Tab view that reports itself as a button to accessibility services.
     */
    static final class NavItem extends LinearLayout {
        NavItem(Context context) { super(context); }
        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName());
        }
    }
}
