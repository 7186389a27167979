/*
 * Builds the About screen entirely in code: a themed column padded by the system window insets
 * holds a scrolling column with a back button, logo, app version and three notice buttons. Each
 * button reads one text file from the assets licenses folder and shows it in a scrollable,
 * selectable dialog, or shows a short error dialog when reading fails. Layout pieces, colors and
 * the dark or light dialog style all come from the Ui helpers.
 */
package chat.chipter.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Shows app information and the bundled license notices. */
public final class AboutActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.applyTheme(this);
        LinearLayout root = Ui.column(this);
        root.setBackground(Ui.backdrop(this));
        setContentView(root);
        // The listener is attached after setContentView, and the root's padding then follows
        // whatever insets the window reports.
        applySafeAreaPadding(root);

        ScrollView scroll = new ScrollView(this);
        // -1 is MATCH_PARENT for both dimensions, so the scroll view fills the root inside its
        // inset padding.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 20);
        scroll.addView(content);

        LinearLayout top = Ui.row(this);
        top.addView(Ui.iconButton(this, "back", "Назад", this::finish));
        top.addView(Ui.title(this, "Про застосунок", 20));
        content.addView(top, Ui.match());
        Ui.gap(content, 28);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_chipter);
        logo.setContentDescription("Логотип Chipter");
        content.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 56f), Ui.dp(this, 56f)));
        Ui.gap(content, 16);
        content.addView(Ui.title(this, "Chipter для Android", 23));
        Ui.gap(content, 10);
        String version = "";
        // If the package lookup throws, version stays empty and the label shows only the prefix
        // followed by a space.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        content.addView(Ui.text(this, "Версія " + version + "\nТвоя спільнота поруч", 14, Ui.MUTED));
        Ui.gap(content, 20);
        content.addView(Ui.text(this, "Chipter — частина екосистеми ORBITA LABS", 14, Ui.MUTED), Ui.match());
        Ui.gap(content, 16);
        Ui.gap(content, 24);

        Button assistant = Ui.button(this, "Ліцензії", false);
        content.addView(assistant, Ui.match());
        // The argument is a file name relative to the licenses asset folder; each of the three
        // buttons opens a different file.
        assistant.setOnClickListener(v -> license("webrtc-sdk-packaging-MIT.txt"));
        Ui.gap(content, 12);
        Button licenses = Ui.button(this, "Сторонні компоненти", false);
        content.addView(licenses, Ui.match());
        licenses.setOnClickListener(v -> license("WEBRTC-third-party-notices.md"));
        Button zxing = Ui.button(this, "QR-коди · ліцензія", false);
        content.addView(zxing, Ui.match());
        zxing.setOnClickListener(v -> license("zxing-LICENSE.txt"));
    }

    /** Pads the root by the system window insets so content stays clear of the system bars. */
    private void applySafeAreaPadding(LinearLayout root) {
        // Padding is reset on every inset dispatch, so it tracks changes such as rotation; the
        // insets are returned unconsumed, so child views still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    private void license(String asset) {
        // Try-with-resources closes both streams even when building the dialog throws.
        try (InputStream in = getAssets().open("licenses/" + asset);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the whole file is decoded at once, so a
            // UTF-8 character split across two chunks still decodes correctly.
            for (int read; (read = in.read(buffer)) != -1; out.write(buffer, 0, read));
            ScrollView scroll = new ScrollView(this);
            TextView text = Ui.text(this, new String(out.toByteArray(), StandardCharsets.UTF_8), 12, Ui.TEXT);
            Ui.pad(text, 20);
            text.setTextIsSelectable(true);
            scroll.addView(text);
            // The dialog style follows Ui.dark(), and the error dialog below picks its style the
            // same way.
            new AlertDialog.Builder(this, Ui.dark() ? R.style.ChipterDialogTheme_Dark : R.style.ChipterDialogTheme_Light)
                    .setTitle("Ліцензії відкритого ПЗ")
                    .setView(scroll)
                    .setPositiveButton("Готово", null)
                    .show();
        } catch (Exception exception) {
            // Any exception, such as a missing asset or a read error, lands here and shows a short
            // message instead of the notice.
            new AlertDialog.Builder(this, Ui.dark() ? R.style.ChipterDialogTheme_Dark : R.style.ChipterDialogTheme_Light)
                    .setMessage("Не вдалося відкрити ліцензію.")
                    .setPositiveButton("Готово", null).show();
        }
    }
}
