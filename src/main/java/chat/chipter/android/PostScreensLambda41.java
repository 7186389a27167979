/*
 * MainActivity.Failure handler that captures the same kinds of values as its Result counterpart: a
 * PostScreens instance, a LinearLayout, two longs and a Consumer.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import java.util.function.Consumer;

public final class PostScreensLambda41 implements MainActivity.Failure {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ Consumer f$4;

    /**
     * As in the Result counterpart, j goes to f$2 and j2 to f$3, and this order must match the
     * static method.
     */
    public /* synthetic */ PostScreensLambda41(PostScreens postScreens, LinearLayout linearLayout, long j, long j2, Consumer consumer) {
        this.f$0 = postScreens;
        this.f$1 = linearLayout;
        this.f$2 = j;
        this.f$3 = j2;
        this.f$4 = consumer;
    }

    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception e) {
        // Forwards the five stored values, then the reported Exception, to a static PostScreens
        // method.
        PostScreens.$r8$lambda$6aq_V1SWpkKcZahRY0EgumbaFW8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, e);
    }
}
