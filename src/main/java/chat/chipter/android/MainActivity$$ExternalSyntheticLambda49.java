/*
 * Click listener bound to an activity and a string fixed at creation. Each click forwards both,
 * plus the clicked View, to a static MainActivity method.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda49 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda49(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$1Z6hj7jPS0Ls37N98yiXdKBFlg4(this.f$0, this.f$1, view);
    }
}
