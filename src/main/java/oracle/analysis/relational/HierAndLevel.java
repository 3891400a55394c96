package oracle.analysis.relational;

/**
 * The hierarchy and level a column is used in.
 */
public class HierAndLevel {
	/**
	 * Both names are kept exactly as given, null included.
	 */
	public String hierName;
	public String levelName;

	public HierAndLevel(String hierName, String levelName) {
		this.hierName = hierName;
		this.levelName = levelName;
	}
}
