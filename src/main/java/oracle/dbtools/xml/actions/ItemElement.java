/*
 * Reads one action item element from an actions XML document into an immutable holder. The
 * constructor pulls the attributes and child element text once, and the getters only return the
 * stored values. Each prompt child becomes a PromptElement kept in a list, and a confirmation
 * child becomes a ConfirmationElement. The global resource string is not read from the node but is
 * supplied by whoever builds the item.
 */
package oracle.dbtools.xml.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class ItemElement implements ActionsXmlElements, TypedElement {

    private final String className;

    private final ConfirmationElement confirmation;

    private final String help;

    private final String iconName;

    private final List<PromptElement> prompts;

    private final String requiredFeature;

    private final String sql;

    private final String script;

    private final String title;

    private final String type;

    private final Boolean reload;
    private final Boolean reloadParent;
    private final Boolean removeFromParent;
    private final String globalResource;

    ItemElement(XMLNode node, String globalResource) {
        prompts = new ArrayList<PromptElement>();
        // A node with no prompt children yields an empty list rather than null, because the list
        // is created first and the loop is skipped when the helper returns null.
        XMLNode[] promptElements = XMLHelper.getChildNodes(node, "prompt");
        if (promptElements != null) {
            for (XMLNode promptElement : promptElements) {
                prompts.add(new PromptElement(promptElement));
            }
        }

        String reloadStr = XMLHelper.getAttributeNode(node, "reload");
        // Boolean.valueOf gives true only for the text "true" in any letter case; a missing
        // attribute or any other text, such as "yes", gives false, so these three flags are never
        // null.
        reload = Boolean.valueOf(reloadStr);
        // XML attribute names are case-sensitive, so this one must be spelled all-lowercase as
        // reloadparent, while removeFromParent below must use mixed case.
        String reloadParentStr = XMLHelper.getAttributeNode(node, "reloadparent");
        reloadParent = Boolean.valueOf(reloadParentStr);
        String reloadFromParentStr = XMLHelper.getAttributeNode(node, "removeFromParent");
        removeFromParent = Boolean.valueOf(reloadFromParentStr);
        requiredFeature = XMLHelper.getAttributeNode(node, "requiredFeatures");
        className = XMLHelper.getAttributeNode(node, "className");
        type = XMLHelper.getAttributeNode(node, "type");
        XMLNode sqlElement = (XMLNode) XMLHelper.getChildNode(node, "sql");
        // Each optional child element read below is stored as its text content, or as null when
        // the element is absent.
        sql = sqlElement != null ? sqlElement.getTextContent() : null;
        XMLNode scriptElement = (XMLNode) XMLHelper.getChildNode(node, "script");
        script = scriptElement != null ? scriptElement.getTextContent() : null;
        XMLNode titleElement = (XMLNode) XMLHelper.getChildNode(node, "title");
        title = titleElement != null ? titleElement.getTextContent() : null;
        XMLNode helpElement = (XMLNode) XMLHelper.getChildNode(node, "help");
        help = helpElement != null ? helpElement.getTextContent() : null;
        XMLNode confirmationElement = (XMLNode) XMLHelper.getChildNode(node, "confirmation");
        confirmation = confirmationElement != null ? new ConfirmationElement(confirmationElement) : null;
        XMLNode iconElement = (XMLNode) XMLHelper.getChildNode(node, "iconName");
        iconName = iconElement != null ? iconElement.getTextContent() : null;
        this.globalResource = globalResource;
    }

    public String getClassName() {
        return className;
    }

    public ConfirmationElement getConfirmation() {
        return confirmation;
    }

    public String getHelp() {
        return help;
    }

    public String getIconName() {
        return iconName;
    }

    /**
     * Callers get a read-only view, so the prompt list can only be filled by the constructor.
     */
    public List<PromptElement> getPrompts() {
        return Collections.unmodifiableList(prompts);
    }

    public String getRequiredFeature() {
        return requiredFeature;
    }
    public Boolean getReload() {
        return reload;
    }
    public Boolean getReloadParent() {
        return reloadParent;
    }
    public Boolean getRemoveFromParent() {
        return removeFromParent;
    }

    public String getSql() {
        return sql;
    }

    public String getScript() {
        return script;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getGlobalResource() {
        return globalResource;
    }
}
