/*
 * MainActivity.Failure handler holding a PostScreens instance.
 */
package chat.chipter.android;

public final class PostScreensLambda13 implements MainActivity.Failure {
    public final /* synthetic */ PostScreens f$0;

    public /* synthetic */ PostScreensLambda13(PostScreens postScreens) {
        this.f$0 = postScreens;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception e) {
        // Forwards that instance and the reported Exception to a static PostScreens method.
        PostScreens.$r8$lambda$vzCwW1Ay3uTCZViDlu5qLtiaoVM(this.f$0, e);
    }
}
