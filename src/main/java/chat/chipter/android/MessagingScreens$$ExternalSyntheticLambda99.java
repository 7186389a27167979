package chat.chipter.android;

import android.content.DialogInterface;

import java.util.List;

import org.json.JSONObject;

/**
 * Dialog click listener carrying two Lists and a JSONObject; a click forwards them, with the
 * dialog and pressed button index, to a static MessagingScreens method.
 */
public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda99 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ List f$3;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda99(MessagingScreens messagingScreens, List list, JSONObject jSONObject, List list2) {
        this.f$0 = messagingScreens;
        this.f$1 = list;
        this.f$2 = jSONObject;
        this.f$3 = list2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Order is first List, JSONObject, second List; the lists are shared references, so
        // changes made to them before the click are seen by the target.
        MessagingScreens.$r8$lambda$eDA3LPnF1Kyi0xvI9OpTSDjJ3XQ(this.f$0, this.f$1, this.f$2, this.f$3, dialogInterface, i);
    }
}
