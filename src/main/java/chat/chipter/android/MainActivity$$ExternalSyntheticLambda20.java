/*
 * Click listener that holds one MainActivity; every click hands the activity and the clicked View
 * to a single static MainActivity method.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda20 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda20(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.m154$r8$lambda$gQ2fyUvUKSqnOHmnpWR0ycaHs(this.f$0, view);
    }
}
