/*
 * Click listener that captures a ChannelScreens instance, three EditText fields, a Switch, two
 * booleans around a JSONObject, and an AlertDialog, and passes all nine plus the clicked View to a
 * static ChannelScreens method.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;

public final class ChannelScreensLambda53 implements View.OnClickListener {
  public final ChannelScreens f$0;

  public final EditText f$1;

  public final EditText f$2;

  public final EditText f$3;

  public final Switch f$4;

  public final boolean f$5;

  public final JSONObject f$6;

  public final boolean f$7;

  public final AlertDialog f$8;

  /**
   * Views, JSONObject and dialog are held by reference, so the static method receives the live
   * objects with whatever state they have at click time.
   */
  public ChannelScreensLambda53(ChannelScreens screens, EditText firstInput, EditText secondInput, EditText thirdInput, Switch toggle, boolean firstFlag, JSONObject json, boolean secondFlag, AlertDialog dialog) {
    this.f$0 = screens;
    this.f$1 = firstInput;
    this.f$2 = secondInput;
    this.f$3 = thirdInput;
    this.f$4 = toggle;
    this.f$5 = firstFlag;
    this.f$6 = json;
    this.f$7 = secondFlag;
    this.f$8 = dialog;
  }
  
  @Override
  public final void onClick(View view) {
    ChannelScreens.m69$r8$lambda$UKvwTm224giDmPeFwfjuBH7oho(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
  }
}
