/*
 * Runnable bound to one MainActivity at construction; run forwards that activity to a single
 * static MainActivity method on whichever thread executes it.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda2(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$08NedLXErSm6uRjGmfffmqbcGck(this.f$0);
    }
}
