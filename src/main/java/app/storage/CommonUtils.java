/*
 * Parsing helpers that map bad input to 0 or to an invalid result rather than throwing.
 */
package app.storage;

import android.text.TextUtils;

public class CommonUtils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Null, empty or non-numeric text gives 0, and so do values beyond int range, because parseInt
     * throws for them.
     */
    public static int parseIntOrZero(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Whole days between two millisecond times, in either order.
    public static int daysBetween(long time1, long time2) {
        // Division truncates, so 47 hours apart gives 1.
        return (int) (Math.abs(time1 - time2) / DAY_MILLIS);
    }

    // True when the text is not "id,token" with a positive numeric id.
    public static boolean isInvalidSession(String session) {
        if (TextUtils.isEmpty(session)) {
            return true;
        }
        String[] parts = session.split(",");
        // "1,2,3" has three parts and "0,b" has a zero id. split drops trailing empty parts, so
        // "42," gives one part and is invalid.
        return parts.length != 2 || parseIntOrZero(parts[0]) <= 0;
    }
}
