/*
 * Runnable that keeps one MainActivity and, when run, hands it to a single static MainActivity
 * method on the thread that calls run.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda15 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda15(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$5c93Fv2fqS4sjXirZTZfu1C_I88(this.f$0);
    }
}
