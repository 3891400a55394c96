package oracle.analytics.tablow.connector.generate.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One view of an analytic view download: the fact rows view or the star view of a dimension,
 * with its columns, the alias of its table in the analytic view and, for a dimension, its drill
 * paths (the key attributes of each hierarchy from top to bottom). Equality uses the view name
 * and the table alias.
 */
public class Table {
  private String tableAlias;
  private String viewName;
  private final String viewGUID;
  private ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
  /**
   * Insertion order is kept, so hierarchies come back in the order their first attribute was
   * added.
   */
  private final Map<String, List<String>> drill = new LinkedHashMap<String, List<String>>();

  /**
   * Each instance draws a fresh random id: "View_" followed by 32 uppercase hex digits, 37
   * characters in all. Two Tables that are equal by name and alias still have different ids.
   */
  public Table() {
    // an object id as the data source object graph names its objects
    viewGUID = "View_" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  public String getTableAlias() {
    return tableAlias;
  }

  public void setTableAlias(final String tableAlias) {
    this.tableAlias = tableAlias;
  }

  public String getViewName() {
    return viewName;
  }

  public void setViewName(final String viewName) {
    this.viewName = viewName;
  }

  public String getViewGUID() {
    return viewGUID;
  }

  /**
   * The live list is returned, and setColumns stores the given list itself, so a change made
   * through either one shows up here.
   */
  public ArrayList<ColumnMetadata> getColumns() {
    return columns;
  }

  public void setColumns(final ArrayList<ColumnMetadata> columns) {
    this.columns = columns;
  }

  /**
   * The column of that name, ignoring case, or null.
   */
  public ColumnMetadata getColumn(final String columnName) {
    for (final ColumnMetadata column : columns) {
      if (column.getColumnName().equalsIgnoreCase(columnName)) {
        return column;
      }
    }
    return null;
  }

  /**
   * The column whose name or alias is the given name (an attribute of the analytic view), or
   * null.
   */
  public ColumnMetadata getColumnByAlias(final String alias) {
    // Columns are scanned in list order, and the first one matching by alias or by name wins,
    // ignoring case.
    for (final ColumnMetadata column : columns) {
      if (column.getColumnAlias().equalsIgnoreCase(alias) || column.getColumnName().equalsIgnoreCase(alias)) {
        return column;
      }
    }
    return null;
  }

  /**
   * Adds an attribute at the end of the drill path of a hierarchy.
   */
  public void setDrill(final String hierAlias, final String attributeName) {
    drill.computeIfAbsent(hierAlias, h -> new ArrayList<String>()).add(attributeName);
  }

  /**
   * The drill paths by hierarchy, each from the top level down.
   */
  public Map<String, List<String>> getDrill() {
    return drill;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Table)) {
      return false;
    }
    final Table other = (Table) obj;
    // viewName and tableAlias are settable. Changing either while the Table is a key in a hash set
    // or map changes its hash, and with it the hash of every ColumnMetadata that refers to it.
    return (viewName == null ? other.viewName == null : viewName.equals(other.viewName))
        && (tableAlias == null ? other.tableAlias == null : tableAlias.equals(other.tableAlias));
  }

  @Override
  public int hashCode() {
    return 31 * (viewName == null ? 0 : viewName.hashCode()) + (tableAlias == null ? 0 : tableAlias.hashCode());
  }

  @Override
  public String toString() {
    return "Table [tableAlias=" + tableAlias + ", viewName=" + viewName + ", columns=" + columns + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
