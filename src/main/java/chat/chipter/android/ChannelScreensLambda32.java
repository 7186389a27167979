/*
 * Click listener that captures nine values at construction (a ChannelScreens instance, an
 * EditText, two longs around a long array, an int, two Buttons and a PickerBinding) and passes
 * them all, plus the clicked View, to one static ChannelScreens method.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class ChannelScreensLambda32 implements View.OnClickListener {
  public final ChannelScreens f$0;

  public final EditText f$1;

  public final long f$2;

  /**
   * Stored by reference, so the static method receives the array's current elements, not a copy.
   */
  public final long[] f$3;

  public final long f$4;

  public final int f$5;

  public final Button f$6;

  public final PickerBinding f$7;

  public final Button f$8;

  public ChannelScreensLambda32(ChannelScreens screens, EditText input, long firstValue, long[] values, long secondValue, int index, Button button, PickerBinding binding, Button otherButton) {
    this.f$0 = screens;
    this.f$1 = input;
    this.f$2 = firstValue;
    this.f$3 = values;
    this.f$4 = secondValue;
    this.f$5 = index;
    this.f$6 = button;
    this.f$7 = binding;
    this.f$8 = otherButton;
  }
  
  @Override
  public final void onClick(View view) {
    ChannelScreens.m84$r8$lambda$zenBd4mF0RzbZt_MvKUvY_u3Bs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
  }
}
