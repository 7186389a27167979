/*
 * Comparator over JSON entries: both arguments are cast to JSONObject and ordered by
 * MessagingScreens._lambda$renderInbox$9.
 */
package chat.chipter.android;

import java.util.Comparator;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda8 implements Comparator {
    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda8() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // A list element that is not a JSONObject throws ClassCastException here.
        return MessagingScreens._lambda$renderInbox$9((JSONObject) obj, (JSONObject) obj2);
    }
}
