package oracle.dbtools.common.xml;

/**
 * How an XML document is written.
 */
public interface XMLSerializerOptions {

	/**
	 * Whether the document starts with an XML declaration.
	 * 
	 * @return true to write the declaration.
	 */
	boolean emitDecl();

	/**
	 * The number of spaces each nesting level is indented by, 0 for no indenting.
	 * 
	 * @return the indent.
	 */
	int indent();

	/**
	 * Builds {@link XMLSerializerOptions}.
	 */
	interface Builder {
		XMLSerializerOptions build();

		/**
		 * Each setter returns the builder so settings can be chained before build().
		 */
		Builder emitDecl(boolean emitDecl);

		/**
		 * A value of 0 or less writes without indenting.
		 */
		Builder indent(int indent);
	}
}
