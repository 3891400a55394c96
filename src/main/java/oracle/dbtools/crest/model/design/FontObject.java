/*
 * Holds the font, color and enabled flag for one named part of a diagram object. The part type is
 * fixed when the object is created, while the font and color can be changed.
 */
package oracle.dbtools.crest.model.design;

import java.awt.Color;
import java.awt.Font;

/**
 * The font and color of one part (EditableFonts.FO_...) of an object on a diagram.
 */
public class FontObject {

    private final String type;
    private Font font;
    private Color color;
    private boolean fontEnabled;

    public FontObject(String type, Font font, Color color, boolean fontEnabled) {
        this.type = type;
        this.font = font;
        this.color = color;
        this.fontEnabled = fontEnabled;
    }

    public String getType() {
        return type;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean isFontEnabled() {
        return fontEnabled;
    }

    /**
     * The copy refers to the same Font and Color instances, but setting a new font or color on it
     * leaves the original unchanged.
     */
    public FontObject copy() {
        return new FontObject(type, font, color, fontEnabled);
    }
}
