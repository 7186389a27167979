/*
 * Runnable holding a MainActivity and an int copied at construction. Run passes both to a static
 * MainActivity method, so each run sees that same int.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda30 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda30(MainActivity mainActivity, int i) {
        this.f$0 = mainActivity;
        this.f$1 = i;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$4KxaQxbZq_8WhWcsbBRhl0Vwzxk(this.f$0, this.f$1);
    }
}
