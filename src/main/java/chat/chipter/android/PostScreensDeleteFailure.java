/*
 * Failure callback that reports an exception to PostScreens.onDeleteFailure along with the screens
 * and id captured at construction.
 */
package chat.chipter.android;

public final class PostScreensDeleteFailure implements MainActivity.Failure {
    public final PostScreens screens;
    public final long id;

    public PostScreensDeleteFailure(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void accept(Exception t) { PostScreens.onDeleteFailure(screens, id, t); }
}
