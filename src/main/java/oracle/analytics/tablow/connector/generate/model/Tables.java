/*
 * Creates database views over an analytic view and records them as Table objects that later code
 * can look up by alias, view name or GUID. generateTables stores the analytic view name, then
 * fills starViews from the dimension aliases and finally builds the fact view. Outside powerBIMode
 * each dimension alias gets its own generated star view. In powerBIMode no star views are created;
 * existing table aliases are recorded instead, and an aggregating view is built over the fact rows
 * view and replaces its name. Every SQL statement binds analyticViewName, so it must be set before
 * any generate step runs.
 */
package oracle.analytics.tablow.connector.generate.model;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Tables {
  /**
   * Null until generateTables sets it; every metadata query and procedure call binds this value.
   */
  private String     analyticViewName;                                                                                                                                                 //$NON-NLS-1$
  /**
   * Created once in the constructor and never replaced; only its alias and view name are updated
   * during generation.
   */
  private final Table       factView;

  /**
   * Read while generating, so it has to be set before generateTables is called to take effect.
   */
  private boolean    powerBIMode;

  /**
   * Appended in result-set order; nothing here clears it, so a second generateTables call adds to
   * the existing entries.
   */
  private final List<Table> starViews = new ArrayList<Table>();

  private static final String AGG_SUFFIX                   = "_AGG_FACT_VIEW"; //$NON-NLS-1$

  /**
   * The column name fills both slots, so "MEASURE_SALES" becomes "AV_AGGREGATE(MEASURE_SALES) AS
   * MEASURE_SALES".
   */
  private static final String AGGREGATE                    = "AV_AGGREGATE(%1$s) AS %1$s";                                                                                                                                       //$NON-NLS-1$

  private static final String COL_AV_NAME                  = "analytic_view_name";                                                                                                                                         //$NON-NLS-1$

  private static final String COL_DIM_ALIAS                = "dimension_alias";                                                                                                                                                  //$NON-NLS-1$

  private static final String COL_VIEW_NAME                = "view_name";                                                                                                                                                //$NON-NLS-1$

  private static final String COLUMN_NAME                  = "COLUMN_NAME";                                                                                                                                              //$NON-NLS-1$

  /**
   * The ":name" placeholders are bound by name through CallableStatement.setString, which is why
   * COL_AV_NAME and COL_VIEW_NAME double as parameter names.
   */
  private static final String CREATE_FACT_VIEW             = "{ call sys.dbms_hierarchy.create_view_for_fact_rows(analytic_view_name => :" + COL_AV_NAME + ", view_name => :" + COL_VIEW_NAME   //$NON-NLS-1$//$NON-NLS-2$
      + ", dim_hier_seq => sys.dbms_hierarchy.ID2_SEQUENCE(), include_meas=>TRUE)}";

  private static final String CREATE_STAR_VIEW             = "{call sys.dbms_hierarchy.create_view_for_star_rows(analytic_view_name=>:" + COL_AV_NAME + ", dimension_alias=>:" + COL_DIM_ALIAS //$NON-NLS-1$//$NON-NLS-2$
      + ", view_name=>:" + COL_VIEW_NAME + ")}";                                                                                                                                                                                                                                             //$NON-NLS-1$ //$NON-NLS-2$

  private static final String CREATE_VIEW                  = "CREATE OR REPLACE VIEW ";                                                                                                                                    //$NON-NLS-1$

  /**
   * Column 1 is the table alias and column 2 the dimension alias; generateStarViews reads them by
   * position.
   */
  private static final String DIMENSION_ALIAS              = "select distinct table_alias, dimension_alias from sys.user_analytic_view_dim_attrs where ANALYTIC_VIEW_NAME=?";                                  //$NON-NLS-1$

  private static final String FACT_SUFFIX                  = "_FACT_ROWS_VIEW";                                                                                                                                                //$NON-NLS-1$

  private static final String FROM                         = " FROM ";                                                                                                                                               //$NON-NLS-1$

  private static final String GROUP_BY                     = " GROUP BY ";                                                                                                                                                   //$NON-NLS-1$

  public Tables() {
    factView = new Table();
    powerBIMode = false;
  }

  /**
   * Searches the star views and the fact view, relying on Table.getColumn returning null when the
   * column is absent.
   */
  public boolean containColumn(final String columnName) {
    for (final Table table : getAllViews()) {
      if (table.getColumn(columnName) != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Tables other = (Tables) obj;
    if (factView == null) {
      if (other.factView != null) {
        return false;
      }
    }
    else if (!factView.equals(other.factView)) {
      return false;
    }
    if (starViews == null) {
      if (other.starViews != null) {
        return false;
      }
    }
    else if (!starViews.equals(other.starViews)) {
      return false;
    }
    return true;
  }

  /**
   * Star views come first, then the fact view; in powerBIMode the aggregate step reads the fact
   * view name that generateFactView has just set.
   */
  public void generateTables(final Connection connection, final String analyticViewName) throws SQLException {
    this.analyticViewName = analyticViewName;
    generateStarViews(connection);
    generateFactView(connection);
  }

  public List<Table> getAllViews() {
    // A new list each call, star views first and the fact view last, so changing it leaves
    // starViews untouched.
    final List<Table> allViews = new ArrayList<Table>(starViews);
    allViews.add(factView);
    return allViews;
  }

  public String getAnalyticViewName() {
    return analyticViewName;
  }

  public Table getFactView() {
    return factView;
  }

  public boolean getPowerBIMode() {
    return powerBIMode;
  }

  public List<Table> getStarViews() {
    // The live list is returned, so callers' changes alter this object's state.
    return starViews;
  }

  /**
   * Only star views are searched, so the fact view's alias never matches; the first
   * case-insensitive match wins and a null name throws NullPointerException.
   */
  public Table getTableByAlias(final String name) {
    for (final Table table : getStarViews()) {
      if (name.equalsIgnoreCase(table.getTableAlias())) {
        return table;
      }
    }
    return null;
  }

  public Table getTableByGUID(final String name) {
    for (final Table table : getAllViews()) {
      if (name.equalsIgnoreCase(table.getViewGUID())) {
        return table;
      }
    }
    return null;
  }

  public Table getTableByViewName(final String name) {
    for (final Table table : getAllViews()) {
      if (name.equalsIgnoreCase(table.getViewName())) {
        return table;
      }
    }
    return null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((factView == null) ? 0 : factView.hashCode());
    result = prime * result + ((starViews == null) ? 0 : starViews.hashCode());
    return result;
  }

  public void setPowerBIMode(boolean powerBIMode) {
    this.powerBIMode = powerBIMode;
  }

  @Override
  public String toString() {
    return "Tables [starViews=" + starViews + ", factView=" + factView + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Turns the fact rows view into a grouped view: measure columns are wrapped in AV_AGGREGATE and
   * every other column goes into both the select list and GROUP BY.
   */
  private void generateAggView(final Connection connection) throws SQLException {
    final String schema = connection.getSchema();

    // Get all columns and measures of fact table
    final ArrayList<String> columns = new ArrayList<String>();
    final ArrayList<String> groups = new ArrayList<String>();
    final ArrayList<String> measures = new ArrayList<String>();
    // Measure names are prefixed with MEASURE_ so they can be compared with the fact view's column
    // names, e.g. SALES becomes MEASURE_SALES.
    try (PreparedStatement stmt = connection.prepareStatement(MEASURES);) {
      stmt.setString(1, analyticViewName);
      try (ResultSet rs = stmt.executeQuery();) {
        while (rs.next()) {
          final String columnName = rs.getString(1);
          final String measureName = MEASURE_PREFIX + columnName;
          measures.add(measureName);
        }
      }
    }

    final DatabaseMetaData metadata = connection.getMetaData();
    final String escape = metadata.getSearchStringEscape();
    // getColumns takes LIKE patterns, so an unescaped "_" in a schema or view name would match any
    // single character.
    try (ResultSet columnsRS = metadata.getColumns(null, escapePattern(schema, escape), escapePattern(factView.getViewName(), escape), null);) {
      while (columnsRS.next()) {
        final String columnName = columnsRS.getString(COLUMN_NAME);
        columns.add(columnName);
        if (!measures.contains(columnName)) {
          groups.add(columnName);
        }
      }
    }

    final String viewName = truncateObjectName(analyticViewName, AGG_SUFFIX);

    final StringBuilder builder = new StringBuilder();
    builder.append(CREATE_VIEW).append(viewName).append(SELECT_CLAUSE);

    final StringBuilder partBuilder = new StringBuilder();
    final StringBuilder groupBuilder = new StringBuilder();
    // Columns keep metadata order; for DIM_ID and MEASURE_SALES over X the SQL is "CREATE OR
    // REPLACE VIEW X_AGG_FACT_VIEW AS (SELECT DIM_ID,AV_AGGREGATE(MEASURE_SALES) AS MEASURE_SALES
    // FROM X_FACT_ROWS_VIEW GROUP BY DIM_ID)".
    for (final String column : columns) {
      if (measures.contains(column)) {
        partBuilder.append(String.format(AGGREGATE, column)).append(",");
      }
      else {
        partBuilder.append(column).append(",");
        groupBuilder.append(column).append(",");
      }
    }
    // remove last comma
    if (partBuilder.length() != 0) {
      builder.append(partBuilder.substring(0, partBuilder.length() - 1));
    }
    else {
      builder.append(partBuilder.toString());
    }

    builder.append(FROM).append(factView.getViewName()).append(GROUP_BY);

    // remove last comma
    if (groupBuilder.length() != 0) {
      builder.append(groupBuilder.substring(0, groupBuilder.length() - 1));
    }
    else {
      builder.append(groupBuilder.toString());
    }
    builder.append(")"); //$NON-NLS-1$
    final String sql = builder.toString();

    try (Statement stmt = connection.createStatement();) {
      stmt.execute(sql);
    }

    // From here lookups by view name find the aggregate view; the fact rows view it reads from
    // stays in the database.
    factView.setViewName(viewName);
  }

  /**
   * Only the first TABLE_ALIAS row is used; if there is none the fact view's alias is left
   * unchanged.
   */
  private void generateFactView(final Connection connection) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(TABLE_ALIAS);) {
      stmt.setString(1, analyticViewName);
      try (ResultSet rs = stmt.executeQuery();) {
        if (rs.next()) {
          factView.setTableAlias(rs.getString(1));
        }
      }
    }

    try (CallableStatement proc = connection.prepareCall(CREATE_FACT_VIEW);) {
      final String factViewName = truncateObjectName(analyticViewName, FACT_SUFFIX);
      proc.setString(COL_AV_NAME, analyticViewName);
      proc.setString(COL_VIEW_NAME, factViewName);
      proc.execute();
      // The name is recorded only after the procedure succeeds, and it must be set before
      // generateAggView, which selects from it.
      factView.setViewName(factViewName);
      if (powerBIMode) {
        generateAggView(connection);
      }
    }
  }

  /**
   * The view name joins the analytic view name, an underscore and the alias, e.g. SALES_AV and
   * TIME give SALES_AV_TIME_STAR_VIEW when within the length limit.
   */
  private void generateStarView(final Connection connection, final String dimAlias) throws SQLException {
    final Table table = new Table();
    table.setTableAlias(dimAlias);

    try (CallableStatement proc = connection.prepareCall(CREATE_STAR_VIEW);) {
      final String starViewName = truncateObjectName(analyticViewName + "_" + dimAlias, STAR_SUFFIX); //$NON-NLS-1$
      table.setViewName(starViewName);
      proc.setString(COL_AV_NAME, analyticViewName);
      proc.setString(COL_DIM_ALIAS, dimAlias);
      proc.setString(COL_VIEW_NAME, starViewName);
      proc.execute();
      // Added only after execute returns, so a failing call leaves no entry for this alias.
      starViews.add(table);
    }
  }

  private void generateStarViews(final Connection connection) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(DIMENSION_ALIAS);) {
      stmt.setString(1, analyticViewName);
      try (ResultSet rs = stmt.executeQuery();) {
        while (rs.next()) {
          final String tableAlias = rs.getString(1);
          final String dimAlias = rs.getString(2);
          // In this mode no view is generated: the table alias is stored as the view name and the
          // dimension alias as the table alias.
          if (powerBIMode) {
            final Table table = new Table();
            table.setTableAlias(dimAlias);
            table.setViewName(tableAlias);
            starViews.add(table);
          }
          else {
            generateStarView(connection, dimAlias);
          }
        }
      }
    }
  }

  /**
   * The escape is doubled first so the escapes added next for "_" and "%" are not doubled again;
   * with "\" as escape, "A_B%" becomes "A\_B\%", and a null or empty escape returns the value as
   * is.
   */
  public static String escapePattern(final String value, final String escape) {
    if (value == null || escape == null || escape.isEmpty()) {
      return value;
    }
    return value.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  private String truncateObjectName(final String name, final String suffix) {
    // Keeps name + suffix within MAX_VIEW_NAME_LEN bytes, cutting the name on a UTF-8 character boundary

    final int suffixLen = suffix.getBytes(StandardCharsets.UTF_8).length;
    final int nameLen = name.getBytes(StandardCharsets.UTF_8).length;

    // With the 10-byte "_STAR_VIEW" suffix the name may use 118 bytes.
    final int maxNameLen = MAX_VIEW_NAME_LEN - suffixLen;
    if (maxNameLen >= nameLen) {
      return name + suffix;
    }

    final byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
    int theRealByteSize;
    // Steps back while the byte is a UTF-8 continuation byte (10xxxxxx); if a 3-byte character
    // starts at byte 117, bytes 118 and 117 are tested and 117 bytes are kept, dropping that
    // character whole.
    for (theRealByteSize = maxNameLen; (bytes[theRealByteSize] & 0xC0) == 0x80; theRealByteSize--) {
    }

    final String compresedName = new String(bytes, 0, theRealByteSize, StandardCharsets.UTF_8);
    return compresedName + suffix;
  }

  /**
   * A limit in bytes, not characters, covering name and suffix together.
   */
  private static int MAX_VIEW_NAME_LEN = 128;

  private static final String MEASURE_PREFIX = "MEASURE_"; //$NON-NLS-1$

  /**
   * Returns the measure column names of the analytic view's MEASURES hierarchy.
   */
  private static final String MEASURES          = "select column_name from sys.user_analytic_view_columns where hier_name='MEASURES' and ANALYTIC_VIEW_NAME=?"; //$NON-NLS-1$

  private static final String SELECT_CLAUSE                = " AS (SELECT ";  //$NON-NLS-1$

  private static final String STAR_SUFFIX = "_STAR_VIEW"; //$NON-NLS-1$

  private static final String TABLE_ALIAS       = "select TABLE_ALIAS from sys.user_analytic_view_base_meas where ANALYTIC_VIEW_NAME=?";                          //$NON-NLS-1$
}
