/*
 * Runnable that fixes seven values at construction: a MainActivity, an ImageView, an Object, an
 * int, a long, an ImageSlot and a Bitmap. Run passes them in field order to one static
 * MainActivity method.
 */
package chat.chipter.android;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda25 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ImageView f$1;
    public final /* synthetic */ Object f$2;
    /**
     * The int and long are copied by value, so a run executed later still sees the numbers from
     * creation time.
     */
    public final /* synthetic */ int f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ MainActivity.ImageSlot f$5;
    public final /* synthetic */ Bitmap f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda25(MainActivity mainActivity, ImageView imageView, Object obj, int i, long j, MainActivity.ImageSlot imageSlot, Bitmap bitmap) {
        this.f$0 = mainActivity;
        this.f$1 = imageView;
        this.f$2 = obj;
        this.f$3 = i;
        this.f$4 = j;
        this.f$5 = imageSlot;
        this.f$6 = bitmap;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$t8lsld6pFcRbIeNIs2oQjuCF1tE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
