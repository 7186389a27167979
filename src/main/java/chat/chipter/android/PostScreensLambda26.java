/*
 * Runnable binding a PostScreens instance to a long.
 */
package chat.chipter.android;

public final class PostScreensLambda26 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda26(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // On each run both values go to one static PostScreens method.
        PostScreens.m242$r8$lambda$PzZbzkRtFa_eZLjarNQ7dD7yg(this.f$0, this.f$1);
    }
}
