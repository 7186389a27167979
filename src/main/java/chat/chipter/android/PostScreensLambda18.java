/*
 * Runnable that holds a PostScreens instance and a long.
 */
package chat.chipter.android;

public final class PostScreensLambda18 implements Runnable {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda18(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Hands both to a static PostScreens method each time run is invoked.
        PostScreens.$r8$lambda$H6Fyn7pCqG4g1DQuno3GS9oo7_4(this.f$0, this.f$1);
    }
}
