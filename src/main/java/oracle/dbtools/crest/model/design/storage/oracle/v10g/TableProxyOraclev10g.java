/*
 * Extends the Oracle table proxy for 10g with supplemental logging: a list of log groups and four
 * flags for all, primary key, unique and foreign key columns. It also finds the LOB storage that
 * belongs to one of this table's columns by scanning the design's shared LOB storage set.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.SupplementalLogGroup;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;

/**
 * Storage properties of a table on Oracle Database 10g and later, with supplemental logging.
 */
public class TableProxyOraclev10g extends TableProxyOracle {

    /**
     * Final and created with the proxy, so getLoggingGroups never returns null and always returns
     * the same list.
     */
    private final List<SupplementalLogGroup> loggingGroups = new ArrayList<SupplementalLogGroup>();
    /**
     * The four flags start false and have setters only in this class.
     */
    private boolean supplementalLogALL = false;
    private boolean supplementalLogPK = false;
    private boolean supplementalLogUK = false;
    private boolean supplementalLogFK = false;

    public TableProxyOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setSupplementalLogALL(boolean supplementalLogALL) {
        this.supplementalLogALL = supplementalLogALL;
    }

    public void setSupplementalLogPK(boolean supplementalLogPK) {
        this.supplementalLogPK = supplementalLogPK;
    }

    public void setSupplementalLogUK(boolean supplementalLogUK) {
        this.supplementalLogUK = supplementalLogUK;
    }

    public void setSupplementalLogFK(boolean supplementalLogFK) {
        this.supplementalLogFK = supplementalLogFK;
    }

    /**
     * The supplemental log groups of the table.
     */
    public List<SupplementalLogGroup> getLoggingGroups() {
        // Returns the live list, not a copy, so callers add and remove groups directly on this
        // table.
        return loggingGroups;
    }

    /**
     * The LOB storage defined for the column of this table, or null.
     */
    public LobStorageOracle getLobStorageForColumn(String columnName) {
        // A null column name, or a design that is not a StorageDesignOracle, gives null without
        // scanning.
        if (columnName == null || !(getStorageDesign() instanceof StorageDesignOracle)) {
            return null;
        }
        // Scans the whole LOB storage set of the design in order, since it is kept per design and
        // not per table.
        java.util.Iterator it = ((StorageDesignOracle) getStorageDesign()).getLobStorageSet().iterator();
        while (it.hasNext()) {
            LobStorageOracle ls = (LobStorageOracle) it.next();
            // The table must be this exact proxy, compared by reference, and the column name
            // matches ignoring case. The first match is returned, so for columns LOB_DATA and
            // lob_data a search for "Lob_Data" returns whichever comes first.
            if (ls.getTable() == this && columnName.equalsIgnoreCase(ls.getColumn())) {
                return ls;
            }
        }
        return null;
    }
}
