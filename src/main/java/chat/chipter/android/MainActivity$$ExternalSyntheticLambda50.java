/*
 * Runnable carrying seven captured values: the activity, an int, two longs, a Work task, a Result
 * callback and a Failure callback. When run, it forwards them in that order to a static
 * MainActivity method.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda50 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ MainActivity.Work f$4;
    public final /* synthetic */ MainActivity.Result f$5;
    public final /* synthetic */ MainActivity.Failure f$6;

    /**
     * The two longs stay in constructor order, so callers must pass them in the order the target
     * method expects.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda50(MainActivity mainActivity, int i, long j, long j2, MainActivity.Work work, MainActivity.Result result, MainActivity.Failure failure) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = j2;
        this.f$4 = work;
        this.f$5 = result;
        this.f$6 = failure;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$FNul4xyzHaduBjG4cIdYfIUP1Kc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
