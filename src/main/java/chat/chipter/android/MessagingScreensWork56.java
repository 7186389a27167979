/*
 * Work carrying a screens object, a boolean, seven long time values, a MessageTimeline, a
 * visible-item count and an index, all fixed at construction. Its run method returns the
 * JSONObject that MessagingScreens.work56 builds from them, and exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensWork56 implements MainActivity.Work {
    public final MessagingScreens screens;
    public final boolean flag;
    public final long time1;
    public final long time2;
    public final long time3;
    public final long time4;
    public final long time5;
    public final long time6;
    public final MessageTimeline timeline;
    public final int visibleItems;
    public final long time7;
    public final int index;

    /**
     * All the time parameters are longs, so the compiler cannot catch a swap among them. The order
     * given here must match the order run passes them to work56.
     */
    public MessagingScreensWork56(MessagingScreens screens, boolean flag, long time1, long time2, long time3, long time4, long time5, long time6, MessageTimeline timeline, int visibleItems, long time7, int index) {
        this.screens = screens;
        this.flag = flag;
        this.time1 = time1;
        this.time2 = time2;
        this.time3 = time3;
        this.time4 = time4;
        this.time5 = time5;
        this.time6 = time6;
        this.timeline = timeline;
        this.visibleItems = visibleItems;
        this.time7 = time7;
        this.index = index;
    }

    @Override
    public JSONObject run() throws Exception {
        return MessagingScreens.work56(this.screens, this.flag, this.time1, this.time2, this.time3, this.time4, this.time5, this.time6, this.timeline, this.visibleItems, this.time7, this.index);
    }
}
