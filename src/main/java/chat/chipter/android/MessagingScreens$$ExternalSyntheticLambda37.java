/*
 * Stateless FilenameFilter that defers each decision to the static
 * MessagingScreens._lambda$cleanupPrivatePdfCache$0, given the directory and the entry name.
 */
package chat.chipter.android;

import java.io.File;
import java.io.FilenameFilter;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda37 implements FilenameFilter {
    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        return MessagingScreens._lambda$cleanupPrivatePdfCache$0(file, str);
    }
}
