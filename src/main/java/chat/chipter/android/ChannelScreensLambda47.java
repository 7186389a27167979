/*
 * Click listener that captures a ChannelScreens instance, a LinearLayout, a Button, a boolean, a
 * String and a long, and forwards them plus the clicked View to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ChannelScreensLambda47 implements View.OnClickListener {
  public final ChannelScreens f$0;

  public final LinearLayout f$1;

  public final Button f$2;

  /**
   * The boolean, String and long cannot change after construction, so each click forwards the same
   * values.
   */
  public final boolean f$3;

  public final String f$4;

  public final long f$5;

  public ChannelScreensLambda47(ChannelScreens screens, LinearLayout layout, Button button, boolean flag, String text, long value) {
    this.f$0 = screens;
    this.f$1 = layout;
    this.f$2 = button;
    this.f$3 = flag;
    this.f$4 = text;
    this.f$5 = value;
  }
  
  @Override
  public final void onClick(View view) {
    ChannelScreens.m66$r8$lambda$ORVeW9NuJycCmVIgP7e2teVzE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
  }
}
