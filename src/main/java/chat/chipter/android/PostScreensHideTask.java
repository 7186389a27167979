/*
 * Runnable that calls PostScreens.hidePost with the captured screens and id whenever it runs.
 */
package chat.chipter.android;

public final class PostScreensHideTask implements Runnable {
    public final PostScreens screens;
    public final long id;

    public PostScreensHideTask(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void run() { PostScreens.hidePost(screens, id); }
}
