/*
 * LongConsumer that holds a long array and a TextView. Each accept passes the array, the view and
 * the supplied long value to ChannelScreens._lambda$compose$60 and returns nothing.
 */
package chat.chipter.android;

import android.widget.TextView;

import java.util.function.LongConsumer;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda110 implements LongConsumer {
    public final /* synthetic */ long[] f$0;
    public final /* synthetic */ TextView f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda110(long[] jArr, TextView textView) {
        this.f$0 = jArr;
        this.f$1 = textView;
    }

    @Override
    public final void accept(long j) {
        ChannelScreens._lambda$compose$60(this.f$0, this.f$1, j);
    }
}
