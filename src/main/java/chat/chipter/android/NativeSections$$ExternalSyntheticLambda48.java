/*
 * Defers a NativeSections call that involves a ProfileMediaGrid, three longs and a LinearLayout,
 * fixing every value at construction and passing them unchanged, in constructor order, to a static
 * NativeSections method when run executes.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda48 implements Runnable {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ ProfileMediaGrid f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ LinearLayout f$5;

    /**
     * Order matters here: first, second and third land in f$2, f$3 and f$4 and reach the target in
     * that sequence, so reordering them here shifts every long argument.
     */
    public /* synthetic */ NativeSections$$ExternalSyntheticLambda48(NativeSections nativeSections, ProfileMediaGrid profileMediaGrid, long first, long second, long third, LinearLayout linearLayout) {
        this.f$0 = nativeSections;
        this.f$1 = profileMediaGrid;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = third;
        this.f$5 = linearLayout;
    }

    public final void run() {
        NativeSections.$r8$lambda$98L8qdK5rWWDwGf0C_SZUNrhCIQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
