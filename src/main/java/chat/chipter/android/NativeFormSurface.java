/*
 * Turns a showing AlertDialog into a full-screen page that reuses the dialog's own views. It moves
 * the content and the positive and negative buttons out of their parents and builds a column of
 * back bar, divider, scrollable body and optional footer. It then installs the column as the
 * dialog's content and stretches the window to fill the screen. Because the same button objects
 * are moved, their click handling stays with the dialog.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Keeps real form controls as live views while replacing the dialog chrome with a full-screen
 * page and a back bar.
 */
final class NativeFormSurface {
    private NativeFormSurface() {}

    /**
     * A view can have only one parent, and addView on a view that still has one would fail.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static void present(MainActivity activity, AlertDialog dialog, View content, String title,
            boolean persistentAction) {
        // A dialog that is not showing, or has no window, is left untouched.
        if (!dialog.isShowing() || dialog.getWindow() == null) {
            return;
        }
        Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        detach(content);
        if (action != null) {
            detach(action);
        }
        if (cancel != null) {
            detach(cancel);
        }

        LinearLayout page = Ui.column(activity);
        page.setBackgroundColor(Ui.BG);
        page.setFitsSystemWindows(true);

        LinearLayout bar = Ui.row(activity);
        bar.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 4),
                Ui.dp(activity, 12), Ui.dp(activity, 4));
        // Prefers the negative button so the dialog's own cancel handling runs, then the positive
        // button, and only then dialog.cancel().
        bar.addView(Ui.iconButton(activity, "back", "Назад", () -> {
            Button target = cancel != null ? cancel : action;
            if (target != null) {
                target.performClick();
            } else {
                dialog.cancel();
            }
        }));
        TextView heading = Ui.title(activity, title, 19);
        heading.setMaxLines(2);
        // Zero width with weight 1 lets the title take the rest of the row and wrap to two lines.
        bar.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(bar, Ui.match());

        View divider = new View(activity);
        divider.setBackgroundColor(Ui.LINE);
        page.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 1)));

        // Content that is not already a ScrollView or an ImageView is wrapped in a ScrollView;
        // height 0 with weight 1 fills the space between bar and footer.
        View body = content;
        if (!(body instanceof android.widget.ScrollView)
                && !(body instanceof android.widget.ImageView)) {
            android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
            scroll.setFillViewport(false);
            scroll.addView(body);
            body = scroll;
        }
        page.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Without persistentAction the positive button stays detached and is not shown, though the
        // back bar can still click it when there is no negative button.
        if (persistentAction && action != null) {
            LinearLayout footer = Ui.column(activity);
            footer.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 10),
                    Ui.dp(activity, 16), Ui.dp(activity, 12));
            footer.setBackgroundColor(Ui.BG);
            action.setAllCaps(false);
            action.setTextColor(Ui.ON_ACCENT);
            action.setTextSize(15);
            action.setSingleLine(false);
            action.setMinHeight(Ui.dp(activity, 48));
            action.setMinimumHeight(Ui.dp(activity, 48));
            action.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 10),
                    Ui.dp(activity, 16), Ui.dp(activity, 10));
            action.setBackground(Ui.accent(activity, 26));
            footer.addView(action, Ui.match());
            page.addView(footer, Ui.match());
        }

        // Replaces the dialog's whole layout, including its title and button panels.
        dialog.setContentView(page);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Ui.BG));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.FILL);
        // Resizing on keyboard open shrinks the body so the footer stays visible; dimming is
        // cleared because the page covers the screen.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
