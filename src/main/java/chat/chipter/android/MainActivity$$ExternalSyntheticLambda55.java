/*
 * Runnable that holds one MainActivity and, every time it runs, passes that activity to a static
 * MainActivity method.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda55 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda55(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.m144$r8$lambda$qTZSLD6CGsBQIpyobOH6Wv10M8(this.f$0);
    }
}
