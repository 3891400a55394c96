package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Expands dates into a time hierarchy by the levels a time hint lists, as
 * "[year,quarter,month]": each date becomes the path year, quarter, month, date ("2021",
 * "2021 Q1", "2021-01", then the date as written).
 */
public class TimeExpandOperations {

    /**
     * LEVELS and FIELDS are parallel arrays, one Calendar field per level. Half, quarter and month
     * all share MONTH, and only getMinimalDateStepAmount tells them apart.
     */
    private static final String[] LEVELS = { "year", "half", "quarter", "month", "week", "day" };
    private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH,
        Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH };

    /**
     * The levels of the hint, from the top; "half_year" counts as "half".
     */
    static ArrayList<String> levels(String hint) {
        ArrayList<String> levels = new ArrayList<String>();
        if (hint == null) {
            return levels;
        }
        String text = hint.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "").replace("half_year", "half");
        // LEVELS drives the outer loop, so the result is always top-down whatever order the hint
        // gives. "[month,year]" yields year, month. Unknown tokens are dropped and a repeated
        // level is kept once.
        for (String level : LEVELS) {
            for (String token : text.split(",")) {
                if (token.trim().equals(level) && !levels.contains(level)) {
                    levels.add(level);
                }
            }
        }
        return levels;
    }

    /**
     * The path of a date from the top level of the hint down to the date itself.
     */
    public static String[] dateHierarchyTree(Calendar date, String hint, String baseDate) {
        ArrayList<String> path = new ArrayList<String>();
        int year = date.get(Calendar.YEAR);
        // Calendar months are 0-based, so January becomes 1 here.
        int month = date.get(Calendar.MONTH) + 1;
        for (String level : levels(hint)) {
            switch (level) {
            case "year":
                path.add(String.valueOf(year));
                break;
            case "half":
                path.add(year + " H" + (month <= 6 ? 1 : 2));
                break;
            case "quarter":
                // May gives (5 - 1) / 3 + 1 = 2, so "2021 Q2". Months 10 to 12 give Q4.
                path.add(year + " Q" + ((month - 1) / 3 + 1));
                break;
            case "month":
                path.add(String.format("%d-%02d", year, month));
                break;
            case "week":
                // Where supported the week year is used, so a late December day that falls in week
                // 1 is labelled with the next year.
                path.add(String.format("%d W%02d", date.isWeekDateSupported() ? date.getWeekYear() : date.get(Calendar.YEAR),
                    date.get(Calendar.WEEK_OF_YEAR)));
                break;
            default:
                break;
            }
        }
        // The date closes the path unless the last level already produced the same text. With no
        // levels the path is the date alone.
        if (path.isEmpty() || !path.get(path.size() - 1).equals(baseDate)) {
            path.add(baseDate);
        }
        return path.toArray(new String[0]);
    }

    /**
     * The calendar fields of the levels of the hint, from the top; a hint without levels keeps
     * the date column alone, given by its id.
     */
    public static ArrayList<Integer> dateHierarchyTree(String hint, int dateColumnId) {
        ArrayList<Integer> hierarchy = new ArrayList<Integer>();
        for (String level : levels(hint)) {
            hierarchy.add(field(level));
        }
        if (hierarchy.isEmpty()) {
            hierarchy.add(dateColumnId);
        }
        return hierarchy;
    }

    /**
     * The calendar field of the lowest level of the hint, days when it lists none.
     */
    public static int getMinimalDateStepType(String hint) {
        ArrayList<String> levels = levels(hint);
        if (levels.isEmpty() || levels.contains("day")) {
            return Calendar.DAY_OF_MONTH;
        }
        return field(levels.get(levels.size() - 1));
    }

    /**
     * The number of calendar fields one step of the lowest level of the hint takes.
     */
    public static int getMinimalDateStepAmount(String hint) {
        ArrayList<String> levels = levels(hint);
        if (levels.isEmpty() || levels.contains("day")) {
            return 1;
        }
        switch (levels.get(levels.size() - 1)) {
        case "half":
            // Both of these use the MONTH field, so a half steps six months and a quarter steps
            // three.
            return 6;
        case "quarter":
            return 3;
        default:
            return 1;
        }
    }

    private static int field(String level) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return FIELDS[i];
            }
        }
        return Calendar.DAY_OF_MONTH;
    }
}
