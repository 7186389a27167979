/*
 * Click listener holding an AlertDialog and a Runnable; on click it hands both, with the clicked
 * View, to a static ChannelScreens method, with no ChannelScreens instance involved.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.view.View;

public final class ChannelScreensLambda36 implements View.OnClickListener {
  public final AlertDialog f$0;

  public final Runnable f$1;

  public ChannelScreensLambda36(AlertDialog dialog, Runnable action) {
    this.f$0 = dialog;
    this.f$1 = action;
  }
  
  @Override
  public final void onClick(View view) {
    ChannelScreens._lambda$showChannelMenu$38(this.f$0, this.f$1, view);
  }
}
