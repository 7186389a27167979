/*
 * Dialog button listener bound to a MainActivity.AnonymousClass2 instance and an
 * IncomingCallCoordinator.Preview. Each click forwards those two, with the dialog and button
 * index, to a static method on that nested class.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$2$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity.AnonymousClass2 f$0;
    public final /* synthetic */ IncomingCallCoordinator.Preview f$1;

    public /* synthetic */ MainActivity$2$$ExternalSyntheticLambda0(MainActivity.AnonymousClass2 outer, IncomingCallCoordinator.Preview preview) {
        this.f$0 = outer;
        this.f$1 = preview;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.AnonymousClass2.m174$r8$lambda$iXoBJA5nMjD6oQWmpCXEx2qNIo(this.f$0, this.f$1, dialogInterface, i);
    }
}
