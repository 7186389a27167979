/*
 * Click listener that forwards a stored ChannelScreens instance and JSONObject, plus the clicked
 * View, to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class ChannelScreensLambda44 implements View.OnClickListener {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda44(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void onClick(View view) {
    ChannelScreens.m74$r8$lambda$aD_jozVmecEuiXNR88BjgEIWnE(this.f$0, this.f$1, view);
  }
}
