/*
 * Stateless Runnable that calls the static PostScreens.editPost when run.
 */
package chat.chipter.android;

public final class PostScreensEditRunnable implements Runnable {
    @Override
    public final void run() { PostScreens.editPost(); }
}
