package oracle.analytics.tablow.connector.generate.model;

/**
 * A join of the data source: a column of the first view (the fact view) equal to a column of the
 * second (a dimension's star view). The views are given by their object ids.
 */
public class Relationship {
  private final String firstColumn;
  private final String firstTable;
  private final String secondColumn;
  private final String secondTable;

  /**
   * The arguments go column then table for each side. All four are strings, so swapping them still
   * compiles.
   */
  public Relationship(final String firstColumn, final String firstTable, final String secondColumn, final String secondTable) {
    this.firstColumn = firstColumn;
    this.firstTable = firstTable;
    this.secondColumn = secondColumn;
    this.secondTable = secondTable;
  }

  public String getFirstColumn() {
    return firstColumn;
  }

  public String getFirstTable() {
    return firstTable;
  }

  public String getSecondColumn() {
    return secondColumn;
  }

  public String getSecondTable() {
    return secondTable;
  }
}
