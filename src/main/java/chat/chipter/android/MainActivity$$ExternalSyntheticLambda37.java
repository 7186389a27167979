/*
 * Runnable that captures a MainActivity, an int, a long, a MainActivity.Result, a JSONObject and a
 * Runnable. On run it forwards all six in field order to one static MainActivity method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda37 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ MainActivity.Result f$3;
    /**
     * Stored by reference, so the target gets the same JSONObject and Runnable the constructor
     * received.
     */
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity mainActivity, int i, long j, MainActivity.Result result, JSONObject jSONObject, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = result;
        this.f$4 = jSONObject;
        this.f$5 = runnable;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.m151$r8$lambda$JbUz4CBst7kmgONwG2PBYUD8IQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
