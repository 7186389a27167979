/*
 * Runnable capturing a MainActivity, an int, a long, an Exception, a String and a Runnable. Run
 * passes them unchanged, in that order, to one static MainActivity method.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda38 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    /**
     * These primitive values are copied at construction, so a run that executes later still sees
     * these exact numbers.
     */
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ Exception f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda38(MainActivity mainActivity, int i, long j, Exception exc, String str, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = exc;
        this.f$4 = str;
        this.f$5 = runnable;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$GsJu8IXaprSpXPiFUGj0VYS7VXo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
