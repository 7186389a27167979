/*
 * A Runnable that calls composePersonalPost on the MainActivity it was given at construction; it
 * holds no NativeSections reference.
 */
package chat.chipter.android;

public final class NativeSections$$ExternalSyntheticLambda22 implements Runnable {
    public final MainActivity f$0;

    public NativeSections$$ExternalSyntheticLambda22(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void run() {
        this.f$0.composePersonalPost();
    }
}
