/*
 * Runnable holding one MainActivity; run calls a single static MainActivity method with it, so the
 * work happens on whichever thread executes run.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda14(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$bybzOZXMTzjehmEeZk_DMQO964o(this.f$0);
    }
}
