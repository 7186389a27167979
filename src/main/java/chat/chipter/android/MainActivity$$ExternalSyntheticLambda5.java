/*
 * Runnable that captures an activity and a long value and, on run, passes both unchanged to a
 * static MainActivity method, so that call can be posted or scheduled.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda5(MainActivity mainActivity, long j) {
        this.f$0 = mainActivity;
        this.f$1 = j;
    }

    @Override
    public final void run() {
        MainActivity.m145$r8$lambda$3yomK9K_y4kSswtPdOYQ30uohk(this.f$0, this.f$1);
    }
}
