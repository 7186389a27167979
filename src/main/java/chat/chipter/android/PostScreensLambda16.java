/*
 * Click listener holding a PostScreens instance, a String array, a TextView and an ImageView.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class PostScreensLambda16 implements View.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ ImageView f$3;

    /**
     * Only the array reference is stored, so any element changes made through it are seen by every
     * later click.
     */
    public /* synthetic */ PostScreensLambda16(PostScreens postScreens, String[] strArr, TextView textView, ImageView imageView) {
        this.f$0 = postScreens;
        this.f$1 = strArr;
        this.f$2 = textView;
        this.f$3 = imageView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each click forwards the four stored values and the clicked View, in that order, to one
        // static PostScreens method.
        PostScreens.$r8$lambda$Hm83yP7gFZm1GAEMN9JHuwZvoPQ(this.f$0, this.f$1, this.f$2, this.f$3, view);
    }
}
