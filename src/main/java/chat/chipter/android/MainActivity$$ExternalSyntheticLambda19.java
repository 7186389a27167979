/*
 * Runnable carrying one MainActivity; run delegates straight to a static MainActivity method with
 * that activity, so the running thread does the work.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda19 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda19(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$UPqbI3M6blvHgHl16SY6RboVAXM(this.f$0);
    }
}
