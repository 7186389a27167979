/*
 * Failure callback passing an exception, with the captured screens and id, to
 * PostScreens.onFetchFailure.
 */
package chat.chipter.android;

public final class PostScreensFetchFailure implements MainActivity.Failure {
    public final PostScreens screens;
    public final long id;

    public PostScreensFetchFailure(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void accept(Exception t) { PostScreens.onFetchFailure(screens, id, t); }
}
