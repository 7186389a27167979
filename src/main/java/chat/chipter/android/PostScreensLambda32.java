/*
 * Stateless Failure handler that passes each Exception to one static PostScreens method.
 */
package chat.chipter.android;

public final class PostScreensLambda32 implements MainActivity.Failure {

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception e) {
        PostScreens._lambda$loadComposerIdentity$3(e);
    }
}
