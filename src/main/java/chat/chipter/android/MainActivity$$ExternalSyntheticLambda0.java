/*
 * Click listener that holds one MainActivity and, on each click of its View, passes that activity
 * and the clicked View to a static MainActivity method.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$prt7wWIIxU9pzDtFZKenpBUPjPw(this.f$0, view);
    }
}
