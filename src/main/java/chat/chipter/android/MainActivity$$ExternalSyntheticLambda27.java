/*
 * Runnable carrying eight values: a MainActivity, an ImageSlot, two int and long pairs, an
 * ImageView and an Object. Run passes them in field order to one static MainActivity method.
 */
package chat.chipter.android;

import android.widget.ImageView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda27 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.ImageSlot f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ ImageView f$6;
    public final /* synthetic */ Object f$7;

    /**
     * Argument order must match the field order used in run. The two ints are f$2 and f$4 and the
     * two longs are f$3 and f$5, each fixed at construction.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda27(MainActivity mainActivity, MainActivity.ImageSlot imageSlot, int i, long j, int i2, long j2, ImageView imageView, Object obj) {
        this.f$0 = mainActivity;
        this.f$1 = imageSlot;
        this.f$2 = i;
        this.f$3 = j;
        this.f$4 = i2;
        this.f$5 = j2;
        this.f$6 = imageView;
        this.f$7 = obj;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.m158$r8$lambda$y92BlLd36WDHOZyoI7Q1TjxnKE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
