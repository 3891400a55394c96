package oracle.dbtools.crest.model.design;

import java.awt.Color;

/**
 * A font object in the plain form it is saved in: font name, style, size and color as RGB.
 */
public class FontObjectWr {

    /**
     * These defaults stand when the no-argument constructor is used: "Dialog", style 0 (plain),
     * size 10, black.
     */
    private String foType = "";
    private String fontName = "Dialog"; //NOT !10n
    private int fontStyle = 0;
    private int fontSize = 10;
    private int color_RGB = Color.BLACK.getRGB();

    public FontObjectWr() {
    }

    /**
     * The font of fo must not be null. A null color is saved as black.
     */
    public FontObjectWr(FontObject fo) {
        foType = fo.getType();
        fontName = fo.getFont().getName();
        fontStyle = fo.getFont().getStyle();
        fontSize = fo.getFont().getSize();
        // The int is ARGB with alpha, so black is 0xFF000000, which is -16777216.
        color_RGB = fo.getColor() == null ? Color.BLACK.getRGB() : fo.getColor().getRGB();
    }

    public String getFoType() {
        return foType;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getColor_RGB() {
        return color_RGB;
    }
}
