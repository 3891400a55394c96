package oracle.analytics.tablow.connector.generate.model;

/**
 * One column of a downloaded view as the JDBC metadata (or the analytic view catalog) describes
 * it, with the alias it takes in the data source and its ordinal. Two records are equal when they
 * name the same column of the same view.
 */
public class ColumnMetadata {
  private final Table   table;
  private final String  columnName;
  private final String  columnAlias;
  private final int     dataType;
  private final String  typeName;
  private final Integer columnSize;
  private final int     decimalDigits;
  private final int     numPrec;
  private final String  nullable;
  private final Integer charLen;
  private final Short   sourceType;
  private final int     ordinal;

  /**
   * columnSize and charLen arrive as int and are boxed here, so their getters never return null
   * for records built by this constructor. sourceType is passed boxed and may be null.
   */
  public ColumnMetadata(final Table table, final String columnName, final String columnAlias, final int dataType, final String typeName,
      final int columnSize, final int decimalDigits, final int numPrec, final String nullable, final int charLen, final Short sourceType,
      final int ordinal) {
    this.table = table;
    this.columnName = columnName;
    this.columnAlias = columnAlias;
    this.dataType = dataType;
    this.typeName = typeName;
    this.columnSize = columnSize;
    this.decimalDigits = decimalDigits;
    this.numPrec = numPrec;
    this.nullable = nullable;
    this.charLen = charLen;
    this.sourceType = sourceType;
    this.ordinal = ordinal;
  }

  public String getColumnName() {
    return columnName;
  }

  public String getColumnAlias() {
    return columnAlias;
  }

  public int getDataType() {
    return dataType;
  }

  public String getTypeName() {
    return typeName;
  }

  public Integer getColumnSize() {
    return columnSize;
  }

  public int getDecimalDigits() {
    return decimalDigits;
  }

  /**
   * "YES", "NO" or "" as the metadata reports it ("Y"/"N" from the catalog).
   */
  public String getNullable() {
    // A null value is reported as "", so callers can compare the result without a null check.
    return nullable == null ? "" : nullable;
  }

  public Integer getCharLen() {
    return charLen;
  }

  public Short getSourceType() {
    return sourceType;
  }

  public int getOrdinal() {
    return ordinal;
  }

  /**
   * The name of the view the column belongs to.
   */
  public String getTableName() {
    return table.getViewName();
  }

  public String getTableGuid() {
    return table.getViewGUID();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ColumnMetadata)) {
      return false;
    }
    final ColumnMetadata other = (ColumnMetadata) obj;
    // Only the view and the column name count, so two records that differ in alias or type are
    // equal. The table's equality uses its view name and alias.
    return table.equals(other.table) && (columnName == null ? other.columnName == null : columnName.equals(other.columnName));
  }

  @Override
  public int hashCode() {
    return 31 * table.hashCode() + (columnName == null ? 0 : columnName.hashCode());
  }

  @Override
  public String toString() {
    return "ColumnMetadata [columnName=" + columnName + ", columnAlias=" + columnAlias + ", typeName=" + typeName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
