package oracle.dbtools.crest.util.options.format;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.FontObject;

/**
 * The design defaults for drawing one kind of object (Table, View, Note, ...): background and
 * foreground color and the font of each part.
 */
public class DefaultFontAndColor {

    /**
     * objectType is fixed at creation. The colors can be replaced later, and the constructor does
     * not check any argument for null.
     */
    private final String objectType;
    private Color backgroundColor;
    private Color foregroundColor;
    /**
     * The list starts empty. Fonts are added through the list returned by getEditableFonts.
     */
    private final List<FontObject> editableFonts = new ArrayList<FontObject>();

    public DefaultFontAndColor(String objectType, Color backgroundColor, Color foregroundColor) {
        this.objectType = objectType;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    public String getObjectType() {
        return objectType;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * The live list of fonts.
     */
    public List<FontObject> getEditableFonts() {
        return editableFonts;
    }

    /**
     * The font of the part (EditableFonts.FO_...), ignoring case; null if none.
     */
    public FontObject getFontObject(String type) {
        // The first font with a matching type wins if several share a type. A null type matches
        // nothing, so the result is null.
        for (FontObject fo : editableFonts) {
            if (fo.getType().equalsIgnoreCase(type)) {
                return fo;
            }
        }
        return null;
    }
}
