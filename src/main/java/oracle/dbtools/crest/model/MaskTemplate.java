package oracle.dbtools.crest.model;

/**
 * How a masked column shows its values: a partial mask (function type 0) or a regular expression
 * replacement (function type 1) with its pattern, replacement, position and occurrence.
 */
public class MaskTemplate extends ModelIDObject {

    public static final String TYPE_NAME = "MaskTemplate"; //NOT !10n

    /**
     * Defaults are a partial mask (0), position 1, occurrence 0 and empty texts.
     */
    private int functionType = 0;
    private String pattern = "";
    private String replaceString = "";
    private int position = 1;
    private int occurrence = 0;
    private String matchParameter = "";

    /**
     * Values other than 0 and 1 are stored without a check.
     */
    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setReplaceString(String replaceString) {
        this.replaceString = replaceString;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    public void setMatchParameter(String matchParameter) {
        this.matchParameter = matchParameter;
    }

    /**
     * Changes to mask templates fire no events.
     */
    @Override
    protected void fireChange(ObjectChangeEvent event) {
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // The prefix for mask template ids.
        return "MT"; //NOT !10n
    }
}
