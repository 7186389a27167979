/*
 * Keeps a NativeSections instance and a JSONObject so that, whenever this Runnable runs, both are
 * handed to a static NativeSections method in that order.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda5(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    public final void run() {
        NativeSections.$r8$lambda$_RJkqsZHzbwAmbP2RbzyAt3CuZ4(this.f$0, this.f$1);
    }
}
