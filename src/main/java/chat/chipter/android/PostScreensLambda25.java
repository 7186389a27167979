/*
 * Failure handler that carries a PostScreens instance and a long.
 */
package chat.chipter.android;

public final class PostScreensLambda25 implements MainActivity.Failure {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda25(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception e) {
        // Passes both, followed by the Exception it is given, to a single static PostScreens
        // method.
        PostScreens.m250$r8$lambda$uEIa9bGBqrk27A4HQYsQA_7Ngo(this.f$0, this.f$1, e);
    }
}
