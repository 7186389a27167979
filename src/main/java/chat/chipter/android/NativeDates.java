/*
 * Formats epoch milliseconds with a SimpleDateFormat pattern in the uk-UA locale, building a new
 * formatter on every call.
 */
package chat.chipter.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class NativeDates {
    private NativeDates() {
    }

    static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, new Locale("uk", "UA")).format(new Date(millis));
    }
}
