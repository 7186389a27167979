/*
 * Click listener wrapping a Runnable. Each click passes the Runnable and the clicked View to
 * MainActivity._lambda$settingRow$49.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda53 implements View.OnClickListener {
    public final /* synthetic */ Runnable f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda53(Runnable runnable) {
        this.f$0 = runnable;
    }

    @Override
    public final void onClick(View view) {
        MainActivity._lambda$settingRow$49(this.f$0, view);
    }
}
