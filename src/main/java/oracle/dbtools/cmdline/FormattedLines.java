package oracle.dbtools.cmdline;

/**
 * Writes text into a buffer wrapped at word boundaries, for help and listings on the console.
 */
public class FormattedLines {

    /**
     * @param out the buffer the lines are appended to
     */
    public FormattedLines(final StringBuilder out) {
        this.out = out;
    }

    /**
     * Writes the text wrapped at {@code width} columns, continuation lines indented to the
     * description column, and ends the line.
     *
     * @param line the text
     * @param width the most characters on each line
     */
    public void displayFormattedLine(final String line, final int width) {
        // Passing the margin as the cursor makes the text always open on a new line at column 33.
        // A 10-character text then ends at column 43 before the final newline.
        displayFormattedLine(line, width, DESCRIPTION_MARGIN, DESCRIPTION_MARGIN);
        out.append(NEW_LINE);
    }

    /**
     * Writes the text from a new line, starting at column {@code margin}.
     *
     * @param line the text
     * @param width the most characters on each line after the margin
     * @param margin the column every line starts at
     * @return the column after the last character written
     */
    public int displayFormattedLine(final String line, final int width, final int margin) {
        // A cursor of 0 never forces a new line; the text starts after padding to the margin.
        return displayFormattedLine(line, width, margin, 0);
    }

    /**
     * Writes the text starting at column {@code margin} of the current line, the cursor being at
     * column {@code cursor}. When the cursor is already at or past the margin, the text starts on
     * a new line. Continuation lines start at the margin.
     *
     * @param line the text
     * @param width the most characters on each line after the margin
     * @param margin the column every line starts at
     * @param cursor the column the current line has reached
     * @return the column after the last character written
     */
    public int displayFormattedLine(final String line, final int width, final int margin, final int cursor) {
        int column = cursor;
        // The column > 0 check keeps a margin of 0 at column 0 from emitting an empty first line.
        if (column > 0 && column >= margin) {
            out.append(NEW_LINE);
            column = 0;
        }
        column = pad(column, margin);

        final String text = line == null ? "" : line;
        boolean first = true;
        // The -1 limit keeps trailing empty pieces, so "a\n" yields a second line holding only
        // margin padding.
        for (final String paragraph : text.split("\n", -1)) {
            if (!first) {
                out.append(NEW_LINE);
                column = pad(0, margin);
            }
            first = false;
            int used = 0;
            for (final String word : paragraph.split(" ")) {
                // Runs of spaces split into empty words, which are skipped, so they collapse to
                // one space.
                if (word.isEmpty()) {
                    continue;
                }
                // The used > 0 guard puts a word longer than width alone on its line, exceeding
                // width.
                if (used > 0 && used + 1 + word.length() > width) {
                    out.append(NEW_LINE);
                    column = pad(0, margin);
                    used = 0;
                }
                if (used > 0) {
                    out.append(' ');
                    used++;
                    column++;
                }
                out.append(word);
                used += word.length();
                column += word.length();
            }
        }
        return column;
    }

    /**
     * Writes the text wrapped at {@value #PAGE_WIDTH} columns, each line ended.
     *
     * @param line the text
     */
    public void displaySplitLine(final String line) {
        displayFormattedLine(line, PAGE_WIDTH, 0, 0);
        out.append(NEW_LINE);
    }

    private int pad(final int column, final int margin) {
        int at = column;
        // Does nothing when the column is already at or past the margin.
        while (at < margin) {
            out.append(' ');
            at++;
        }
        return at;
    }

    private final StringBuilder out;

    /**
     * Matches the 33-column padding Help uses before descriptions.
     */
    private static final int DESCRIPTION_MARGIN = 33;
    private static final String NEW_LINE = "\n";
    private static final int PAGE_WIDTH = 75;
}
