/*
 * Records the spatial settings of one table's geometry column or function expression: its
 * dimensions, spatial reference id and spatial index. The table is fixed at construction, and the
 * other values start empty or null until their setters are called. Dimensions are inner-class
 * objects that add themselves to their definition's list when built, so each must be made through
 * a definition instance, as in def.new TableDimension().
 */
package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.List;

/**
 * The spatial metadata of a geometry column (or function) of a table: its dimensions, spatial
 * reference id and spatial index.
 */
public class SpatialColumnDefObject {

    /**
     * The owning table is final, so a definition never moves to another table.
     */
    private final Table table;
    /**
     * Only the TableDimension constructor adds to this list. getDimensions hands out the list
     * itself, so a caller's changes alter the definition.
     */
    private final List<TableDimension> dimensions = new ArrayList<TableDimension>();
    private Column spatialColumn;
    private boolean function = false;
    private String funcExpression = "";
    private Index spatialIndex;
    private String systemID = "";

    public SpatialColumnDefObject(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public List<TableDimension> getDimensions() {
        return dimensions;
    }

    public Column getSpatialColumn() {
        return spatialColumn;
    }

    public void setSpatialColumn(Column spatialColumn) {
        this.spatialColumn = spatialColumn;
    }

    public boolean isFunction() {
        return function;
    }

    public void setFunction(boolean function) {
        this.function = function;
    }

    public String getFuncExpression() {
        return funcExpression;
    }

    public void setFuncExpression(String funcExpression) {
        this.funcExpression = funcExpression;
    }

    public void setSpatialIndex(Index spatialIndex) {
        this.spatialIndex = spatialIndex;
    }

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    /**
     * One dimension of the geometry: name, bounds and tolerance. A new dimension is added to the
     * definition that makes it.
     */
    public class TableDimension {

        private String name = "";
        private String lowBoundary = "";
        private String upperBoundary = "";
        private String tolerance = "";

        public TableDimension() {
            // A new dimension joins the end of its definition's list, so list order is creation
            // order. Building one is enough to register it.
            dimensions.add(this);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setLowBoundary(String lowBoundary) {
            this.lowBoundary = lowBoundary;
        }

        public void setUpperBoundary(String upperBoundary) {
            this.upperBoundary = upperBoundary;
        }

        public void setTolerance(String tolerance) {
            this.tolerance = tolerance;
        }
    }
}
