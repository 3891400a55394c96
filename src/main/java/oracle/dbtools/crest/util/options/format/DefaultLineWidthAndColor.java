/*
 * Holds the drawing defaults for one kind of connection, keyed by an object type string. The width
 * is fixed when it is constructed, while the color can be replaced later through its setter.
 */
package oracle.dbtools.crest.util.options.format;

import java.awt.Color;

/**
 * The design defaults for drawing one kind of connection: line width and color.
 */
public class DefaultLineWidthAndColor {

    private final String objectType;
    private int width;
    private Color color;

    public DefaultLineWidthAndColor(String objectType, int width, Color color) {
        this.objectType = objectType;
        this.width = width;
        this.color = color;
    }

    public String getObjectType() {
        return objectType;
    }

    public int getWidth() {
        return width;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
