/*
 * Runnable that captures a MainActivity, an ImageView and an Object, and passes all three in that
 * order to one static MainActivity method when run.
 */
package chat.chipter.android;

import android.widget.ImageView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda23 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ImageView f$1;
    /**
     * Typed as Object, so any value fits here.
     */
    public final /* synthetic */ Object f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda23(MainActivity mainActivity, ImageView imageView, Object obj) {
        this.f$0 = mainActivity;
        this.f$1 = imageView;
        this.f$2 = obj;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$J3VYGu6_7Chawg7ojSykK4yLtzE(this.f$0, this.f$1, this.f$2);
    }
}
