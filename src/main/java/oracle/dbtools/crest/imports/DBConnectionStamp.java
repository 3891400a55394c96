package oracle.dbtools.crest.imports;

/**
 * Records a database connection a relational design was imported from (or is synchronised
 * with), by the connection's name and where it leads.
 */
public class DBConnectionStamp {

    /**
     * These fields start empty and the setters turn null into "", so the getters never return
     * null.
     */
    private String connName = ""; //$NON-NLS-1$
    private String url = ""; //$NON-NLS-1$
    private String user = ""; //$NON-NLS-1$

    public String getConnName() {
        return connName;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user == null ? "" : user; //$NON-NLS-1$
    }

    public void setConnName(String connName) {
        this.connName = connName == null ? "" : connName; //$NON-NLS-1$
    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        // Shows only the connection name, which is "" when unset.
        return connName;
    }
}
