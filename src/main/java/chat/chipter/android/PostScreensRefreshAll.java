/*
 * Runnable that calls PostScreens.refreshAll on the captured screens object each time it runs.
 */
package chat.chipter.android;

public final class PostScreensRefreshAll implements Runnable {
    public final PostScreens screens;

    public PostScreensRefreshAll(PostScreens screens) { this.screens = screens; }
    @Override
    public final void run() { PostScreens.refreshAll(screens); }
}
