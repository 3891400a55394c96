package oracle.dbtools.crest.model;

import java.awt.Color;

import oracle.dbtools.crest.model.design.FontObject;
import oracle.dbtools.crest.util.options.format.DefaultFontAndColor;

/**
 * A classification of tables and entities (for example fact or dimension) with the color and
 * fonts its members are drawn with.
 */
public class ClassificationType extends ModelIDObject {

    public static final String TYPE_NAME = "ClassificationType"; //NOT !10n

    /**
     * White fill and black text are the colors getDefaultFCObject uses when it first builds the
     * fonts.
     */
    private Color typeColor = Color.WHITE;
    private Color foregroundColor = Color.BLACK;
    private DefaultFontAndColor defaultFCObject;

    public String getTypeName() {
        return getName();
    }

    public void setTypeName(String name) {
        setName(name);
    }

    public Color getTypeColor() {
        return typeColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * The fonts of members of this type; made from the design's Table defaults the first time.
     */
    public DefaultFontAndColor getDefaultFCObject() {
        // Built once. Later changes to the name or colors do not reach the cached object.
        if (defaultFCObject == null) {
            // Without a design, the object starts with no fonts from the Table defaults.
            DefaultFontAndColor table = getDesign() == null ? null : getDesign().getDesignLevelSettings().getDefaultFCObject("Table"); //NOT !10n
            defaultFCObject = new DefaultFontAndColor(getName(), typeColor, foregroundColor);
            if (table != null) {
                for (FontObject fo : table.getEditableFonts()) {
                    defaultFCObject.getEditableFonts().add(fo.copy());
                }
            }
        }
        return defaultFCObject;
    }

    /**
     * Changes to classification types fire no events.
     */
    @Override
    protected void fireChange(ObjectChangeEvent event) {
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "CT"; //NOT !10n
    }
}
