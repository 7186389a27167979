/*
 * MainActivity.Failure callback that captures a ChannelScreens, two long values, a Button, a
 * Runnable array and a PickerBinding. accept passes all six, then the received Exception, to a
 * static ChannelScreens method. The two longs sit apart in the argument list, first and last after
 * the screen, and share a type, so swapping them at construction would still type-check.
 */
package chat.chipter.android;

import android.widget.Button;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda15 implements MainActivity.Failure {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ Runnable[] f$3;
    public final /* synthetic */ PickerBinding f$4;
    public final /* synthetic */ long f$5;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda15(ChannelScreens channelScreens, long j, Button button, Runnable[] runnableArr, PickerBinding pickerBinding, long j2) {
        this.f$0 = channelScreens;
        this.f$1 = j;
        this.f$2 = button;
        this.f$3 = runnableArr;
        this.f$4 = pickerBinding;
        this.f$5 = j2;
    }

    @Override
    public final void accept(Exception exc) {
        ChannelScreens.m61$r8$lambda$B4H7fk_kJ7TS4GLxdOdsdN9v94(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, exc);
    }
}
