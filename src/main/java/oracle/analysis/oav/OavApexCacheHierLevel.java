package oracle.analysis.oav;

/**
 * One hierarchy and level of a cache tuple: the data is cached aggregated at this level.
 */
public class OavApexCacheHierLevel {
    /**
     * prepareCacheMap puts a table name here and a column name in levelName, matching how levels
     * are registered with the tuple manager.
     */
    private String hierName;
    private String levelName;

    public OavApexCacheHierLevel() {}

    public OavApexCacheHierLevel(String hierName, String levelName) {
        this.hierName = hierName;
        this.levelName = levelName;
    }

    public String getHierName() {
        return hierName;
    }

    public void setHierName(String hierName) {
        this.hierName = hierName;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }
}
