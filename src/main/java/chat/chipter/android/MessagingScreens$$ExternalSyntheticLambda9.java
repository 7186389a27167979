/*
 * LongFunction that maps a long to whatever a static MessagingScreens method returns when called
 * with the captured MessagingScreens and that long.
 */
package chat.chipter.android;

import java.util.function.LongFunction;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda9 implements LongFunction {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda9(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // java.util.function.LongFunction
    public final Object apply(long j) {
        // The raw LongFunction type means callers receive Object and must cast the result.
        return MessagingScreens.$r8$lambda$Alj0IzaQ3MGKolwhKGF1I6HC750(this.f$0, j);
    }
}
