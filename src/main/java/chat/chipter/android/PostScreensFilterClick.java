/*
 * Click listener that forwards the captured screens, edit field, id array, layout and id, plus the
 * clicked view, to PostScreens.applyFilter.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class PostScreensFilterClick implements View.OnClickListener {
    public final PostScreens screens;
    public final EditText text;
    /**
     * The array is held by reference, so any write to its elements elsewhere is seen by
     * applyFilter on the next click.
     */
    public final long[] ids;
    public final LinearLayout layout;
    public final long id;

    public PostScreensFilterClick(PostScreens screens, EditText text, long[] ids, LinearLayout layout, long id) { this.screens = screens; this.text = text; this.ids = ids; this.layout = layout; this.id = id; }
    @Override
    public final void onClick(View v) { PostScreens.applyFilter(screens, text, ids, layout, id, v); }
}
