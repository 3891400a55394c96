package oracle.schema.analysis.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time periods of date hints.
 */
public class TimeOps {

    public static final long DAY_MS = 24L * 60 * 60 * 1000;
    public static final long WEEK_MS = 7 * DAY_MS;
    public static final long MONTH_MS = 31 * DAY_MS;
    public static final long QUARTER_MS = 92 * DAY_MS;
    public static final long HALF_YEAR_MS = 184 * DAY_MS;
    public static final long YEAR_MS = 366 * DAY_MS;

    /**
     * The length of the largest period a hint names ("[year,month]" names a year), 0 when it
     * names none.
     */
    public static long getMinimalTimeRangeRequired(String hint) {
        if (hint == null) {
            return 0;
        }
        String text = hint.toLowerCase(Locale.ROOT);
        // "half_year" also contains "year", so it is excluded here to reach the half-year check
        // below. Checks run largest first, so a hint naming several periods gets the largest.
        if (text.contains("year") && !text.contains("half_year")) {
            return YEAR_MS;
        }
        if (text.contains("half")) {
            return HALF_YEAR_MS;
        }
        if (text.contains("quarter") || text.contains("qtr")) {
            return QUARTER_MS;
        }
        if (text.contains("month")) {
            return MONTH_MS;
        }
        if (text.contains("week")) {
            return WEEK_MS;
        }
        if (text.contains("day")) {
            return DAY_MS;
        }
        return 0;
    }

    /**
     * Widens the first and last date, in place, to the start and end of the periods they fall in:
     * the periods of the range, or of the step between dates when that is longer.
     */
    public static void modifyLastAndFirstDatesOfPeriod(long timeRange, long timeStep, Calendar first, Calendar last) {
        if (first == null || last == null) {
            return;
        }
        long period = Math.max(timeRange, timeStep);
        // Each threshold sits a few days under its constant, so shorter real periods still match:
        // a 365-day year, a 181-day half, a 90-day quarter, a 28-day February.
        if (period >= YEAR_MS - DAY_MS * 2) {
            first.set(Calendar.MONTH, Calendar.JANUARY);
            last.set(Calendar.MONTH, Calendar.DECEMBER);
        } else if (period >= HALF_YEAR_MS - DAY_MS * 3) {
            first.set(Calendar.MONTH, first.get(Calendar.MONTH) / 6 * 6);
            // Day 1 is set before the month so a day like 31 cannot roll over: Aug 31 moved to
            // September would become Oct 1.
            last.set(Calendar.DAY_OF_MONTH, 1);
            last.set(Calendar.MONTH, last.get(Calendar.MONTH) / 6 * 6 + 5);
        } else if (period >= QUARTER_MS - DAY_MS * 3) {
            first.set(Calendar.MONTH, first.get(Calendar.MONTH) / 3 * 3);
            last.set(Calendar.DAY_OF_MONTH, 1);
            last.set(Calendar.MONTH, last.get(Calendar.MONTH) / 3 * 3 + 2);
        } else if (period >= MONTH_MS - DAY_MS * 3) {
            // whole months: only the days move
        } else if (period >= WEEK_MS) {
            first.set(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek());
            // The day before the first day of the week, in 1..7: Sunday (1) gives Saturday (7),
            // Monday (2) gives Sunday (1).
            int lastDayOfWeek = (last.getFirstDayOfWeek() + 5) % 7 + 1;
            while (last.get(Calendar.DAY_OF_WEEK) != lastDayOfWeek) {
                last.add(Calendar.DAY_OF_MONTH, 1);
            }
            return;
        } else {
            return;
        }
        // Only the year, half, quarter and month cases reach here; the week case has already
        // returned.
        first.set(Calendar.DAY_OF_MONTH, 1);
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
