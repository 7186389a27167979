/*
 * Click listener that forwards the screens object, layout, id and text captured at construction,
 * plus the clicked view, to PostScreens.addTag. The fields are final, so every click repeats the
 * same captured arguments.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.LinearLayout;

public final class PostScreensAddTagClick implements View.OnClickListener {
    public final PostScreens screens;
    public final LinearLayout layout;
    public final long id;
    public final String text;

    public PostScreensAddTagClick(PostScreens screens, LinearLayout layout, long id, String text) { this.screens = screens; this.layout = layout; this.id = id; this.text = text; }
    @Override
    public final void onClick(View v) { PostScreens.addTag(screens, layout, id, text, v); }
}
