package oracle.schema.analysis.charDistribution;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;

/**
 * Guesses the date and time format of a column from the characters its values hold at each
 * position, counted from the left. Values of one length whose positions hold digits or one
 * separator each give a shape such as 9999-99-99, which names a format: yyyy-MM-dd. A two digit
 * group whose first digit goes above 1 is a day, not a month. Quarters (2021Q1, Q1 2021) keep
 * their Q.
 */
public class AnalyzeColumnCharDistributionDateTime {

    private static final char DIGIT = '9';
    private static final char MIXED = '?';

    private final ColumnDataAttribute cda;

    public AnalyzeColumnCharDistributionDateTime(ColumnDataAttribute cda) {
        this.cda = cda;
    }

    /**
     * The format of the values, null when they have none.
     */
    public StringBuilder getTimeDateFormat() {
        // Null when there is no attribute, no distribution or no counted value.
        if (cda == null || cda.getCharDistr() == null || cda.getValCnt() <= 0) {
            return null;
        }
        CharacterDistributionArrays left = cda.getCharDistr().getlJ();
        int positions = CharacterDistributionArrays.analysisChars;
        // Only the first analysisChars positions are ever seen, so all three arrays are sized by
        // it.
        char[] shape = new char[positions];
        char[] firstChars = new char[positions];
        long[] counts = new long[positions];
        int length = 0;
        for (CharDistribution d : left.distr) {
            int p = d.pos;
            counts[p] += d.cnt;
            length = Math.max(length, p + 1);
            // Digits collapse to '9' and letters are upper-cased, so 'q1' and 'Q1' give the same
            // shape.
            char kind = Character.isDigit(d.c) ? DIGIT : Character.toUpperCase(d.c);
            // 0 marks a position not seen yet.
            if (shape[p] == 0) {
                shape[p] = kind;
                firstChars[p] = d.c;
            } else if (shape[p] != kind) {
                shape[p] = MIXED;
            } else if (kind == DIGIT && d.c > firstChars[p]) {
                firstChars[p] = d.c;
            }
        }
        // values of one length only
        for (int p = 0; p < length; p++) {
            // A position with a smaller count than position 0 means some values end early, e.g.
            // counts 10,10,4 give null.
            if (counts[p] != counts[0] || shape[p] == MIXED) {
                return null;
            }
        }
        // Values of analysisChars characters or more were cut short, so their shape is not
        // complete.
        if (length == 0 || length >= positions) {
            return null;
        }
        String pattern = patternOf(new String(shape, 0, length), firstChars);
        return pattern == null ? null : new StringBuilder(pattern);
    }

    private static String patternOf(String shape, char[] highestDigit) {
        switch (shape) {
        case "9999-99-99":
            return "yyyy-MM-dd";
        case "9999/99/99":
            return "yyyy/MM/dd";
        case "9999.99.99":
            return "yyyy.MM.dd";
        case "99999999":
            // The year must start with 0 to 2 and the month with 0 or 1, e.g. 20211231 passes
            // while 31122021 fails on both.
            return highestDigit[0] <= '2' && highestDigit[4] <= '1' ? "yyyyMMdd" : null;
        case "9999":
            return highestDigit[0] <= '2' ? "yyyy" : null;
        case "9999-99":
            return "yyyy-MM";
        case "99/99/9999":
        case "99-99-9999":
        case "99.99.9999": {
            // In these shapes index 2 and index 5 hold the same separator.
            char separator = shape.charAt(2);
            // a first group above 12 is the day
            String first = highestDigit[0] > '1' ? "dd" : "MM";
            // E.g. values up to 31/12/2021 give dd/MM/yyyy, while values whose first digit never
            // exceeds 1 give MM/dd/yyyy.
            String second = first.equals("dd") ? "MM" : "dd";
            return first + separator + second + separator + "yyyy";
        }
        case "99:99:99":
            return "HH:mm:ss";
        case "99:99":
            return "HH:mm";
        case "9999-99-99 99:99:99":
            return "yyyy-MM-dd HH:mm:ss";
        case "9999-99-99 99:99":
            return "yyyy-MM-dd HH:mm";
        case "9999-99-99 99:99:99.999":
            return "yyyy-MM-dd HH:mm:ss.SSS";
        case "9999Q9":
            // The quoted 'Q' is literal text and the bare Q is the quarter of the year.
            return "yyyy'Q'Q";
        case "9999-Q9":
            return "yyyy-'Q'Q";
        case "9999 Q9":
            return "yyyy 'Q'Q";
        case "Q9 9999":
            return "'Q'Q yyyy";
        case "Q9-9999":
            return "'Q'Q-yyyy";
        default:
            return null;
        }
    }

    /**
     * True when every non-empty value parses with the format.
     */
    public boolean verifyTimeFormat(StringBuilder tdf, HashMap<String, Integer> columnValues) {
        if (tdf == null || tdf.length() == 0 || columnValues == null || columnValues.isEmpty()) {
            return false;
        }
        DateTimeFormatter formatter;
        try {
            // A pattern that ofPattern rejects means the format does not fit.
            formatter = DateTimeFormatter.ofPattern(tdf.toString());
        } catch (IllegalArgumentException e) {
            return false;
        }
        boolean any = false;
        for (Map.Entry<String, Integer> value : columnValues.entrySet()) {
            String text = value.getKey();
            if (text == null || text.trim().isEmpty()) {
                // Blank values are skipped and do not count towards a match.
                continue;
            }
            try {
                // Values are trimmed before parsing, and a single failure rejects the format.
                formatter.parse(text.trim());
                any = true;
            } catch (DateTimeParseException e) {
                return false;
            }
        }
        // False when every value was blank.
        return any;
    }
}
