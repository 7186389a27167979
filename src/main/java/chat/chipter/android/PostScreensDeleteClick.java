/*
 * Click listener that calls PostScreens.deleteClick with the captured screens and id plus the view
 * that was clicked.
 */
package chat.chipter.android;

import android.view.View;

public final class PostScreensDeleteClick implements View.OnClickListener {
    public final PostScreens screens;
    public final long id;

    public PostScreensDeleteClick(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void onClick(View v) { PostScreens.deleteClick(screens, id, v); }
}
