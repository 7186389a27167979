/*
 * Runnable that binds an activity, an int, a Map, a TextView and a Button, and on run passes them
 * to a static MainActivity method.
 */
package chat.chipter.android;

import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda58 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Map f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ Button f$4;

    /**
     * The Map is stored by reference, so changes made to it after construction are visible when
     * run executes.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda58(MainActivity mainActivity, int i, Map map, TextView textView, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = map;
        this.f$3 = textView;
        this.f$4 = button;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$ui5twdcdkZUfxU9eVUQR3RyaPMc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
