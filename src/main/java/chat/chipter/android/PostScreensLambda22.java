/*
 * MainActivity.Failure handler that remembers a PostScreens instance and a long.
 */
package chat.chipter.android;

public final class PostScreensLambda22 implements MainActivity.Failure {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda22(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception e) {
        // Forwards both, then the reported Exception, to a static PostScreens method.
        PostScreens.m244$r8$lambda$YR7yBWPWVIerHx0PO2UA9WTjb0(this.f$0, this.f$1, e);
    }
}
