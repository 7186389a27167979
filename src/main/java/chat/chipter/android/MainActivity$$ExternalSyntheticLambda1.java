/*
 * Attachment fetch callback that holds one MainActivity.FileFetch. Run passes it to a static
 * MainActivity method and returns that method's byte array, letting any exception reach the
 * caller.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda1 implements AttachmentExporter.Fetch {
    public final /* synthetic */ MainActivity.FileFetch f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1(MainActivity.FileFetch fileFetch) {
        this.f$0 = fileFetch;
    }

    @Override // chat.chipter.android.AttachmentExporter.Fetch
    public final byte[] run() throws Exception {
        return MainActivity._lambda$saveAttachment$13(this.f$0);
    }
}
