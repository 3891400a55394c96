/*
 * Holds a two-column join between a fact table and a dimension table, with every table and column
 * name passed through addDoubleQuoteForOracle at construction.
 */
package oracle.analysis.relational;

import oracle.schema.analysis.util.SQLOperations;

public class CK {

	private String factTableName;

	private String fK1;

	private String fK2;

	private String dimTableName;

	private String pK1;

	private String pK2;
	private static int CKSize = 2;

	public CK(String factTableName, String fK1, String fK2, String dimTableName, String pK1, String pK2) {
		this.factTableName = SQLOperations.addDoubleQuoteForOracle(factTableName);
		this.fK1 = SQLOperations.addDoubleQuoteForOracle(fK1);
		this.fK2 = SQLOperations.addDoubleQuoteForOracle(fK2);
		this.dimTableName = SQLOperations.addDoubleQuoteForOracle(dimTableName);
		this.pK1 = SQLOperations.addDoubleQuoteForOracle(pK1);
		this.pK2 = SQLOperations.addDoubleQuoteForOracle(pK2);
	}

	public String getFactTableName() {
		return this.factTableName;
	}

	public String getFK1() {
		return this.fK1;
	}

	public String getFK2() {
		return this.fK2;
	}

	public String getDimTableName() {
		return this.dimTableName;
	}

	public String getPK1() {
		return this.pK1;
	}

	public String getPK2() {
		return this.pK2;
	}

	/**
	 * Joins the pairs with and, e.g. fact F, keys A and B, dimension D, keys X and Y gives F.A=D.X
	 * and F.B=D.Y, using the names as stored.
	 */
	public String toString() {
		String f = this.factTableName, d = this.dimTableName;
		return f + "." + this.fK1 + "=" + d + "." + this.pK1 + " and " + f + "." + this.fK2 + "=" + d + "." + this.pK2;
	}
}
