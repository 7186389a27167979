/*
 * Click listener that passes the captured screens and url string, with the clicked view, to
 * PostScreens.openLink.
 */
package chat.chipter.android;

import android.view.View;

public final class PostScreensOpenLinkClick implements View.OnClickListener {
    public final PostScreens screens;
    public final String url;

    public PostScreensOpenLinkClick(PostScreens screens, String url) { this.screens = screens; this.url = url; }
    @Override
    public final void onClick(View v) { PostScreens.openLink(screens, url, v); }
}
