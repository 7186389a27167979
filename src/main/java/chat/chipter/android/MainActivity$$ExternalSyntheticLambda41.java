/*
 * Runnable binding a MainActivity and an int captured by value at construction. Run hands both to
 * a static MainActivity method, so every run uses the same int.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda41 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda41(MainActivity mainActivity, int i) {
        this.f$0 = mainActivity;
        this.f$1 = i;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.m155$r8$lambda$oisfpxp5cFOAPPoEsDzCgjJWBM(this.f$0, this.f$1);
    }
}
