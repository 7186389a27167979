/*
 * Runnable that calls PostScreens.refreshList with the screens and id fixed at construction
 * whenever it runs.
 */
package chat.chipter.android;

public final class PostScreensRefreshListTask implements Runnable {
    public final PostScreens screens;
    public final long id;

    public PostScreensRefreshListTask(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void run() { PostScreens.refreshList(screens, id); }
}
