/*
 * Runnable that calls PostScreens.reloadComments with the screens and id fixed at construction
 * whenever it runs.
 */
package chat.chipter.android;

public final class PostScreensReloadTask implements Runnable {
    public final PostScreens screens;
    public final long id;

    public PostScreensReloadTask(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void run() { PostScreens.reloadComments(screens, id); }
}
