/*
 * Runnable that keeps one PostScreens instance and, each time it runs, passes that instance to a
 * static PostScreens method.
 */
package chat.chipter.android;

public final /* synthetic */ class PostScreens$$ExternalSyntheticLambda9 implements Runnable {
    public final /* synthetic */ PostScreens f$0;

    public /* synthetic */ PostScreens$$ExternalSyntheticLambda9(PostScreens postScreens) {
        this.f$0 = postScreens;
    }

    public final void run() {
        PostScreens.$r8$lambda$1Z8i91fj0TYBmP5GM02IaKshBL4(this.f$0);
    }
}
