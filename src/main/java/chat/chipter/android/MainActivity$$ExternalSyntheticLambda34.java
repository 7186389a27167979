/*
 * Runnable capturing a MainActivity, an int, a long, a String, a JSONArray, a TextView and a
 * Button. When run, it passes all seven in that order to one static MainActivity method.
 */
package chat.chipter.android;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda34 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    /**
     * The int and long are fixed when the Runnable is built, while the JSONArray is held by
     * reference and not copied.
     */
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ JSONArray f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ Button f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda34(MainActivity mainActivity, int i, long j, String str, JSONArray jSONArray, TextView textView, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = str;
        this.f$4 = jSONArray;
        this.f$5 = textView;
        this.f$6 = button;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$gFGoQ2pQL339l2kvYWAXyRiHMuc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
