package oracle.dataingest.metadata.model;

/**
 * The database link the source is read over; an empty name reads the local database.
 */
public class CloudDatabaseLink {

    private final String name;

    public CloudDatabaseLink(String name) {
        // A null name is kept as empty, so appendDBLinkName never appends "@null".
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    /**
     * The object name read over the link: "EMP" becomes EMP@LINK, and stays EMP without a link.
     */
    public String appendDBLinkName(String objectName) {
        return name.isEmpty() ? objectName : objectName + "@" + name;
    }
}
