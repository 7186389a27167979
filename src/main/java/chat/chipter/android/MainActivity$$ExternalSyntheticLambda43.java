/*
 * Wraps a captured MainActivity.Work as a Callable. Calling it runs
 * MainActivity._lambda$runRequest$14 on that work and returns that method's result.
 */
package chat.chipter.android;

import java.util.concurrent.Callable;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda43 implements Callable {
    public final /* synthetic */ MainActivity.Work f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda43(MainActivity.Work work) {
        this.f$0 = work;
    }

    @Override
    public final Object call() throws Exception {
        return MainActivity._lambda$runRequest$14(this.f$0);
    }
}
