package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * The global partitioning of an index: its key columns (ids separated by commas).
 */
public class IndexGlobalPartitionsListOracle extends AbstractStorageObjectOracle {

    private IndexProxyOracle index;
    /**
     * Column ids separated by commas, the form columnNamesToColumnIDs returns.
     */
    private String globalPartColumns = "";

    public IndexGlobalPartitionsListOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public IndexProxyOracle getIndex() {
        return index;
    }

    public void setIndex(IndexProxyOracle index) {
        this.index = index;
    }

    public String getGlobalPartColumns() {
        return globalPartColumns;
    }

    public void setGlobalPartColumns(String globalPartColumns) {
        this.globalPartColumns = globalPartColumns;
    }

    /**
     * The ids of the columns of the indexed table with the given names (comma separated), in the
     * same order; names without a column are left out.
     */
    public String columnNamesToColumnIDs(String names) {
        StringBuilder sb = new StringBuilder();
        // Null names, a null index or an index without a table proxy all give an empty string.
        if (names != null && index != null && index.getTableProxy() != null) {
            for (String name : names.split(",")) {
                // Each name is trimmed, so "A, B" finds both; a repeated name yields its id twice.
                ColumnProxy cp = index.getTableProxy().getColumnProxyByName(name.trim());
                if (cp != null) {
                    // Commas go only between found ids: "A,X,B" with X unknown gives "idA,idB".
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(cp.getObjectID());
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String getObjectTypeName() {
        return "IndexGlobalPartitionsListOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "IGPL"; //NOT !10n
    }
}
