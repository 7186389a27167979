/*
 * Builds the full-screen call screen and keeps it in step with call state. A video panel holding
 * the remote and local views sits under a chrome column, which holds a header, an optional notice
 * strip, a scrolling portrait area and a bottom dock of control and action buttons. The
 * constructor assembles this view tree once and picks the layout from the mode and the screen
 * height. Afterwards the caller drives it through sync, which first refits measured sizes (avatar,
 * local preview, header and notice limits, dock width) and then restyles the buttons only when a
 * key built from its inputs changes. ControlGeometry and ControlsLayout wrap the controls into
 * balanced rows, and small policy classes decide when the avatar or the preview is hidden for lack
 * of space and when each comes back.
 */
package chat.chipter.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import chat.chipter.android.calls.CallIconDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Wraps the activity as a ContextWrapper, so `this` serves as the Context for every view built
 * here and for the resource lookups in compactCallHeight, callFontExtra and
 * minimumLocalPreviewWidth.
 */
final class CallPresentation extends android.content.ContextWrapper {
    /**
     * Palette as ARGB ints. The end button alone uses CALL_DANGER, while CALL_ACCENT fills primary
     * buttons and outlines active ones.
     */
    private static final int CALL_ACCENT = 0xFF14DDB5;
    private static final int CALL_BG = 0xFF0B1014;
    private static final int CALL_TEXT = 0xFFF4F6F7;
    private static final int CALL_MUTED = 0xFF9CA5AD;
    private static final int CALL_CARD = 0xFF151B20;
    private static final int CALL_LINE = 0xFF2B343C;
    private static final int CALL_DANGER = 0xFFFF5C66;
    /**
     * Stock hint text. informationalHint compares the hint against this exact string, so any other
     * text put into the hint keeps the hint out of the video notice strip and is checked for
     * warning words in sync.
     */
    static final String INFORMATIONAL_NOTICE =
            "Мікрофон і камера ввімкнуться лише після вашого натискання. "
                    + "Під час виклику звук працює й поза цим екраном. "
                    + "Камера вимикається, коли екран дзвінка закритий.";
    /**
     * Appended to the camera button's content description while the local preview is hidden
     * because it does not fit.
     */
    static final String LOCAL_PREVIEW_HIDDEN_REASON =
            "Локальний попередній перегляд приховано через брак місця.";
    /**
     * Compared only against "video". Any other value gets the non-video layout, and it must not be
     * null because equals is called on it.
     */
    private final String mode;
    /**
     * An empty id means an outgoing call: Start is shown and End reads "Завершити". A non-empty id
     * shows the disabled Accept button, labels End "Відхилити" and keeps End visible in sync. It
     * must not be null.
     */
    private final String incomingId;
    final FrameLayout videoPanel;
    final View remote;
    final View local;
    final LinearLayout callChrome;
    private final TextView headerTitle;
    final TextView state;
    final ScrollView videoNotice;
    private final LinearLayout noticePortrait;
    final TextView avatar;
    /**
     * First code point of the peer name, upper-cased. It is put back into the avatar when the
     * portrait bitmap is cleared.
     */
    private CharSequence avatarInitial;
    /**
     * The gradient oval that setPortrait(null) restores in place of a PortraitDrawable.
     */
    private android.graphics.drawable.Drawable avatarNeutral;
    /**
     * Created only in the non-video, non-compact layout and null otherwise, which is why
     * setPeerName checks it.
     */
    private TextView portraitTitle;
    final LinearLayout callDock;
    final TextView hint;
    final LinearLayout controlsRow;
    final Button mic;
    final Button camera;
    final Button output;
    final Button switchCamera;
    final LinearLayout actionsRow;
    final Button start;
    final Button accept;
    final Button end;
    /**
     * Last style key applied by sync. The key always contains ':' separators, so it never equals
     * this empty start value and the first sync always restyles.
     */
    private String chromeStyleKey = "";
    /**
     * Set only when fitAudioAvatarVisibility itself hid the avatar for space. The flag lets it
     * bring the avatar back without undoing a hide made by other code.
     */
    private boolean audioAvatarSuppressed;
    /**
     * True while the fitting logic holds the local preview INVISIBLE for lack of space, as opposed
     * to a caller setting it GONE.
     */
    private boolean localPreviewSuppressed;
    /**
     * Camera description saved before the suppression text was appended, plus the exact text that
     * was set. Together they let the restore step tell whether someone else changed the
     * description in between.
     */
    private CharSequence cameraDescriptionBeforePreviewSuppression;
    private CharSequence cameraDescriptionWithPreviewSuppression;
    /**
     * True while a bitmap is shown, so setPeerName does not write an initial over the portrait.
     */
    private boolean portraitShown;

    /**
     * Called once in the constructor. A null or blank result falls back to "Співрозмовник".
     */
    interface NameFactory {
        String create();
    }

    /**
     * Each factory is called once: one for the remote view and one for the local preview view.
     */
    interface ViewFactory {
        View create();
    }

    /**
     * Receives the back button after it has been styled and sized, so the caller attaches its own
     * behaviour to it.
     */
    interface BackBinder {
        void bind(Button back);
    }

    /**
     * Builds the view tree top to bottom: the video panel and local preview, then the chrome
     * column with the header row, notice strip, portrait body and dock. State, portrait title and
     * header text are placed by the same video-or-compact test, so state ends up in exactly one
     * parent.
     */
    CallPresentation(
            Activity activity,
            String mode,
            String incomingId,
            NameFactory peerNameFactory,
            ViewFactory remoteFactory,
            ViewFactory localFactory,
            BackBinder bindBack
    ) {
        super(activity);
        this.mode = mode;
        this.incomingId = incomingId;
        FrameLayout screen = new FrameLayout(this);
        screen.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1B252C, CALL_BG, CALL_BG}));
        // The screen is installed before any child exists. Later addView calls attach straight
        // into the live window.
        activity.setContentView(screen);
        // On API 30 and up the window draws behind the system bars. The insets listener below then
        // pads the chrome so its content clears them.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            activity.getWindow().setDecorFitsSystemWindows(false);
        }

        // The panel starts GONE, and sync and the fit methods branch on its visibility. Showing it
        // moves the screen into its video state, and fitAudioAvatarVisibility then stops managing
        // the avatar.
        videoPanel = new FrameLayout(this);
        videoPanel.setBackgroundColor(CALL_BG);
        screen.addView(videoPanel, new FrameLayout.LayoutParams(-1, -1));
        videoPanel.setVisibility(View.GONE);
        remote = remoteFactory.create();
        videoPanel.addView(remote, new FrameLayout.LayoutParams(-1, -1));
        remote.setVisibility(View.GONE);
        // The preview's starting size and gravity give the 96:138 proportion that
        // PreviewGeometry.usable and measuredPreviewGeometry reuse. fitMeasuredChrome later
        // replaces the margins and size once the layout has been measured.
        local = localFactory.create();
        local.setBackground(Ui.shape(this, CALL_CARD, 18));
        local.setClipToOutline(true);
        FrameLayout.LayoutParams localParams =
                new FrameLayout.LayoutParams(
                        Ui.dp(this, 96),
                        Ui.dp(this, 138),
                        Gravity.END | Gravity.TOP);
        localParams.setMargins(0, Ui.dp(this, 100), Ui.dp(this, 18), 0);
        videoPanel.addView(local, localParams);
        local.setVisibility(View.GONE);

        callChrome = Ui.column(this);
        screen.addView(callChrome, new FrameLayout.LayoutParams(-1, -1));
        // Pad the chrome by the system bars and keep the local preview below the top inset
        callChrome.setOnApplyWindowInsetsListener((view, rawInsets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // API 30 and up includes the display cutout with the system bars. Older releases fall
            // back to the system-window inset getters. The preview's top margin is rewritten only
            // when it differs, so a repeated inset dispatch does not trigger a new layout pass,
            // and the insets are returned unconsumed.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets insets = rawInsets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                                | android.view.WindowInsets.Type.displayCutout());
                left = insets.left;
                top = insets.top;
                right = insets.right;
                bottom = insets.bottom;
            } else {
                left = rawInsets.getSystemWindowInsetLeft();
                top = rawInsets.getSystemWindowInsetTop();
                right = rawInsets.getSystemWindowInsetRight();
                bottom = rawInsets.getSystemWindowInsetBottom();
            }
            view.setPadding(left, top, right, bottom);
            FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) local.getLayoutParams();
            int previewTop = top + Ui.dp(this, 76);
            if (previewParams.topMargin != previewTop) {
                previewParams.topMargin = previewTop;
                local.setLayoutParams(previewParams);
            }
            return rawInsets;
        });
        // Asks for an inset pass so the listener runs even if insets were already dispatched
        // before the listener was attached.
        callChrome.requestApplyInsets();
        String peerName = peerNameFactory.create();
        // Names made only of whitespace also fall back. The fallback guarantees at least one code
        // point for the avatar substring below.
        if (peerName == null || peerName.trim().isEmpty()) {
            peerName = "Співрозмовник";
        }
        // Header row: a back button, a weighted text column and a spacer of the same width as the
        // back button, so the title stays centred across the row.
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 6));
        top.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x990B1014, 0x000B1014}));
        callChrome.addView(top, Ui.match());
        // The label is empty, and the icon plus the content description carry the meaning. Zero
        // minimum widths let the fixed layout size apply.
        Button back = Ui.button(this, "", false);
        back.setMinWidth(0);
        back.setMinimumWidth(0);
        back.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        back.setBackground(Ui.shape(this, 0x66151B20, 24));
        back.setContentDescription(
                "Назад до Chipter. Активний аудіоканал залишиться ввімкненим");
        CallIconDrawable backIcon = new CallIconDrawable("back", CALL_TEXT, false);
        backIcon.setBounds(0, 0, Ui.dp(this, 24), Ui.dp(this, 24));
        back.setCompoundDrawables(backIcon, null, null, null);
        top.addView(back, new LinearLayout.LayoutParams(
                Ui.dp(this, 48), Ui.dp(this, 48)));
        bindBack.bind(back);
        LinearLayout headerText = Ui.column(this);
        headerText.setGravity(Gravity.CENTER);
        top.addView(headerText, new LinearLayout.LayoutParams(
                0, -2, 1));
        // Video and short screens show the peer name in the header. Otherwise the header reads
        // "Аудіодзвінок" in smaller type, and the name appears as the large portrait title
        // instead.
        String expandedTitle = mode.equals("video") || compactCallHeight()
                ? peerName : "Аудіодзвінок";
        headerTitle = Ui.title(
                this,
                expandedTitle,
                mode.equals("video") || compactCallHeight() ? 18 : 15);
        headerTitle.setTextColor(CALL_TEXT);
        headerTitle.setGravity(Gravity.CENTER);
        // Unlimited lines, no ellipsis and a scrolling movement method let a long name wrap in
        // full. fitMeasuredChrome caps its height at a third of the available height, so any
        // overflow scrolls inside the title.
        headerTitle.setMaxLines(Integer.MAX_VALUE);
        headerTitle.setEllipsize(null);
        headerTitle.setContentDescription(headerTitle.getText());
        headerTitle.setMovementMethod(new android.text.method.ScrollingMovementMethod());
        headerText.addView(headerTitle, Ui.match());
        // Spacer matching the back button's width, which keeps the title column centred.
        top.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this, 48), 1));
        // The polite live region makes accessibility services announce later state text changes
        // without interrupting.
        state = Ui.text(
                this,
                incomingId.isEmpty() ? "Готові до виклику" : "Перевіряємо вхідний виклик…",
                compactCallHeight() ? 13 : 15,
                CALL_MUTED);
        state.setGravity(Gravity.CENTER);
        state.setAccessibilityLiveRegion(
                android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The same condition, negated, places state in the portrait area further down, so state is
        // added to exactly one parent.
        if (mode.equals("video") || compactCallHeight())
            headerText.addView(state, Ui.match());

        // Notice strip for the hint during compact video calls. It starts GONE at Ui.dp(this, 56)
        // high and is resized by fitMeasuredChrome while visible.
        videoNotice = new ScrollView(this);
        videoNotice.setFillViewport(false);
        videoNotice.setBackgroundColor(CALL_CARD);
        videoNotice.setVisibility(View.GONE);
        callChrome.addView(videoNotice, new LinearLayout.LayoutParams(
                -1, Ui.dp(this, 56)));
        // Weight 1 with zero height makes the body take all space between the header or notice and
        // the dock. fillViewport lets the centred portrait column fill that space when its content
        // is shorter.
        ScrollView body = new ScrollView(this);
        body.setFillViewport(true);
        body.setClipToPadding(false);
        callChrome.addView(body, new LinearLayout.LayoutParams(
                -1, 0, 1));
        noticePortrait = Ui.column(this);
        noticePortrait.setGravity(Gravity.CENTER);
        noticePortrait.setPadding(
                Ui.dp(this, 24), Ui.dp(this, 16), Ui.dp(this, 24), Ui.dp(this, 16));
        body.addView(noticePortrait, new FrameLayout.LayoutParams(-1, -1));
        // offsetByCodePoints(0, 1) takes the whole first code point, so a first character stored
        // as a surrogate pair is not split in half.
        avatar = Ui.title(
                this,
                peerName.substring(0, peerName.offsetByCodePoints(0, 1))
                        .toUpperCase(Locale.ROOT),
                46);
        avatar.setContentDescription(peerName);
        avatar.setTextColor(CALL_TEXT);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable portraitBackground = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF303E49, 0xFF182129});
        portraitBackground.setShape(GradientDrawable.OVAL);
        portraitBackground.setStroke(Ui.dp(this, 1), 0xFF58636D);
        avatar.setBackground(portraitBackground);
        LinearLayout.LayoutParams avatarParams =
                new LinearLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 112));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        noticePortrait.addView(avatar, avatarParams);
        // Initial text and neutral background are saved for setPortrait and setPeerName to
        // restore.
        avatarInitial = avatar.getText();
        avatarNeutral = avatar.getBackground();
        if (!mode.equals("video") && !compactCallHeight()) {
            Ui.gap(noticePortrait, 14);
            portraitTitle = Ui.title(this, peerName, 25);
            portraitTitle.setTextColor(CALL_TEXT);
            portraitTitle.setGravity(Gravity.CENTER);
            noticePortrait.addView(portraitTitle, Ui.match());
            Ui.gap(noticePortrait, 8);
            noticePortrait.addView(state, Ui.match());
        }

        // The first dock width is min(display width − Ui.dp(24), Ui.dp(560)). sync recomputes it
        // from the chrome's real width and padding once layout has run.
        callDock = Ui.column(this);
        callDock.setPadding(
                Ui.dp(this, 10), Ui.dp(this, 12),
                Ui.dp(this, 10), Ui.dp(this, 12));
        LinearLayout.LayoutParams dockParams = new LinearLayout.LayoutParams(
                Math.min(
                        getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24),
                        Ui.dp(this, 560)),
                -2);
        dockParams.gravity = Gravity.CENTER_HORIZONTAL;
        dockParams.setMargins(
                Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 10));
        callChrome.addView(callDock, dockParams);
        // The hint begins in the portrait column after a gap. placeVideoNotice may move it into
        // the notice strip and back, and on return it is appended after this same gap.
        hint = Ui.text(this, INFORMATIONAL_NOTICE, 12, CALL_MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(
                Ui.dp(this, 10), Ui.dp(this, 8),
                Ui.dp(this, 10), Ui.dp(this, 12));
        Ui.gap(noticePortrait, 14);
        noticePortrait.addView(hint, Ui.match());
        // Lets the dock scroll when controls and actions are taller than the space left to them,
        // for example at large font scales.
        ScrollView dockBody = new ScrollView(this);
        dockBody.setFillViewport(false);
        callDock.addView(dockBody, Ui.match());
        LinearLayout dockControls = Ui.column(this);
        dockBody.addView(dockControls, new FrameLayout.LayoutParams(-1, -2));
        // ControlsLayout measures and places its children itself, so a LinearLayout's weights do
        // not decide where these buttons go.
        controlsRow = new ControlsLayout(this);
        controlsRow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Each tag doubles as the icon name that paintCircle receives, both here and in sync.
        mic = control("Мікрофон", "mic");
        camera = control("Камера", "camera");
        output = control("Динамік", "speaker");
        switchCamera = control(
                cameraSwitchLabel(compactCallHeight()), "flip");
        switchCamera.setContentDescription("Змінити камеру");
        // Order is mic, camera, speaker, switch. End is appended after them when sync moves it
        // into this row.
        for (Button button : new Button[]{mic, camera, output, switchCamera})
            controlsRow.addView(button, controlParams());
        // Camera and camera-switch exist only in video mode. In other modes they stay GONE, and
        // ControlsLayout skips them.
        camera.setVisibility(mode.equals("video") ? View.VISIBLE : View.GONE);
        switchCamera.setVisibility(mode.equals("video") ? View.VISIBLE : View.GONE);
        dockControls.addView(controlsRow, Ui.match());

        // Actions are ordered Start, End, Accept. Start shows only for outgoing calls and Accept
        // only for incoming ones.
        actionsRow = Ui.row(this);
        actionsRow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        start = control("Почати виклик", "phone");
        accept = control("Прийняти", "phone");
        end = control(
                incomingId.isEmpty() ? "Завершити" : "Відхилити", "end");
        for (Button button : new Button[]{start, end, accept})
            actionsRow.addView(button, actionParams());
        start.setVisibility(incomingId.isEmpty() ? View.VISIBLE : View.GONE);
        accept.setVisibility(incomingId.isEmpty() ? View.GONE : View.VISIBLE);
        // Accept starts disabled, so paintCircle gives it the dimmed alpha until it is enabled and
        // restyled.
        accept.setEnabled(false);
        dockControls.addView(actionsRow, Ui.match());
    }

    /**
     * Paints the status and navigation bars with the call background. It clears both light-bar
     * flags so the system draws light icons over the dark bars, and leaves every other flag as it
     * was.
     */
    static void styleWindow(Activity activity) {
        activity.getWindow().setStatusBarColor(CALL_BG);
        activity.getWindow().setNavigationBarColor(CALL_BG);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                activity.getWindow().getDecorView().getSystemUiVisibility()
                        & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }

    /**
     * A null bitmap restores the initial and the neutral oval. A bitmap clears the text and paints
     * the image as a centre-cropped circle.
     */
    void setPortrait(android.graphics.Bitmap bitmap) {
        portraitShown = bitmap != null;
        avatar.setText(bitmap == null ? avatarInitial : "");
        avatar.setBackground(bitmap == null
                ? avatarNeutral : new PortraitDrawable(bitmap));
    }

    /**
     * Falls back only on null or empty, not on blank. The header is updated only in layouts where
     * it shows the name. The stored initial is always refreshed but shown only while no portrait
     * bitmap is set.
     */
    void setPeerName(String name) {
        String peerName = name == null || name.isEmpty() ? "Співрозмовник" : name;
        if (mode.equals("video") || compactCallHeight()) {
            headerTitle.setText(peerName);
            headerTitle.setContentDescription(peerName);
        }
        if (portraitTitle != null) portraitTitle.setText(peerName);
        avatar.setContentDescription(peerName);
        avatarInitial = peerName.substring(0, peerName.offsetByCodePoints(0, 1))
                .toUpperCase(Locale.ROOT);
        if (!portraitShown) avatar.setText(avatarInitial);
    }

    /**
     * Call on each state change and after layout. It returns true when it restyled or when fitting
     * changed any size or visibility, so the caller can tell whether another pass is worth
     * running. With nothing new it returns only the fitting result.
     */
    boolean sync(
            boolean hasCall, String state, boolean microphoneOn, boolean cameraOn,
            boolean speakerOn, boolean remoteVideoAvailable
    ) {
        if (end == null) return false;
        // Measured fitting runs first, so the style decisions below see the adjusted avatar and
        // preview visibility.
        boolean changed = fitMeasuredChrome();
        // Before the first layout the chrome width is 0 and inner is negative, so the dock keeps
        // its constructor width.
        int inner = callChrome.getWidth() - callChrome.getPaddingLeft()
                - callChrome.getPaddingRight() - Ui.dp(this, 24);
        if (inner > 0) {
            LinearLayout.LayoutParams dockParams =
                    (LinearLayout.LayoutParams) callDock.getLayoutParams();
            // Example: a chrome width of 1080 with 40 padding on each side, margins of 60 and a
            // maximum of 1680 gives a dock width of min(940, 1680) = 940.
            int dockWidth = callDockWidth(
                    callChrome.getWidth(),
                    callChrome.getPaddingLeft(),
                    callChrome.getPaddingRight(),
                    Ui.dp(this, 24),
                    Ui.dp(this, 560));
            if (dockParams.width != dockWidth) {
                dockParams.width = dockWidth;
                callDock.setLayoutParams(dockParams);
                changed = true;
            }
        }
        // Skip restyling when nothing that affects the chrome has changed
        String style = mode + ":" + (hasCall ? state : "") + ":"
                + start.getVisibility() + ":" + accept.getVisibility() + ":"
                + start.isEnabled() + ":" + accept.isEnabled() + ":"
                + end.isEnabled() + ":" + end.getText() + ":"
                + mic.isEnabled() + ":" + output.isEnabled() + ":"
                + microphoneOn + ":" + cameraOn + ":" + speakerOn + ":"
                + remoteVideoAvailable + ":" + videoPanel.getVisibility() + ":"
                + hint.getText();
        // The key carries state only while hasCall is true, so state strings arriving without a
        // call do not force a restyle. It carries the hint text so that a new warning gets
        // restyled.
        if (style.equals(chromeStyleKey)) return changed;
        chromeStyleKey = style;
        String note = hint.getText().toString();
        // Hints containing these fragments count as warnings and get a card background with bright
        // text. Any other hint gets a shape of colour 0 and muted text.
        boolean warning = note.contains("Дозвіл") || note.contains("Не вдалося")
                || note.contains("недійс") || note.contains("недоступ");
        hint.setBackground(Ui.shape(this, warning ? CALL_CARD : 0, 18));
        hint.setTextColor(warning ? CALL_TEXT : CALL_MUTED);
        boolean videoCall = mode.equals("video");
        // The end button joins the controls row only when the layout is compact, the controls are
        // enabled and there is a call. It must also not be ended, rejected or timeout, with
        // no start or accept shown and a label other than "Готово".
        boolean compactVideoEnd = compactEndPresentation(
                videoCall || compactCallHeight(),
                mic.isEnabled() || output.isEnabled(),
                hasCall,
                hasCall && Arrays.asList("ended", "rejected", "timeout").contains(state),
                start.getVisibility() == View.VISIBLE,
                accept.getVisibility() == View.VISIBLE,
                "Готово".contentEquals(end.getText()));
        // The hint moves into the notice strip only in video mode, with End in the controls row
        // and the hint still equal to the stock notice. A warning stays in the portrait column.
        boolean informationalVideoHint =
                videoCall && compactVideoEnd && informationalHint();
        placeVideoNotice(informationalVideoHint);
        // End changes parent only when its target differs. Back in the actions row it is inserted
        // at min(1, childCount): with Start and Accept present that is index 1, which restores the
        // Start, End, Accept order, and with no children it is index 0.
        LinearLayout endParent = (LinearLayout) end.getParent();
        LinearLayout targetEndParent = compactVideoEnd ? controlsRow : actionsRow;
        if (endParent != targetEndParent) {
            endParent.removeView(end);
            if (compactVideoEnd) {
                targetEndParent.addView(end, controlParams());
            } else {
                targetEndParent.addView(end, Math.min(1, targetEndParent.getChildCount()),
                        actionParams());
            }
        }
        // The controls row is hidden when both microphone and speaker are disabled. This is the
        // same test used for controlsEnabled above.
        boolean integratedControls = mic.isEnabled() || output.isEnabled();
        int controlsVisibility = integratedControls ? View.VISIBLE : View.GONE;
        if (controlsRow.getVisibility() != controlsVisibility) {
            controlsRow.setVisibility(controlsVisibility);
        }
        // End stays visible for an incoming call, during a call or whenever it is enabled.
        boolean keepEnd = showEndPresentation(
                !incomingId.isEmpty(), hasCall, end.isEnabled());
        int endVisibility = keepEnd ? View.VISIBLE : View.GONE;
        if (end.getVisibility() != endVisibility) end.setVisibility(endVisibility);
        // The actions row stays visible while Start or Accept is shown, or while End is still in
        // it and visible.
        boolean keepActions = start.getVisibility() == View.VISIBLE
                || accept.getVisibility() == View.VISIBLE
                || (!compactVideoEnd && keepEnd);
        int actionsVisibility = keepActions ? View.VISIBLE : View.GONE;
        if (actionsRow.getVisibility() != actionsVisibility) {
            actionsRow.setVisibility(actionsVisibility);
        }
        // Only in video mode with the panel shown does the avatar follow remote video.
        // fitAudioAvatarVisibility skips video mode, so the two never fight over it.
        if (videoCall && videoPanel.getVisibility() == View.VISIBLE) {
            avatar.setVisibility(remoteVideoAvailable ? View.GONE : View.VISIBLE);
        }
        // The dock becomes an outlined card only when the compact End sits among the video
        // controls. Otherwise it gets a shape of colour 0.
        GradientDrawable dock = Ui.shape(
                this, videoCall && compactVideoEnd ? 0xE6151B20 : 0, 30);
        if (videoCall && compactVideoEnd) {
            dock.setStroke(Ui.dp(this, 1), CALL_LINE);
        }
        callDock.setBackground(dock);
        // The microphone is drawn active and muted when it is off, which highlights the muted
        // state. The camera is active when on and muted when off. The speaker is only active or
        // idle. End is primary only while it sits in the actions row.
        paintCircle(mic, "mic", !microphoneOn, !microphoneOn, false);
        paintCircle(camera, "camera", cameraOn, !cameraOn, false);
        paintCircle(output, "speaker", speakerOn, false, false);
        paintCircle(switchCamera, "flip", false, false, false);
        paintCircle(start, "phone", false, false, true);
        paintCircle(accept, "phone", false, false, true);
        paintCircle(end, "end", false, false, !compactVideoEnd);
        return true;
    }

    /**
     * The shorter label leaves more room for the compact side-icon layout.
     */
    static String cameraSwitchLabel(boolean compactHeight) {
        return compactHeight ? "Змінити" : "Змінити камеру";
    }

    /**
     * Screen height divided by density, compared with 520. Example: 1600 px at density 3.5 is
     * about 457, so compact. 2400 px at 2.75 is about 873, so not compact.
     */
    private boolean compactCallHeight() {
        return getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density < 520f;
    }

    /**
     * Moves the hint only when its parent differs and resets the strip's scroll to the top after
     * each move. Returns whether the parent or the strip's visibility changed.
     */
    private boolean placeVideoNotice(boolean inVideo) {
        boolean changed = false;
        if (hint.getParent() != (inVideo ? videoNotice : noticePortrait)) {
            ((ViewGroup) hint.getParent()).removeView(hint);
            if (inVideo) {
                videoNotice.addView(hint, new FrameLayout.LayoutParams(-1, -2));
            } else {
                noticePortrait.addView(hint, Ui.match());
            }
            videoNotice.scrollTo(0, 0);
            changed = true;
        }
        int visibility = inVideo ? View.VISIBLE : View.GONE;
        if (videoNotice.getVisibility() != visibility) {
            videoNotice.setVisibility(visibility);
            changed = true;
        }
        return changed;
    }

    /**
     * Zeroed minimum sizes and padding leave the size to the layout params and ControlsLayout. A
     * transparent background and no state animator leave the painted circle as the only visual.
     * The first paintCircle call gives the inactive look.
     */
    private Button control(String text, String tag) {
        Button button = Ui.button(this, text, false);
        button.setTag(tag);
        button.setTextSize(12);
        button.setTextColor(CALL_TEXT);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        button.setMaxLines(3);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setStateListAnimator(null);
        button.setCompoundDrawablePadding(Ui.dp(this, 8));
        paintCircle(button, tag, false, false, false);
        return button;
    }

    /**
     * Zero width with weight 1 suits a plain LinearLayout. ControlsLayout reads only the margins,
     * and the height is Ui.dp(112 + callFontExtra()), so larger font scales get taller buttons.
     */
    private LinearLayout.LayoutParams controlParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 112 + callFontExtra()), 1);
        params.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
        return params;
    }

    /**
     * Parallel arrays, one entry per control: the row index, the final width with margins, and the
     * left offset within that row. rows is the number of rows used.
     */
    static final class ControlGeometry {
        final int[] row;
        final int[] width;
        final int[] left;
        final int rows;

        private ControlGeometry(int[] row, int[] width, int[] left, int rows) {
            this.row = row;
            this.width = width;
            this.left = left;
            this.rows = rows;
        }

        /**
         * Example: requests of 100 each for four controls with 300 available total 400, so they
         * overflow. Splitting after 2 gives 200 and 200, difference 0, which is the best. Each row
         * then spreads 100 leftover, making the widths 150 with lefts 0 and 150. Negative inputs
         * are clamped to 0, and a count of 0 gives rows 0.
         */
        static ControlGeometry forWidths(int availableRaw, int[] requestedRaw) {
            int count = requestedRaw.length;
            int[] row = new int[count];
            int[] width = new int[count];
            int[] left = new int[count];
            if (count == 0) return new ControlGeometry(row, width, left, 0);
            int available = Math.max(0, availableRaw);
            long naturalWidth = 0;
            for (int value : requestedRaw) naturalWidth += Math.max(0, value);
            // When the controls overflow, prefer the most balanced split into two rows
            int firstRowCount = -1;
            // Only splits where both rows fit are considered, and a tie keeps the earlier split.
            // If no two-row split fits, for example 200, 200, 200 in 250, firstRowCount stays −1
            // and the greedy pass below fills rows instead, giving three rows there.
            if (naturalWidth > available) {
                long firstRowWidth = 0;
                long bestDifference = Long.MAX_VALUE;
                for (int index = 1; index < count; index++) {
                    firstRowWidth += Math.max(0, requestedRaw[index - 1]);
                    long secondRowWidth = naturalWidth - firstRowWidth;
                    if (firstRowWidth <= available && secondRowWidth <= available) {
                        long difference = firstRowWidth - secondRowWidth;
                        if (Math.abs(difference) < bestDifference) {
                            bestDifference = Math.abs(difference);
                            firstRowCount = index;
                        }
                    }
                }
            }
            // A new row starts only at the item that overflows, so every row index from 0 to
            // currentRow holds at least one item, and the division by itemCount below can never be
            // by zero.
            int currentRow = 0;
            int rowWidth = 0;
            for (int index = 0; index < count; index++) {
                int itemWidth = Math.max(0, requestedRaw[index]);
                // With a chosen split the break happens only at firstRowCount. Without one, the
                // row breaks whenever the next item would overflow, and an item wider than the
                // available width still gets a row of its own.
                boolean startsWithSpecifiedCount = firstRowCount > 0;
                boolean startsByFilling = index > 0 && rowWidth + itemWidth > available;
                if ((startsWithSpecifiedCount && index == firstRowCount)
                        || (!startsWithSpecifiedCount && startsByFilling)) {
                    currentRow++;
                    rowWidth = 0;
                }
                row[index] = currentRow;
                width[index] = itemWidth;
                rowWidth += itemWidth;
            }
            int rows = currentRow + 1;
            // Spread the leftover width of each row evenly across its items
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                // Leftover space is shared out in whole pixels, with the remainder going to the
                // first items. Example: 10 over three items gives base 3 and remainder 1, so the
                // items grow by 4, 3 and 3. An over-wide row gets no extra.
                int itemCount = 0;
                long itemWidth = 0;
                for (int index = 0; index < count; index++) {
                    if (row[index] != rowIndex) continue;
                    itemCount++;
                    itemWidth += width[index];
                }
                int extra = (int) Math.max(0, available - itemWidth);
                int base = extra / itemCount;
                int remainder = extra % itemCount;
                int rowItem = 0;
                int offset = 0;
                for (int index = 0; index < count; index++) {
                    if (row[index] != rowIndex) continue;
                    width[index] += base + (rowItem < remainder ? 1 : 0);
                    left[index] = offset;
                    offset += width[index];
                    rowItem++;
                }
            }
            return new ControlGeometry(row, width, left, rows);
        }

        /**
         * Stacks the rows with a fixed gap. Example: first top 10, heights 120 and 100 and gap 16
         * give tops 10 and 146.
         */
        static int[] rowTops(int firstTop, int[] rowHeights, int verticalGap) {
            int[] tops = new int[rowHeights.length];
            int top = firstTop;
            for (int index = 0; index < rowHeights.length; index++) {
                tops[index] = top;
                top += rowHeights[index] + verticalGap;
            }
            return tops;
        }
    }

    /**
     * Replaces LinearLayout measuring and layout with wrapping rows. onMeasure stores the visible
     * children, the geometry and the row heights, and onLayout relies on them, so it needs a
     * preceding measure pass.
     */
    private static final class ControlsLayout extends LinearLayout {
        private View[] visible = new View[0];
        private ControlGeometry geometry = ControlGeometry.forWidths(0, new int[0]);
        private int[] rowHeights = new int[0];
        ControlsLayout(android.content.Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setBaselineAligned(false);
        }

        /**
         * Works in three passes. It first computes each button's requested width from its longest
         * word or its top icon, then assigns rows and widths, then measures each button at its
         * width to find the row heights and measures it again at its row's full height.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // GONE children take no slot. INVISIBLE ones keep their place and their space.
            ArrayList<View> items = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) items.add(child);
            }
            visible = items.toArray(new View[0]);
            int[] requested = new int[visible.length];
            int natural = 0;
            // Floor of 48 scaled by density, used both as the minimum width and as the minimum
            // height of every control.
            int minimum = (int) Math.ceil(getResources().getDisplayMetrics().density * 48);
            for (int index = 0; index < visible.length; index++) {
                // Every child must be a Button, or this cast fails.
                Button button = (Button) visible[index];
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) button.getLayoutParams();
                // Uses the widest single word, so a label may wrap at spaces but no word is split.
                // The added 1 covers rounding of the measured text width.
                float longestWord = 0;
                for (String word : button.getText().toString().split("\\s+")) {
                    longestWord = Math.max(longestWord, button.getPaint().measureText(word));
                }
                int textWidth = (int) Math.ceil(longestWord) + 1
                        + button.getCompoundPaddingLeft() + button.getCompoundPaddingRight();
                // Index 1 is the top compound drawable, which is present in the non-compact
                // layout. In the compact layout the icon sits on the left, and its width is
                // already counted in getCompoundPaddingLeft.
                android.graphics.drawable.Drawable drawable = button.getCompoundDrawables()[1];
                if (drawable != null) {
                    textWidth = Math.max(textWidth,
                            drawable.getBounds().width()
                                    + button.getPaddingLeft()
                                    + button.getPaddingRight());
                }
                // Requested widths include the horizontal margins, which ControlGeometry treats as
                // part of each slot.
                requested[index] = Math.max(minimum, textWidth)
                        + params.leftMargin + params.rightMargin;
                natural += requested[index];
            }
            // An unspecified width lets every control take its natural size on one row.
            int widthMode = MeasureSpec.getMode(widthSpec);
            int width = widthMode == MeasureSpec.UNSPECIFIED
                    ? natural + getPaddingLeft() + getPaddingRight()
                    : MeasureSpec.getSize(widthSpec);
            int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            geometry = ControlGeometry.forWidths(available, requested);
            rowHeights = new int[geometry.rows];
            for (int index = 0; index < visible.length; index++) {
                View child = visible[index];
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                // The first measure gives each button its exact slot width minus margins, with
                // unconstrained height, to learn how tall the wrapped label needs to be.
                child.measure(MeasureSpec.makeMeasureSpec(
                        Math.max(0, geometry.width[index]
                                - params.leftMargin - params.rightMargin),
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
                // Row height is the tallest of its items, each at least the minimum, plus vertical
                // margins.
                rowHeights[geometry.row[index]] =
                        Math.max(rowHeights[geometry.row[index]],
                                Math.max(minimum, child.getMeasuredHeight())
                                        + params.topMargin + params.bottomMargin);
            }
            // The Ui.dp(8) gap between rows must match the gap onLayout passes to rowTops, or the
            // rows would drift out of the measured height.
            int height = getPaddingTop() + getPaddingBottom()
                    + Math.max(0, geometry.rows - 1) * Ui.dp(getContext(), 8);
            for (int rowHeight : rowHeights) height += rowHeight;
            // Re-measure so every control in a row gets the row's full height
            for (int index = 0; index < visible.length; index++) {
                View child = visible[index];
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(
                        child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                rowHeights[geometry.row[index]]
                                        - params.topMargin - params.bottomMargin,
                                MeasureSpec.EXACTLY));
            }
            // resolveSizeAndState lets an AT_MOST or EXACTLY parent clamp the wrapped height.
            setMeasuredDimension(
                    resolveSizeAndState(width, widthSpec, 0),
                    resolveSizeAndState(height, heightSpec, 0));
        }

        /**
         * Positions each visible child at its stored left offset and row top, using the sizes from
         * the latest measure.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int[] rowTops = ControlGeometry.rowTops(
                    getPaddingTop(), rowHeights, Ui.dp(getContext(), 8));
            for (int index = 0; index < visible.length; index++) {
                View child = visible[index];
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                int childLeft = getPaddingLeft() + geometry.left[index] + params.leftMargin;
                int childTop = rowTops[geometry.row[index]] + params.topMargin;
                child.layout(childLeft, childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Action buttons are shorter on compact screens and grow with the font scale. The top margin
     * separates them from the controls row.
     */
    private LinearLayout.LayoutParams actionParams() {
        int height = (compactCallHeight() ? 96 : 112) + callFontExtra();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, Ui.dp(this, height), 1);
        params.setMargins(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), 0);
        return params;
    }

    /**
     * Applies only to the non-video layout with the video panel hidden. Showing the panel clears
     * the suppression flag and leaves the avatar as it is. Returns true only when the avatar's
     * visibility actually changed.
     */
    private boolean fitAudioAvatarVisibility() {
        if (mode.equals("video")) return false;
        if (videoPanel.getVisibility() == View.VISIBLE) {
            audioAvatarSuppressed = false;
            return false;
        }
        // The portrait column's parent is the body ScrollView added in the constructor.
        ScrollView body = (ScrollView) noticePortrait.getParent();
        // Before the first layout the body has no width, so nothing is decided yet.
        if (body.getWidth() <= 0) return false;
        int sectionWidth = body.getWidth() - body.getPaddingLeft()
                - body.getPaddingRight() - noticePortrait.getPaddingLeft()
                - noticePortrait.getPaddingRight();
        int availableHeight = body.getHeight() - body.getPaddingTop()
                - body.getPaddingBottom() - noticePortrait.getPaddingTop()
                - noticePortrait.getPaddingBottom();
        // Sums the heights of the other visible children. The hint is left out, so a long hint
        // scrolls rather than hiding the avatar. Example: 600 available with 400 fixed leaves 200,
        // so a 300 avatar does not fit.
        int fixedHeight = 0;
        for (int index = 0; index < noticePortrait.getChildCount(); index++) {
            View child = noticePortrait.getChildAt(index);
            if (child == avatar || child == hint || child.getVisibility() == View.GONE) continue;
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
            fixedHeight += child.getMeasuredHeight()
                    + params.topMargin + params.bottomMargin;
        }
        LinearLayout.LayoutParams avatarParams =
                (LinearLayout.LayoutParams) avatar.getLayoutParams();
        // The margins around the avatar are added to the reserve, so the test covers the full slot
        // the avatar occupies.
        AudioAvatarVisibilityPolicy policy = AudioAvatarVisibilityPolicy.resolve(
                avatar.getVisibility(),
                audioAvatarSuppressed,
                AudioAvatarGeometry.fits(
                        sectionWidth,
                        availableHeight,
                        avatarParams.width,
                        avatarParams.height,
                        fixedHeight + avatarParams.topMargin + avatarParams.bottomMargin));
        audioAvatarSuppressed = policy.suppressed;
        if (avatar.getVisibility() == policy.visibility) return false;
        avatar.setVisibility(policy.visibility);
        return true;
    }

    /**
     * Decides the avatar's visibility and whether it is hidden for space. A requested VISIBLE that
     * does not fit becomes GONE and suppressed. A suppressed GONE that fits again becomes VISIBLE.
     * Any other request passes through unchanged, and suppression persists only while it stays
     * GONE.
     */
    static final class AudioAvatarVisibilityPolicy {
        final int visibility;
        final boolean suppressed;

        private AudioAvatarVisibilityPolicy(int visibility, boolean suppressed) {
            this.visibility = visibility;
            this.suppressed = suppressed;
        }

        static AudioAvatarVisibilityPolicy resolve(
                int requestedVisibility,
                boolean currentlySuppressed,
                boolean fits
        ) {
            if (requestedVisibility == View.VISIBLE && !fits) {
                return new AudioAvatarVisibilityPolicy(View.GONE, true);
            }
            if (requestedVisibility == View.GONE && currentlySuppressed && fits) {
                return new AudioAvatarVisibilityPolicy(View.VISIBLE, false);
            }
            return new AudioAvatarVisibilityPolicy(
                    requestedVisibility,
                    currentlySuppressed && requestedVisibility == View.GONE);
        }
    }

    /**
     * Fits only when both avatar sizes are positive and both dimensions fit. The height sum is
     * done in long so a large reserve cannot overflow, and a negative reserve counts as 0.
     */
    static final class AudioAvatarGeometry {
        static boolean fits(
                int availableWidth,
                int availableHeight,
                int avatarWidth,
                int avatarHeight,
                int verticalReserve
        ) {
            return avatarWidth > 0
                    && avatarHeight > 0
                    && availableWidth >= avatarWidth
                    && availableHeight >= avatarHeight
                    + (long) Math.max(0, verticalReserve);
        }
    }

    /**
     * Hides or restores the preview through PreviewVisibilityPolicy. While the preview is
     * suppressed, the camera's description gets the hidden-preview reason appended. On restore the
     * saved description comes back only if the description is still the one this method set.
     * Returns whether visibility, suppression or the description changed.
     */
    private boolean fitLocalPreviewVisibility(PreviewGeometry preferredGeometry) {
        PreviewVisibilityPolicy policy = PreviewVisibilityPolicy.resolve(
                local.getVisibility(),
                localPreviewSuppressed,
                PreviewGeometry.usable(preferredGeometry, minimumLocalPreviewWidth()));
        boolean changed = policy.visibility != local.getVisibility()
                || policy.suppressed != localPreviewSuppressed;
        if (policy.suppressed) {
            // Tell accessibility users why the preview is hidden, remembering the original description
            CharSequence currentDescription = camera.getContentDescription();
            // A new pre-suppression description is saved when suppression begins, or when someone
            // replaced the text this method set, so the later restore returns the newest outside
            // value.
            if (!localPreviewSuppressed || !TextUtils.equals(
                    currentDescription, cameraDescriptionWithPreviewSuppression)) {
                cameraDescriptionBeforePreviewSuppression = currentDescription;
            }
            // A camera with no description uses its label. Example: label "Камера" becomes
            // "Камера. " followed by the hidden-preview reason.
            CharSequence baseDescription = cameraDescriptionBeforePreviewSuppression == null
                    ? camera.getText() : cameraDescriptionBeforePreviewSuppression;
            CharSequence suppressedDescription = baseDescription + ". "
                    + LOCAL_PREVIEW_HIDDEN_REASON;
            if (!TextUtils.equals(currentDescription, suppressedDescription)) {
                camera.setContentDescription(suppressedDescription);
                changed = true;
            }
            cameraDescriptionWithPreviewSuppression = suppressedDescription;
        } else if (localPreviewSuppressed) {
            // Restores only if nobody changed the description meanwhile. Both saved values are
            // then cleared for the next suppression.
            if (TextUtils.equals(
                    camera.getContentDescription(), cameraDescriptionWithPreviewSuppression)) {
                camera.setContentDescription(cameraDescriptionBeforePreviewSuppression);
            }
            cameraDescriptionBeforePreviewSuppression = null;
            cameraDescriptionWithPreviewSuppression = null;
        }
        // Suppression is recorded before the view changes, matching what
        // localPreviewHiddenForSpace reports.
        localPreviewSuppressed = policy.suppressed;
        if (local.getVisibility() != policy.visibility) {
            local.setVisibility(policy.visibility);
        }
        return changed;
    }

    /**
     * Requested GONE always wins and clears suppression. VISIBLE that is not usable becomes
     * INVISIBLE and suppressed. A suppressed INVISIBLE that is usable again becomes VISIBLE. Any
     * other request passes through unchanged. INVISIBLE rather than GONE keeps a hide made by the
     * fitting logic apart from one made by a caller.
     */
    static final class PreviewVisibilityPolicy {
        final int visibility;
        final boolean suppressed;

        private PreviewVisibilityPolicy(int visibility, boolean suppressed) {
            this.visibility = visibility;
            this.suppressed = suppressed;
        }

        static PreviewVisibilityPolicy resolve(
                int requestedVisibility,
                boolean currentlySuppressed,
                boolean usable
        ) {
            if (requestedVisibility == View.GONE) {
                return new PreviewVisibilityPolicy(View.GONE, false);
            }
            if (requestedVisibility == View.VISIBLE && !usable) {
                return new PreviewVisibilityPolicy(View.INVISIBLE, true);
            }
            if (requestedVisibility == View.INVISIBLE && currentlySuppressed && usable) {
                return new PreviewVisibilityPolicy(View.VISIBLE, false);
            }
            return new PreviewVisibilityPolicy(
                    requestedVisibility,
                    currentlySuppressed && requestedVisibility == View.INVISIBLE);
        }
    }

    /**
     * Top offset, width and height of the local preview in video panel coordinates.
     */
    static final class PreviewGeometry {
        final int top;
        final int width;
        final int height;

        private PreviewGeometry(int top, int width, int height) {
            this.top = top;
            this.width = width;
            this.height = height;
        }

        /**
         * Example: chrome 0 to 2000, header bottom 150, controls top 1500, preferred 240×345,
         * offset 190 and margin 20 give a bottom limit of 1480, a top of 190 and a size of
         * 240×345. With the controls top at 400 the limit is 380, the height 190 and the width
         * 190·240/345 = 132.
         */
        static PreviewGeometry fit(
                int chromeTop,
                int chromeBottom,
                int headerBottom,
                int controlsTop,
                int preferredWidth,
                int preferredHeight,
                int topOffset,
                int margin
        ) {
            int bottomLimit = Math.min(chromeBottom, controlsTop) - margin;
            // The top sits below both the offset and the header, but never below the bottom limit
            // or above the chrome top.
            int top = Math.min(
                    Math.max(chromeTop + topOffset, headerBottom + margin),
                    Math.max(chromeTop, bottomLimit));
            int height = Math.min(preferredHeight, bottomLimit - top);
            height = Math.max(0, height);
            // Width follows the preferred aspect from the clamped height, calculated in long. A
            // non-positive preferred height yields width 0.
            int width = preferredHeight <= 0
                    ? 0
                    : (int) Math.min(preferredWidth,
                    (long) height * preferredWidth / preferredHeight);
            return new PreviewGeometry(top, width, height);
        }

        /**
         * Needs a non-null geometry whose width reaches the minimum and whose height reaches
         * minimum × 138 / 96. Example: a minimum of 224 needs a height of at least 322, and null
         * always fails.
         */
        static boolean usable(PreviewGeometry geometry, int minimumWidth) {
            return geometry != null && minimumWidth > 0
                    && geometry.width >= minimumWidth
                    && (long) geometry.height * 96 >= (long) minimumWidth * 138;
        }
    }

    /**
     * 64 scaled by density and rounded up. This is the narrowest preview width that counts as
     * usable.
     */
    int minimumLocalPreviewWidth() {
        return (int) Math.ceil(getResources().getDisplayMetrics().density * 64);
    }

    /**
     * Returns null until the dock has been laid out and the panel has a width. Chrome coordinates
     * are shifted into the video panel's space, and a visible notice strip counts as part of the
     * header.
     */
    PreviewGeometry measuredPreviewGeometry() {
        if (callDock.getTop() <= 0 || videoPanel.getWidth() <= 0) return null;
        View header = callChrome.getChildAt(0);
        int chromeTopInVideo = callChrome.getTop() - videoPanel.getTop();
        PreviewGeometry geometry = PreviewGeometry.fit(
                chromeTopInVideo + callChrome.getPaddingTop(),
                chromeTopInVideo + callChrome.getHeight() - callChrome.getPaddingBottom(),
                chromeTopInVideo + Math.max(header.getBottom(),
                        videoNotice.getVisibility() == View.VISIBLE ? videoNotice.getBottom() : 0),
                chromeTopInVideo + callDock.getTop(),
                Ui.dp(this, 96),
                Ui.dp(this, 138),
                Ui.dp(this, 76),
                Ui.dp(this, 8));
        // Caps the width to the chrome's inner width minus Ui.dp(this, 36), clamped at 0.
        int maximumWidth = Math.max(0, callChrome.getWidth() - callChrome.getPaddingLeft()
                - callChrome.getPaddingRight() - Ui.dp(this, 36));
        // Example: if Ui.dp gives 336 for 96 and 483 for 138, a 200 cap yields a height of
        // 200·483/336 = 287.
        if (geometry.width > maximumWidth) {
            // Narrow the preview to the chrome width, keeping its aspect ratio
            return new PreviewGeometry(geometry.top, maximumWidth,
                    (int) ((long) maximumWidth * Ui.dp(this, 138) / Ui.dp(this, 96)));
        }
        return geometry;
    }

    /**
     * Runs the fitting steps in order: avatar, then clearing suppression for a preview hidden as
     * GONE, then the header height cap, the notice height and the preview geometry. Returns true
     * if any of them changed something.
     */
    private boolean fitMeasuredChrome() {
        boolean changed = fitAudioAvatarVisibility();
        // A caller that set the preview GONE while it was suppressed gets the suppression and the
        // camera description cleared at once, since a null geometry resolves to GONE.
        if (local.getVisibility() == View.GONE && localPreviewSuppressed) {
            changed |= fitLocalPreviewVisibility(null);
        }
        int availableHeight = callChrome.getHeight()
                - callChrome.getPaddingTop() - callChrome.getPaddingBottom();
        // Nothing is measured before the first layout, so only the earlier results are returned.
        if (availableHeight <= 0) return changed;
        // Example: 900 available gives a cap of 300, unless Ui.dp(this, 48) is larger.
        int headerLimit = Math.max(Ui.dp(this, 48), availableHeight / 3);
        if (headerTitle.getMaxHeight() != headerLimit) {
            headerTitle.setMaxHeight(headerLimit);
            changed = true;
        }
        if (videoNotice.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams noticeParams =
                    (LinearLayout.LayoutParams) videoNotice.getLayoutParams();
            // Example: 300 available gives a notice height of min(Ui.dp(this, 64), 50). The floor
            // of 1 keeps the height positive on a very short chrome.
            int maximum = Math.min(Ui.dp(this, 64),
                    Math.max(1, availableHeight / 6));
            if (noticeParams.height != maximum) {
                noticeParams.height = maximum;
                videoNotice.setLayoutParams(noticeParams);
                changed = true;
            }
        }
        // Same guard as measuredPreviewGeometry, so geometry is non-null inside this block.
        if (callDock.getTop() > 0 && videoPanel.getWidth() > 0) {
            int callChromeLeft = callChrome.getLeft() - videoPanel.getLeft();
            PreviewGeometry geometry = measuredPreviewGeometry();
            changed |= fitLocalPreviewVisibility(geometry);
            FrameLayout.LayoutParams previewParams =
                    (FrameLayout.LayoutParams) local.getLayoutParams();
            // Aligns the preview's right edge with the chrome's inner edge, inset by Ui.dp(this,
            // 18). Example: a panel and chrome 1080 wide, right padding 100 and an inset of 63
            // give 1080 − 917 = 163.
            int previewRight = Math.max(0,
                    videoPanel.getWidth()
                            - (callChromeLeft
                            + callChrome.getWidth()
                            - callChrome.getPaddingRight()
                            - Ui.dp(this, 18)));
            // Layout params are rewritten only on a real difference, to avoid an endless layout
            // loop when sync runs after every layout.
            if (previewParams.topMargin != geometry.top
                    || previewParams.width != geometry.width
                    || previewParams.height != geometry.height
                    || previewParams.rightMargin != previewRight) {
                previewParams.topMargin = geometry.top;
                previewParams.width = geometry.width;
                previewParams.height = geometry.height;
                previewParams.rightMargin = previewRight;
                local.setLayoutParams(previewParams);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Extra button height from the font scale. Example: scale 1.3 gives 14.4, rounded to 14, while
     * any scale at or below 1 gives 0.
     */
    private int callFontExtra() {
        return Math.round(Math.max(
                0, getResources().getConfiguration().fontScale - 1f) * 48);
    }

    /**
     * Chrome width minus padding and margins, capped at the maximum and floored at 0.
     */
    private static int callDockWidth(
            int chromeWidth, int leftPadding, int rightPadding, int horizontalMargins, int maximumWidth
    ) {
        return Math.max(0, Math.min(
                chromeWidth
                        - leftPadding
                        - rightPadding
                        - horizontalMargins,
                maximumWidth));
    }

    /**
     * Exact match against the stock notice. Any edited or warning text is not informational.
     */
    static final class NoticePolicy {
        static boolean informationalHint(String noticeText) {
            return INFORMATIONAL_NOTICE.equals(noticeText);
        }
    }

    boolean informationalHint() {
        return NoticePolicy.informationalHint(hint.getText().toString());
    }

    private static boolean compactEndPresentation(
            boolean compactLayout, boolean controlsEnabled,
            boolean hasCall, boolean declinedTerminal,
            boolean startVisible, boolean acceptVisible,
            boolean finished
    ) {
        return compactLayout && controlsEnabled && hasCall
                && !declinedTerminal && !startVisible && !acceptVisible
                && !finished;
    }

    /**
     * Any one of the three conditions keeps End visible.
     */
    private static boolean showEndPresentation(
            boolean incoming,
            boolean hasCall,
            boolean endEnabled
    ) {
        return incoming
                || hasCall
                || endEnabled;
    }

    /**
     * True only while the fitting logic holds the preview INVISIBLE. A preview a caller set GONE
     * reports false.
     */
    boolean localPreviewHiddenForSpace() {
        return localPreviewSuppressed && local.getVisibility() == View.INVISIBLE;
    }

    /**
     * Paints the portrait bitmap as a filled circle through a clamped BitmapShader. Filtering and
     * anti-aliasing keep the scaled image and the circle's edge smooth.
     */
    private static final class PortraitDrawable extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG
                        | android.graphics.Paint.FILTER_BITMAP_FLAG);
        private final android.graphics.Matrix matrix = new android.graphics.Matrix();
        private final android.graphics.Bitmap bitmap;
        private final android.graphics.BitmapShader shader;

        PortraitDrawable(android.graphics.Bitmap bitmap) {
            this.bitmap = bitmap;
            shader = new android.graphics.BitmapShader(
                    bitmap,
                    android.graphics.Shader.TileMode.CLAMP,
                    android.graphics.Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            // Empty bounds draw nothing.
            if (bounds.isEmpty()) return;
            // The circle is centred, with a radius of half the shorter side, so non-square bounds
            // still give a round portrait.
            canvas.drawCircle(
                    bounds.exactCenterX(),
                    bounds.exactCenterY(),
                    Math.min(bounds.width(), bounds.height()) / 2.0f,
                    paint);
        }

        // Center-crop the bitmap into the bounds
        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            // Example: a 200×100 bitmap in 112×112 bounds at the origin gets scale max(0.56, 1.12)
            // = 1.12, becomes 224×112 and is shifted −56 on x, so the middle shows.
            float scale = Math.max(
                    bounds.width() / (float) bitmap.getWidth(),
                    bounds.height() / (float) bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(
                    bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                    bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
        }

        /**
         * Alpha and colour filter go to the shared paint, and invalidateSelf requests a redraw.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        /**
         * Reports translucent because the corners outside the circle stay transparent.
         */
        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Rebuilds the circle and icon on every call. The end button is always red, primary buttons
     * take the accent fill and secondary ones switch between an active and an idle fill. Disabled
     * buttons drop to 0.44 alpha, which is refreshed only when this runs.
     */
    private void paintCircle(Button button, String icon, boolean active, boolean muted, boolean primary) {
        // Video secondary controls use 11 and all others 12.
        button.setTextSize(primary || !mode.equals("video") ? 12 : 11);
        // On short screens secondary controls put a small icon beside the label instead of above it
        boolean compactHeight = !primary && compactCallHeight();
        // Primary buttons are 60 on compact screens and 72 otherwise. Secondary ones are 24 on
        // compact screens, 48 in video and 72 otherwise.
        float buttonSize = primary ? (compactCallHeight() ? 60 : 72)
                : compactHeight ? 24 : (mode.equals("video") ? 48 : 72);
        int size = Ui.dp(this, buttonSize);
        // End keeps the danger colour whether it is painted as primary or secondary.
        int background = button == end ? CALL_DANGER
                : primary ? CALL_ACCENT
                : active ? 0xFF0B5048 : 0xCC20282F;
        // A primary End is outlined in its own colour, which hides the stroke. Other primaries use
        // the accent, and secondaries use the accent only when active.
        int stroke = primary
                ? (button == end ? background : CALL_ACCENT)
                : active ? CALL_ACCENT : 0xFF475159;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(background);
        circle.setStroke(Ui.dp(this, 1), stroke);
        // The icon uses the background colour on accent-filled primaries and the text colour
        // everywhere else, including on End.
        CallIconDrawable drawable = new CallIconDrawable(icon,
                primary && button != end ? CALL_BG : CALL_TEXT,
                muted);
        // The inset (size − icon size) / 2 centres the icon inside the circle.
        float iconSize = primary ? 28 : compactHeight ? 18 : 24;
        LayerDrawable layers = new LayerDrawable(new android.graphics.drawable.Drawable[]{
                circle, new InsetDrawable(drawable,
                (size - Ui.dp(this, iconSize)) / 2)});
        layers.setBounds(0, 0, size, size);
        // Compact secondary controls carry the circle on the left, beside the label. Others carry
        // it on top, which is the slot ControlsLayout reads when sizing.
        if (compactHeight) button.setCompoundDrawables(layers, null, null, null);
        else button.setCompoundDrawables(null, layers, null, null);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(CALL_TEXT);
        button.setAlpha(button.isEnabled() ? 1f : 0.44f);
    }
}
