/*
 * Holds one prompt of an action item, read once from its XML node when ItemElement's constructor
 * builds the item's prompt list. Label, value and default come through the helper's node-value
 * lookup, while datatype, type, validator and reload are kept as raw attribute strings.
 */
package oracle.dbtools.xml.actions;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class PromptElement implements ActionsXmlElements {

    private final Boolean required;
    private final String label;
    private final String datatype;
    private final String type;
    private final String validator;
    private final String value;
    private final String defaultValue;
    private final String reload;

    PromptElement(XMLNode node) {
        super();
        label = XMLHelper.getNodeValue(node, "label");
        datatype = XMLHelper.getAttributeNode(node, "datatype");
        type = XMLHelper.getAttributeNode(node, "type");
        validator = XMLHelper.getAttributeNode(node, "validator");
        // The required flag is false when the attribute is missing or holds anything but "true" in
        // any case; reload, unlike ItemElement's reload flags, stays an unparsed string.
        required = Boolean.valueOf(XMLHelper.getAttributeNode(node, "required"));
        value = XMLHelper.getNodeValue(node, "value");
        defaultValue = XMLHelper.getNodeValue(node, "default");
        reload = XMLHelper.getAttributeNode(node, "reload");
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getValue() {
        return value;
    }

    public String getReload() {
        return reload;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Boolean getRequired() {
        return required;
    }

    public String getValidator() {
        return validator;
    }
}
