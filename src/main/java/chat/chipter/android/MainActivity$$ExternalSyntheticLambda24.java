/*
 * Callable holding a MainActivity and a MainActivity.ImageSlot. Call returns, as a raw Object,
 * whatever a static MainActivity method yields for the pair, and passes any exception to the
 * caller.
 */
package chat.chipter.android;

import java.util.concurrent.Callable;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda24 implements Callable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.ImageSlot f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda24(MainActivity mainActivity, MainActivity.ImageSlot imageSlot) {
        this.f$0 = mainActivity;
        this.f$1 = imageSlot;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        return MainActivity.$r8$lambda$tXHHSit38jDABt_yMB7t_op2o3Y(this.f$0, this.f$1);
    }
}
