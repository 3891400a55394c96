package oracle.dataingest.model;

/**
 * A source column and the target column it is copied to.
 */
public class SourceTargetColumnMapperObject {

    private final String sourceColumn;
    private final String targetColumn;

    /**
     * The names are held as given, with no quoting or case change.
     */
    public SourceTargetColumnMapperObject(String sourceColumn, String targetColumn) {
        this.sourceColumn = sourceColumn;
        this.targetColumn = targetColumn;
    }

    public String getSourceColumn() {
        return sourceColumn;
    }

    public String getTargetColumn() {
        return targetColumn;
    }
}
