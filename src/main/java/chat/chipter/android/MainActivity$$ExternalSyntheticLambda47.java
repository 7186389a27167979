/*
 * Stateless Runnable that calls MainActivity._lambda$shell$8 each time it runs.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda47 implements Runnable {
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda47() {
    }

    @Override
    public final void run() {
        MainActivity._lambda$shell$8();
    }
}
