/*
 * Copies the fields of an AutoCubeDim into a serializable snapshot, and rebuilds a new AutoCubeDim
 * from it in generateAutoCubeDim. Lists and arrays are copied in both directions, so the snapshot
 * and the dimensions it meets share no list or array. The ColumnType array is cloned shallowly, so
 * its elements are shared. A null list or array stays null, except two fields. dimGenColumns
 * becomes an empty list in the snapshot, and a null FKColumnNumber comes back as { 0 }.
 */
package oracle.schema.analysis.customization;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.ColumnType;

/**
 * A snapshot of a dimension table joined to a fact table, kept with the compact designation of
 * the fact table and turned back into an AutoCubeDim.
 */
public class DimCompactDesignation implements Serializable {
    /**
     * Fixed, so stored snapshots stay readable while the field layout is compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String query;
    private final String essbaseQuery;
    private final String essbaseConnection;
    private final ArrayList<String> genNames;
    private final ArrayList<String> colNames;
    private final ArrayList<ArrayList<Integer>> dimGenColumns;
    private final int[] attribute;
    private final int[] wasAlias;
    private final String dimJoin;
    private final String dimName;
    private final int[] fKColumnNumber;
    private final ArrayList<String> attNames;
    private final ColumnType[] columnTypes;
    private final int[] uniqCount;
    private final ArrayList<String> headerText;
    private final int parentColumnId;
    private final boolean isConstarain;
    private final String essbaseTopDimensionMemberName;
    private final String tableName;

    public DimCompactDesignation(AutoCubeDim dim) {
        query = dim.query;
        essbaseQuery = dim.essbaseQuery;
        essbaseConnection = dim.essbaseConnection;
        genNames = copy(dim.genNames);
        colNames = copy(dim.colNames);
        // Always non-null in the snapshot, even when the dimension had none, which lets
        // generateAutoCubeDim iterate it without a check.
        dimGenColumns = new ArrayList<ArrayList<Integer>>();
        if (dim.dimGenColumns != null) {
            for (ArrayList<Integer> hierarchy : dim.dimGenColumns) {
                // Each inner list is copied on its own, and a null entry stays null, so the
                // positions of the entries are kept.
                dimGenColumns.add(hierarchy == null ? null : new ArrayList<Integer>(hierarchy));
            }
        }
        // clone gives the snapshot its own array; later changes to the dimension's array do not
        // reach it.
        attribute = dim.attribute == null ? null : dim.attribute.clone();
        wasAlias = dim.wasAlias == null ? null : dim.wasAlias.clone();
        dimJoin = dim.dimJoin;
        dimName = dim.dimName;
        fKColumnNumber = dim.FKColumnNumber == null ? null : dim.FKColumnNumber.clone();
        attNames = copy(dim.attNames);
        // A shallow clone: the array is new, but its ColumnType elements are the same objects.
        columnTypes = dim.columnTypes == null ? null : dim.columnTypes.clone();
        uniqCount = dim.uniqCount == null ? null : dim.uniqCount.clone();
        headerText = copy(dim.headerText);
        parentColumnId = dim.parentColumnId;
        isConstarain = dim.isConstarain;
        essbaseTopDimensionMemberName = dim.essbaseTopDimensionMemberName;
        // Read through the getter and written back through setTableName in generateAutoCubeDim.
        tableName = dim.getTableName();
    }

    /**
     * Returns null for null, else a new list with the same elements in the same order.
     */
    private static ArrayList<String> copy(ArrayList<String> list) {
        return list == null ? null : new ArrayList<String>(list);
    }

    /**
     * Every call builds a fresh dimension with fresh copies, so two dimensions made from one
     * snapshot share no list or array.
     */
    public AutoCubeDim generateAutoCubeDim() {
        AutoCubeDim dim = new AutoCubeDim();
        dim.query = query;
        dim.essbaseQuery = essbaseQuery;
        dim.essbaseConnection = essbaseConnection;
        dim.genNames = copy(genNames);
        dim.colNames = copy(colNames);
        // The rebuilt dimension always gets a list here, empty when the snapshot's list is empty.
        dim.dimGenColumns = new ArrayList<ArrayList<Integer>>();
        for (ArrayList<Integer> hierarchy : dimGenColumns) {
            dim.dimGenColumns.add(hierarchy == null ? null : new ArrayList<Integer>(hierarchy));
        }
        dim.attribute = attribute == null ? null : attribute.clone();
        dim.wasAlias = wasAlias == null ? null : wasAlias.clone();
        dim.dimJoin = dimJoin;
        dim.dimName = dimName;
        // Unlike the other arrays, a missing key column array does not come back as null but as
        // the single entry 0.
        dim.FKColumnNumber = fKColumnNumber == null ? new int[] { 0 } : fKColumnNumber.clone();
        dim.attNames = copy(attNames);
        dim.columnTypes = columnTypes == null ? null : columnTypes.clone();
        dim.uniqCount = uniqCount == null ? null : uniqCount.clone();
        dim.headerText = copy(headerText);
        dim.parentColumnId = parentColumnId;
        dim.isConstarain = isConstarain;
        dim.essbaseTopDimensionMemberName = essbaseTopDimensionMemberName;
        // Set through the setter, just as it was read through getTableName.
        dim.setTableName(tableName);
        return dim;
    }
}
