/*
 * Click listener that keeps one MainActivity and forwards it, together with the clicked View, to a
 * single static MainActivity method on every click.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda31 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda31(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$ICjjz70U81QKFVcZKFWKnPeyvVQ(this.f$0, view);
    }
}
