/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package id.pritafen.dianpieseshaoffline;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * ms as "m:ss": whole minutes (any number of digits) and two-digit seconds, e.g. 0 and 999
     * give "0:00", 65000 gives "1:05", 754000 gives "12:34".
     */
    public static String format(int ms) {
        // Integer division drops the leftover milliseconds, and minutes are not capped at 59, so
        // 3600000 gives 60:00. Locale.US keeps ASCII digits.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
