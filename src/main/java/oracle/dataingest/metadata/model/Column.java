package oracle.dataingest.metadata.model;

/**
 * A column of a source or target table as the data dictionary describes it, with the name it
 * takes in the target, its byte length when its characters are expanded for the target character
 * set, and its NOT NULL constraint.
 */
public class Column {

    /** A column of the source table. */
    public static final int SOURCE_COLUMN = 1;
    /** A column of the target table. */
    public static final int TARGET_COLUMN = 2;

    private final String name;
    private String dataType;
    private Integer dataLength;
    private Integer charLength;
    private Integer dataScale;
    private Integer dataPrecision;
    private String charUsed;
    private Integer columnId;
    private Boolean nullable;
    private Boolean hasDefaultValue;
    private Integer expandedByteLength;
    private String targetColumnName;
    private boolean isCreateTable;
    /**
     * Zero until setColumnType is called, which is neither SOURCE_COLUMN nor TARGET_COLUMN.
     */
    private int columnType;
    private boolean isNotNullConstraint;
    /**
     * Boxed, so a column whose NOT NULL states were never set reads as null rather than false.
     * Once a state is set, its getter never returns null again.
     */
    private Boolean isValidated;
    private Boolean isRely;

    /**
     * A column known by its name only, as a member of a constraint.
     */
    public Column(String name) {
        // Only the name is set; every other field stays null, false or zero.
        this.name = name;
    }

    public Column(String name, String dataType, Integer dataLength, Integer charLength, Integer dataScale,
                  Integer dataPrecision, String charUsed, Integer columnId, Boolean nullable,
                  Boolean hasDefaultValue, Integer expandedByteLength) {
        this.name = name;
        this.dataType = dataType;
        this.dataLength = dataLength;
        this.charLength = charLength;
        this.dataScale = dataScale;
        this.dataPrecision = dataPrecision;
        this.charUsed = charUsed;
        this.columnId = columnId;
        this.nullable = nullable;
        this.hasDefaultValue = hasDefaultValue;
        // Other fields, such as the target name and the constraint states, are set later through
        // their setters.
        this.expandedByteLength = expandedByteLength;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setExpandedByteLength(Integer expandedByteLength) {
        this.expandedByteLength = expandedByteLength;
    }

    public void setTargetColumnName(String targetColumnName) {
        this.targetColumnName = targetColumnName;
    }

    public void setIsCreateTable(boolean isCreateTable) {
        this.isCreateTable = isCreateTable;
    }

    /**
     * SOURCE_COLUMN or TARGET_COLUMN.
     */
    public int getColumnType() {
        return columnType;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    /**
     * A primitive, so it reads false until set, unlike the validated and rely states.
     */
    public boolean getIsNotNullConstraint() {
        return isNotNullConstraint;
    }

    public void setIsNotNullConstraint(boolean isNotNullConstraint) {
        this.isNotNullConstraint = isNotNullConstraint;
    }

    /**
     * Whether the NOT NULL constraint is validated, null when not known.
     */
    public Boolean getIsValidated() {
        return isValidated;
    }

    public void setIsValidated(boolean isValidated) {
        this.isValidated = isValidated;
    }

    /**
     * Whether the NOT NULL constraint is in RELY state, null when not known.
     */
    public Boolean getIsRely() {
        return isRely;
    }

    public void setIsRely(boolean isRely) {
        this.isRely = isRely;
    }
}
