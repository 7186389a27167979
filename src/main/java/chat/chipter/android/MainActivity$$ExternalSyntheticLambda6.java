/*
 * Runnable that binds an activity, a DirectSender, a Runnable and a Runnable array, and passes all
 * four to a static MainActivity method when run.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda6 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ DirectSender f$1;
    public final /* synthetic */ Runnable f$2;
    public final /* synthetic */ Runnable[] f$3;

    /**
     * The array is kept by reference, so an element written into it after construction is what the
     * target method sees.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda6(MainActivity mainActivity, DirectSender directSender, Runnable runnable, Runnable[] runnableArr) {
        this.f$0 = mainActivity;
        this.f$1 = directSender;
        this.f$2 = runnable;
        this.f$3 = runnableArr;
    }

    @Override
    public final void run() {
        MainActivity.m156$r8$lambda$pKEMvM0VLYVKusAJ4EqQdAQrwk(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
