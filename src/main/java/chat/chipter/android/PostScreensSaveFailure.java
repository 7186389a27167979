/*
 * Failure callback passing an exception, with the captured screens and id, to
 * PostScreens.onSaveFailure.
 */
package chat.chipter.android;

public final class PostScreensSaveFailure implements MainActivity.Failure {
    public final PostScreens screens;
    public final long id;

    public PostScreensSaveFailure(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void accept(Exception t) { PostScreens.onSaveFailure(screens, id, t); }
}
