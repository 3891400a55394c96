package oracle.analysis.oav;

/**
 * One time level expanded from a date column, with its date format.
 */
public class OavApexViewExpansion {
    /**
     * The level name plus a time suffix, e.g. ORDER_DATE_MONTH, paired with format MON-YYYY.
     */
    private String name;
    private String format;

    public OavApexViewExpansion() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
