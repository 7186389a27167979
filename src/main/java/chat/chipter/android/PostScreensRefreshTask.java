/*
 * Runnable that calls PostScreens.refreshPost with the screens and id fixed at construction
 * whenever it runs.
 */
package chat.chipter.android;

public final class PostScreensRefreshTask implements Runnable {
    public final PostScreens screens;
    public final long id;

    public PostScreensRefreshTask(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void run() { PostScreens.refreshPost(screens, id); }
}
