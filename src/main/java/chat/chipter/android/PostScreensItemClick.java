/*
 * Click listener that passes the captured screens and id, plus the clicked view, to
 * PostScreens.openPost.
 */
package chat.chipter.android;

import android.view.View;

public final class PostScreensItemClick implements View.OnClickListener {
    public final PostScreens screens;
    public final long id;

    public PostScreensItemClick(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void onClick(View v) { PostScreens.openPost(screens, id, v); }
}
