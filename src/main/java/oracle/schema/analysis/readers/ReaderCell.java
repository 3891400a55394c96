package oracle.schema.analysis.readers;

import java.math.BigDecimal;

/**
 * One cell of a row read from a sheet, a text file or a query: its text, its column index and
 * its cell type.
 */
public class ReaderCell {

    /**
     * The type of a cell.
     */
    public enum ERCellType {
        BLANK,
        BOOLEAN,
        NUMERIC,
        STRING
    }

    /**
     * Public and not final, so code outside may change the type the constructor chose.
     */
    public ERCellType type;
    private final String formatString;
    private final String value;
    private final int columnIndex;
    private final boolean dateFormatted;

    public ReaderCell(String value, int columnIndex, boolean dateFormatted) {
        this(null, value, columnIndex, dateFormatted);
    }

    /**
     * @param formatString the display format of the cell, may be null
     * @param value the text of the cell, null for an empty cell
     * @param columnIndex the column of the cell in its row
     * @param dateFormatted true for a numeric cell displayed as a date
     */
    public ReaderCell(String formatString, String value, int columnIndex, boolean dateFormatted) {
        this.formatString = formatString;
        this.value = value;
        this.columnIndex = columnIndex;
        this.dateFormatted = dateFormatted;
        // Whitespace-only text is BLANK. "true" or "false" in any case is BOOLEAN. Any other text
        // that is not numeric is STRING.
        if (value == null || value.trim().isEmpty()) {
            type = ERCellType.BLANK;
        } else if (isNumber(value)) {
            type = ERCellType.NUMERIC;
        } else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            type = ERCellType.BOOLEAN;
        } else {
            type = ERCellType.STRING;
        }
    }

    public ERCellType getCellType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getFormatString() {
        return formatString;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public boolean isCellDateFormatted() {
        return dateFormatted;
    }

    /**
     * True when the text is a number without a fraction, such as "12" or "12.0".
     */
    public boolean isInteger() {
        BigDecimal number = toNumber();
        // A zero such as "0.00" counts as an integer by the signum test alone.
        return number != null && (number.signum() == 0 || number.stripTrailingZeros().scale() <= 0);
    }

    /**
     * The number as shown without trailing zeros, "12.0" as "12"; other text as it is.
     */
    public String getCleanNumericDisplayValue() {
        BigDecimal number = toNumber();
        if (number == null) {
            return value == null ? "" : value.trim();
        }
        if (number.signum() == 0) {
            return "0";
        }
        // toPlainString keeps the digits written out: "1000.0" strips to 1E+3, which prints as
        // "1000".
        return number.stripTrailingZeros().toPlainString();
    }

    /**
     * The text of the cell, null for an empty cell.
     */
    @Override
    public String toString() {
        return value;
    }

    private BigDecimal toNumber() {
        if (value == null || !isNumber(value)) {
            return null;
        }
        try {
            // Thousands commas are removed before parsing, so "1,234.50" becomes 1234.50.
            return new BigDecimal(value.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isNumber(String text) {
        // Commas must group exactly three digits. "1,234.5", ".5" and "-2e10" pass, while "1,23",
        // "1,2345" and "1." fail.
        return text.trim().matches("[+-]?(\\d+(,\\d{3})*(\\.\\d+)?|\\.\\d+)([eE][+-]?\\d+)?") && text.matches(".*\\d.*");
    }
}
