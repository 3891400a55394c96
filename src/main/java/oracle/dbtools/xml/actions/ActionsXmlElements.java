package oracle.dbtools.xml.actions;

/**
 * An element of an actions file: the items of a context menu, with their prompts and
 * confirmations.
 */
public interface ActionsXmlElements {
}
