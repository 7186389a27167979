/*
 * Runnable that captures a MainActivity, an int, a TextView, an Exception and a Button. On run it
 * passes them in that order to one static MainActivity method.
 */
package chat.chipter.android;

import android.widget.Button;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda35 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ TextView f$2;
    /**
     * Holds an exception object as data, and run only forwards it as an argument.
     */
    public final /* synthetic */ Exception f$3;
    public final /* synthetic */ Button f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda35(MainActivity mainActivity, int i, TextView textView, Exception exc, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = textView;
        this.f$3 = exc;
        this.f$4 = button;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.m146$r8$lambda$5C75F9XG0LJnJ5pfUl9QiIZ5PA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
