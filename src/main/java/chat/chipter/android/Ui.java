/*
 * Static helpers that build the app's views in code. A shared colour palette lives in mutable
 * static fields, and `applyTheme` overwrites it from a stored appearance preference. The drawable,
 * text, button, chip, input, avatar, layout and icon factories read those fields when they create
 * each view. So `applyTheme` must run before views are built, and views built earlier keep the
 * colours they were given. `dark()` works out the current mode from `BG` rather than from a stored
 * flag. Icon buttons wrap a private view that strokes each icon on a 24-unit grid.
 */
package chat.chipter.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class Ui {
    /**
     * Palette shared by every factory below; the starting values are the same as the dark palette
     * that `applyTheme` picks, so views built before any theme call come out dark.
     */
    public static int BG = Color.rgb(11, 16, 20);
    public static int CARD = Color.rgb(21, 27, 32);
    public static int RAISED = Color.rgb(27, 35, 41);
    public static int LINE = Color.rgb(43, 52, 60);
    public static int TEXT = Color.rgb(244, 246, 247);
    public static int MUTED = Color.rgb(156, 165, 173);
    public static int MINT = Color.rgb(20, 221, 181);
    public static int SOFT = Color.rgb(7, 63, 54);
    public static int DANGER = Color.rgb(255, 92, 102);
    public static int ON_ACCENT = Color.rgb(3, 25, 20);

    private Ui() {}

    /**
     * Reads the `theme` key of the private `appearance` preferences and falls back to `dark` when
     * it is absent. Because `&&` binds tighter than `||`, the test is `dark` OR (`system` AND
     * night mode on). Any other stored value, such as `light` or an unknown string, selects the
     * light palette.
     */
    public static void applyTheme(Context context) {
        String mode = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("theme", "dark");
        boolean dark = mode.equals("dark") || mode.equals("system") &&
                (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        // Each field takes one of two fixed hex colours; only fields reassigned here change, so
        // views built before this call keep the old colours.
        BG = Color.parseColor(dark ? "#0B1014" : "#F5F4EE");
        CARD = Color.parseColor(dark ? "#151B20" : "#FFFFFF");
        RAISED = Color.parseColor(dark ? "#1B2329" : "#FAFAF6");
        LINE = Color.parseColor(dark ? "#2B343C" : "#DDE4DC");
        TEXT = Color.parseColor(dark ? "#F4F6F7" : "#17251F");
        MUTED = Color.parseColor(dark ? "#9CA5AD" : "#607168");
        MINT = Color.parseColor(dark ? "#14DDB5" : "#087F63");
        SOFT = Color.parseColor(dark ? "#073F36" : "#E3F3EB");
        DANGER = Color.parseColor(dark ? "#FF5C66" : "#B73535");
        ON_ACCENT = Color.parseColor(dark ? "#031914" : "#FFFFFF");
    }

    /**
     * Converts dp to whole pixels by scaling with the display density and rounding, e.g. 48 dp at
     * density 2.75 gives 132 px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Flat fill with rounded corners; the radius is given in dp and converted here.
     */
    public static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    /**
     * Border colour is read from `LINE` at call time, so it follows the last theme applied.
     */
    public static GradientDrawable outlined(Context context, int color, int radiusDp) {
        GradientDrawable shape = shape(context, color, radiusDp);
        shape.setStroke(dp(context, 1), LINE);
        return shape;
    }

    /**
     * Diagonal gradient from `RAISED` at the top left to `CARD` at the bottom right, with a 1 dp
     * `LINE` border; buttons and inputs use it as their resting background.
     */
    public static GradientDrawable surface(Context context, int radiusDp) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{RAISED, CARD}
        );
        shape.setCornerRadius(dp(context, radiusDp));
        shape.setStroke(dp(context, 1), LINE);
        return shape;
    }

    /**
     * The second gradient stop is a darker mint picked by `dark()`, so the accent runs from `MINT`
     * into a deeper shade in either mode.
     */
    public static GradientDrawable accent(Context context, int radiusDp) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{MINT, dark() ? Color.rgb(3, 195, 159) : Color.rgb(5, 145, 109)}
        );
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    /**
     * The dark `BG` has a red channel of 11 and the light one 245, so a threshold of 80 tells the
     * two palettes apart without keeping a separate flag.
     */
    public static boolean dark() {
        return Color.red(BG) < 80;
    }

    /**
     * In dark mode this is a gentle gradient into `BG`; in light mode both stops are `BG`, so the
     * backdrop is flat.
     */
    public static GradientDrawable backdrop(Context context) {
        return new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{dark() ? Color.rgb(16, 23, 28) : BG, BG}
        );
    }

    /**
     * Same padding on all four sides, converted from dp with the view's own context.
     */
    public static void pad(View view, int paddingDp) {
        int padding = dp(view.getContext(), paddingDp);
        view.setPadding(padding, padding, padding, padding);
    }

    /**
     * `setTextSize` without a unit treats the size as sp. Font padding is turned off, and 2 dp of
     * extra line spacing is added with a multiplier of 1.
     */
    public static TextView text(Context context, String value, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 2), 1f);
        return view;
    }

    public static TextView title(Context context, String value, int sizeSp) {
        TextView view = text(context, value, sizeSp, TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * The `accent` flag picks both the text colour and the background, so `ON_ACCENT` text always
     * sits on the mint gradient. Both `setMinHeight` and `setMinimumHeight` are set because the
     * widget and the base view each keep their own minimum; this holds the button at 48 dp or
     * more.
     */
    public static Button button(Context context, String label, boolean accent) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(accent ? ON_ACCENT : TEXT);
        button.setBackground(accent ? accent(context, 24) : surface(context, 24));
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        return button;
    }

    /**
     * Frame used by `iconButton`. It tells accessibility services it is a button, and it fades to
     * 45% opacity while disabled.
     */
    static final class IconButtonFrame extends FrameLayout {
        IconButtonFrame(Context context) {
            super(context);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo node) {
            super.onInitializeAccessibilityNodeInfo(node);
            node.setClassName(Button.class.getName());
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1f : .45f);
        }
    }

    /**
     * Starts from a plain button, then swaps its background and text colour for selection-driven
     * ones. The selected state is added first because a state list uses the first entry that
     * matches, and the empty state set matches anything. Minimum widths are set to zero and the
     * side padding is cut to 6 dp, so chips can shrink to fit a shared row.
     */
    public static Button chip(Context context, String label, boolean selected) {
        Button button = button(context, label, false);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, shape(context, MINT, 14));
        background.addState(new int[]{}, shape(context, RAISED, 14));
        button.setBackground(background);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{ON_ACCENT, TEXT}
        ));
        button.setSelected(selected);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 6), dp(context, 8), dp(context, 6), dp(context, 8));
        button.setTextSize(13);
        return button;
    }

    /**
     * A width of 0 with weight 1 splits the row's width equally among segments. Each one also gets
     * a 2 dp horizontal and 3 dp vertical margin.
     */
    static void segment(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(row.getContext(), 2), dp(row.getContext(), 3),
                dp(row.getContext(), 2), dp(row.getContext(), 3));
        row.addView(button, params);
    }

    /**
     * Puts the pill surface 6 dp in from each edge. At the 48 dp minimum the drawn area is 36 dp
     * across, smaller than the 24 dp radius doubled, so the corners meet in a round shape.
     */
    public static FrameLayout circleIconButton(Context context, String name, String label,
                                               Runnable action) {
        FrameLayout button = iconButton(context, name, label, action);
        button.setBackground(new InsetDrawable(surface(context, 24), dp(context, 6)));
        return button;
    }

    /**
     * Single-line field on the standard surface background; 11 dp of vertical padding and a 48 dp
     * minimum height give it the same height as buttons.
     */
    public static EditText input(Context context, String hint) {
        EditText field = new EditText(context);
        field.setTextColor(TEXT);
        field.setHintTextColor(MUTED);
        field.setTextSize(15);
        field.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        field.setHint(hint);
        field.setSingleLine(true);
        field.setBackground(surface(context, 16));
        field.setPadding(dp(context, 14), dp(context, 11), dp(context, 14), dp(context, 11));
        field.setMinHeight(dp(context, 48));
        return field;
    }

    /**
     * A corner radius of half the size makes the background round when the frame is square, and
     * outline clipping keeps the initials inside it. The text size is a third of the size with a
     * floor of 14 sp, e.g. 60 dp gives 20 sp and 30 dp gives 14 sp. The full name becomes the
     * content description.
     */
    public static FrameLayout avatar(Context context, String name, int sizeDp) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(shape(context, SOFT, sizeDp / 2));
        frame.setClipToOutline(true);
        TextView initials = title(context, initials(name), Math.max(14, sizeDp / 3));
        initials.setTextColor(MINT);
        initials.setGravity(Gravity.CENTER);
        // -1 by -1 is MATCH_PARENT in both directions, so the centred initials fill the frame.
        frame.addView(initials, new FrameLayout.LayoutParams(-1, -1));
        frame.setContentDescription(name);
        return frame;
    }

    /**
     * Null or blank names give `C`. Otherwise the trimmed name is split on runs of whitespace, and
     * the first code point of the first and last words is kept. `ada  lovelace king` gives `AK`,
     * and a single word gives one letter. Measuring by code points keeps a surrogate pair, such as
     * an emoji, whole.
     */
    public static String initials(String name) {
        if (name == null || name.trim().isEmpty()) return "C";
        String[] parts = name.trim().split("\\s+");
        String first = parts[0];
        int firstLength = first.offsetByCodePoints(0, 1);
        StringBuilder result = new StringBuilder(first.substring(0, firstLength));
        if (parts.length > 1) {
            String last = parts[parts.length - 1];
            int used = last.offsetByCodePoints(0, 1);
            result.append(last.substring(0, used));
        }
        // The root locale keeps the uppercase mapping the same whatever the device language is set
        // to.
        return result.toString().toUpperCase(Locale.ROOT);
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Vertical spacer 1 px wide with its height in dp, added to the end of the parent.
     */
    public static void gap(LinearLayout parent, int height) {
        View space = new View(parent.getContext());
        parent.addView(space, new LinearLayout.LayoutParams(
                1, dp(parent.getContext(), height)));
    }

    /**
     * -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
     */
    public static LinearLayout.LayoutParams match() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Makes a focusable 48 dp minimum touch target with a centred 22 dp icon. The label becomes
     * the content description, while `icon` hides the drawing itself from accessibility, so screen
     * readers announce only the label. Each click runs `action`.
     */
    public static FrameLayout iconButton(Context context, String name, String label,
                                         Runnable action) {
        IconButtonFrame button = new IconButtonFrame(context);
        button.setFocusable(true);
        button.setContentDescription(label);
        button.setMinimumWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        // The layout params given here replace the LinearLayout params that `icon` attached.
        button.addView(icon(context, name, TEXT, 22), new FrameLayout.LayoutParams(
                dp(context, 22), dp(context, 22), Gravity.CENTER));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The LinearLayout params make the icon square at `sizeDp` when it goes straight into a row or
     * column.
     */
    public static View icon(Context context, String name, int color, int sizeDp) {
        IconView icon = new IconView(context, name, color);
        icon.setLayoutParams(new LinearLayout.LayoutParams(
                dp(context, sizeDp), dp(context, sizeDp)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    // Stroke icons drawn on a 24-unit grid, scaled to the view's size.
    private static final class IconView extends View {
        /**
         * Key chosen in `onDraw`; names without a matching case draw a plain circle.
         */
        private final String name;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One path per view, reused on each draw; cases that use it reset it first.
         */
        private final Path path = new Path();

        IconView(Context context, String name, int color) {
            super(context);
            this.name = name;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in grid units and is scaled with the canvas, e.g. 1.7 × 66 / 24 ≈ 4.7
            // px for a 66 px view.
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Saving and later restoring to this count undoes the scale, so it does not carry into
            // whatever the canvas draws next.
            int save = canvas.save();
            // Maps the 0–24 grid onto the view's full width and height separately; a view that is
            // not square stretches the icon.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            switch (name) {
                case "search":
                    canvas.drawCircle(10, 10, 6.5f, paint);
                    line(canvas, 15, 15, 21, 21);
                    break;
                case "send":
                    // Reset so that outlines from earlier draws do not pile up in the reused path.
                    path.reset();
                    path.moveTo(3, 3);
                    path.lineTo(22, 12);
                    path.lineTo(3, 21);
                    path.lineTo(7, 12);
                    path.close();
                    canvas.drawPath(path, paint);
                    line(canvas, 7, 12, 15, 12);
                    break;
                case "attach":
                    path.reset();
                    path.moveTo(8, 13);
                    path.lineTo(15, 6);
                    path.cubicTo(20, 1, 25, 7, 20, 12);
                    path.lineTo(10, 22);
                    // Control points outside the 0–24 grid are allowed; the curve still ends
                    // inside the view.
                    path.cubicTo(5, 27, -1, 20, 4, 15);
                    path.lineTo(15, 4);
                    canvas.drawPath(path, paint);
                    break;
                case "heart":
                    path.reset();
                    path.moveTo(12, 21);
                    path.cubicTo(-5, 10, 6, -1, 12, 7);
                    path.cubicTo(18, -1, 29, 10, 12, 21);
                    canvas.drawPath(path, paint);
                    break;
                case "share":
                    line(canvas, 5, 16, 18, 6);
                    line(canvas, 18, 6, 11, 6);
                    line(canvas, 18, 6, 18, 13);
                    // The arc covers 0 to 180 degrees, the lower half of its oval, forming the
                    // tray under the arrow.
                    canvas.drawArc(3, 11, 21, 24, 0, 180, false, paint);
                    break;
                case "feed":
                    canvas.drawRoundRect(3, 3, 21, 21, 3, 3, paint);
                    line(canvas, 7, 8, 17, 8);
                    line(canvas, 7, 12, 17, 12);
                    line(canvas, 7, 16, 13, 16);
                    break;
                case "bell":
                    // Starts at 180 degrees and sweeps 180, the upper half of its oval, as the
                    // bell's dome.
                    canvas.drawArc(6, 3, 18, 19, 180, 180, false, paint);
                    line(canvas, 6, 11, 5, 18);
                    line(canvas, 18, 11, 19, 18);
                    line(canvas, 5, 18, 19, 18);
                    canvas.drawArc(9, 18, 15, 23, 0, 180, false, paint);
                    break;
                case "channels":
                    line(canvas, 4, 9, 18, 4);
                    line(canvas, 18, 4, 18, 20);
                    line(canvas, 18, 20, 4, 15);
                    line(canvas, 4, 15, 4, 9);
                    line(canvas, 7, 16, 8, 21);
                    line(canvas, 21, 9, 23, 8);
                    line(canvas, 21, 15, 23, 16);
                    break;
                case "groups":
                    canvas.drawCircle(9, 8, 3, paint);
                    canvas.drawArc(3, 13, 15, 23, 185, 170, false, paint);
                    canvas.drawArc(13, 5, 21, 12, 270, 180, false, paint);
                    canvas.drawArc(15, 13, 23, 22, 220, 130, false, paint);
                    break;
                case "video":
                    canvas.drawRoundRect(2, 5, 16, 19, 3, 3, paint);
                    line(canvas, 16, 10, 22, 6);
                    line(canvas, 22, 6, 22, 18);
                    line(canvas, 22, 18, 16, 14);
                    break;
                case "phone":
                    path.reset();
                    path.moveTo(5, 3);
                    path.lineTo(9, 7);
                    path.lineTo(7, 10);
                    path.quadTo(10, 15, 14, 17);
                    path.lineTo(17, 15);
                    path.lineTo(21, 19);
                    path.quadTo(17, 27, 7, 17);
                    path.quadTo(-1, 8, 5, 3);
                    canvas.drawPath(path, paint);
                    break;
                case "eye":
                    path.reset();
                    path.moveTo(2, 12);
                    path.quadTo(12, 1, 22, 12);
                    path.quadTo(12, 23, 2, 12);
                    canvas.drawPath(path, paint);
                    canvas.drawCircle(12, 12, 3, paint);
                    break;
                case "menu":
                    line(canvas, 4, 6, 20, 6);
                    line(canvas, 4, 12, 20, 12);
                    line(canvas, 4, 18, 20, 18);
                    break;
                case "add":
                    line(canvas, 12, 4, 12, 20);
                    line(canvas, 4, 12, 20, 12);
                    break;
                case "chat":
                    canvas.drawRoundRect(3, 3, 21, 18, 5, 5, paint);
                    line(canvas, 8, 18, 5, 22);
                    line(canvas, 5, 22, 5, 17);
                    break;
                case "settings":
                    canvas.drawCircle(12, 12, 7, paint);
                    canvas.drawCircle(12, 12, 2.5f, paint);
                    // Eight spokes, one every 45 degrees, run from the ring at radius 7 out to
                    // radius 10. For i = 2 the angle is π/2, giving a spoke from (12, 19) to (12,
                    // 22).
                    for (int i = 0; i < 8; i++) {
                        double angle = Math.PI * i / 4;
                        line(canvas,
                                12 + (float) Math.cos(angle) * 7,
                                12 + (float) Math.sin(angle) * 7,
                                12 + (float) Math.cos(angle) * 10,
                                12 + (float) Math.sin(angle) * 10);
                    }
                    break;
                case "back":
                    line(canvas, 15, 4, 7, 12);
                    line(canvas, 7, 12, 15, 20);
                    break;
                case "info":
                    canvas.drawCircle(12, 12, 9, paint);
                    line(canvas, 12, 10, 12, 17);
                    // With a 1.7-unit stroke, a circle of radius 0.5 renders as a solid dot.
                    canvas.drawCircle(12, 6.5f, .5f, paint);
                    break;
                case "image":
                    canvas.drawRoundRect(3, 3, 21, 21, 3, 3, paint);
                    canvas.drawCircle(8, 8, 1.5f, paint);
                    line(canvas, 4, 18, 10, 12);
                    line(canvas, 10, 12, 14, 16);
                    line(canvas, 14, 16, 18, 12);
                    line(canvas, 18, 12, 21, 16);
                    break;
                case "shield":
                    path.reset();
                    path.moveTo(12, 2);
                    path.lineTo(21, 6);
                    path.lineTo(20, 14);
                    path.quadTo(18, 20, 12, 23);
                    path.quadTo(6, 20, 4, 14);
                    path.lineTo(3, 6);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case "profile":
                    canvas.drawCircle(12, 7, 4, paint);
                    canvas.drawArc(3, 13, 21, 29, 185, 170, false, paint);
                    break;
                case "pin":
                    path.reset();
                    path.moveTo(8, 3);
                    path.lineTo(17, 3);
                    path.lineTo(16, 10);
                    path.lineTo(20, 14);
                    path.lineTo(5, 14);
                    path.lineTo(9, 10);
                    path.close();
                    canvas.drawPath(path, paint);
                    line(canvas, 12, 14, 12, 22);
                    break;
                case "chevron":
                    line(canvas, 9, 5, 16, 12);
                    line(canvas, 16, 12, 9, 19);
                    break;
                case "more":
                    for (int i = 0; i < 3; i++) {
                        // Three dots centred at x = 5, 12 and 19.
                        canvas.drawCircle(5 + i * 7, 12, .8f, paint);
                    }
                    break;
                default:
                    // Fallback circle for any name not listed above.
                    canvas.drawCircle(12, 12, 8, paint);
                    break;
            }
            canvas.restoreToCount(save);
        }

        /**
         * Every line helper call shares the view's stroke paint, so lines match the circles and
         * paths in width and colour.
         */
        private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }
}
