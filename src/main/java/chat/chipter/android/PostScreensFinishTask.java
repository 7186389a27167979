/*
 * Runnable that calls PostScreens.finishAction with the screens and id captured at construction
 * each time it runs.
 */
package chat.chipter.android;

public final class PostScreensFinishTask implements Runnable {
    public final PostScreens screens;
    public final long id;

    public PostScreensFinishTask(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void run() { PostScreens.finishAction(screens, id); }
}
