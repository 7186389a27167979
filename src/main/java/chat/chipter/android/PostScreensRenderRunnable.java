/*
 * Stateless Runnable that calls the static PostScreens.renderDefault when run.
 */
package chat.chipter.android;

public final class PostScreensRenderRunnable implements Runnable {
    @Override
    public final void run() { PostScreens.renderDefault(); }
}
