package oracle.dbtools.xml.actions;

/**
 * An element of an actions file that applies to one type of object.
 */
public interface TypedElement {

	/**
	 * The object type the element applies to.
	 */
	String getType();

	/**
	 * The resource bundle of the texts of the element, or null.
	 */
	String getGlobalResource();
}
