/*
 * Runnable holding one MainActivity reference and passing it to a static MainActivity method each
 * time it runs.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda9 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda9(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$x9Lw9XwCaWuhP6HYTsABZ1ARwaw(this.f$0);
    }
}
