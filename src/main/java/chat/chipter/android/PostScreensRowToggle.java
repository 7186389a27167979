/*
 * Click listener forwarding the captured screens, layout, two ids and a Consumer, plus the clicked
 * view, to PostScreens.toggleRow.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.LinearLayout;

import java.util.function.Consumer;

public final class PostScreensRowToggle implements View.OnClickListener {
    public final PostScreens screens;
    public final LinearLayout layout;
    public final long id;
    public final long id1;
    public final Consumer callback;

    /**
     * The constructor takes id then id1 and toggleRow receives them in the same order, so swapping
     * the arguments here swaps them there.
     */
    public PostScreensRowToggle(PostScreens screens, LinearLayout layout, long id, long id1, Consumer callback) { this.screens = screens; this.layout = layout; this.id = id; this.id1 = id1; this.callback = callback; }
    @Override
    public final void onClick(View v) { PostScreens.toggleRow(screens, layout, id, id1, callback, v); }
}
