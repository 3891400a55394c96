package oracle.dbtools.xml.actions;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

/**
 * The confirmation an item asks for before it runs: a title and a prompt.
 */
public class ConfirmationElement implements ActionsXmlElements {

	private final String title;
	private final String prompt;

	/**
	 * Each value is whatever XMLHelper gives for its child. No default is filled in here.
	 */
	ConfirmationElement(XMLNode node) {
		title = XMLHelper.getNodeValue(node, "title");
		prompt = XMLHelper.getNodeValue(node, "prompt");
	}
}
