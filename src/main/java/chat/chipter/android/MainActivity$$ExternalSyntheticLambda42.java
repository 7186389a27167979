/*
 * Runnable binding a MainActivity, an int and an Exception at construction. Run passes the three
 * in that order to one static MainActivity method and only forwards the exception as an argument.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda42 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Exception f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda42(MainActivity mainActivity, int i, Exception exc) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = exc;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.m149$r8$lambda$F5V0o2fsg95tEAMRdo6oB5YDsg(this.f$0, this.f$1, this.f$2);
    }
}
