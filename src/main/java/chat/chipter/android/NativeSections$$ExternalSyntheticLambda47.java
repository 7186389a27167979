/*
 * Turns a MainActivity into a LongConsumer: each long it accepts is passed as an item id to
 * openGalleryItem on that same activity.
 */
package chat.chipter.android;

import java.util.function.LongConsumer;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda47 implements LongConsumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda47(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void accept(long itemId) {
        this.f$0.openGalleryItem(itemId);
    }
}
