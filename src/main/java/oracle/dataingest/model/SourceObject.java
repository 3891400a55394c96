package oracle.dataingest.model;

/**
 * A source table to copy: its owner and name, the database link it is read over, the name of the
 * target table and whether the copy only previews its SQL.
 */
public class SourceObject {

    private String owner;
    private String name;
    private String targetObjectName;
    private String dblink;
    private boolean previewSQLMode;

    /**
     * Fields start null, and previewSQLMode starts false, until set.
     */
    public SourceObject() {
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name of the target table, the source name when none was given.
     */
    public String getTargetObjectName() {
        // Both null and an empty target name fall back to the source name, which may itself be
        // null.
        return targetObjectName == null || targetObjectName.isEmpty() ? name : targetObjectName;
    }

    public String getDblink() {
        return dblink;
    }

    public boolean isPreviewSQLMode() {
        return previewSQLMode;
    }
}
