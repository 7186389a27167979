/*
 * Runnable that captures a MainActivity, an ImageView, an Object and an ImageSlot, and on run
 * hands all four, in the same order, to one static MainActivity method.
 */
package chat.chipter.android;

import android.widget.ImageView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda26 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ImageView f$1;
    public final /* synthetic */ Object f$2;
    /**
     * Stored as a reference, so the target sees the slot's state at the time run executes.
     */
    public final /* synthetic */ MainActivity.ImageSlot f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda26(MainActivity mainActivity, ImageView imageView, Object obj, MainActivity.ImageSlot imageSlot) {
        this.f$0 = mainActivity;
        this.f$1 = imageView;
        this.f$2 = obj;
        this.f$3 = imageSlot;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$KDbJF1eyoT4B5cua5OIxvpcE5Jg(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
