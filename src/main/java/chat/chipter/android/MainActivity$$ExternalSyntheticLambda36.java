/*
 * Callable adapter around a MainActivity.Work. Call hands the Work to a static MainActivity method
 * and returns that method's result as an Object, letting exceptions propagate.
 */
package chat.chipter.android;

import java.util.concurrent.Callable;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda36 implements Callable {
    public final /* synthetic */ MainActivity.Work f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda36(MainActivity.Work work) {
        this.f$0 = work;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        return MainActivity._lambda$request$19(this.f$0);
    }
}
