package oracle.dbtools.crest.swingui;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * Text measures of a font without a screen, for laying out and drawing diagrams. Where the
 * platform has no fonts to measure with, the measures are estimated from the font size.
 */
public class StringDimension {

    /**
     * Identity transform (null), antialiased and with fractional metrics, so measures do not
     * depend on any screen.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    /**
     * The sample has letters that rise high and letters that drop below the line, so the line
     * metrics cover both.
     */
    private static final String SAMPLE = "Xgjy"; //$NON-NLS-1$

    private final Font font;
    private int ascent;
    private int descent;
    private int height;
    private boolean measured;

    public StringDimension(Font font) {
        this.font = font != null ? font : new Font("Dialog", Font.PLAIN, 10); //$NON-NLS-1$
        int size = this.font.getSize();
        try {
            LineMetrics lm = this.font.getLineMetrics(SAMPLE, FRC);
            ascent = (int) Math.ceil(lm.getAscent());
            descent = (int) Math.ceil(lm.getDescent());
            height = (int) Math.ceil(lm.getAscent() + lm.getDescent() + lm.getLeading());
            measured = true;
        } catch (Throwable t) {
            ascent = Math.round(size * 0.9f);
            descent = Math.round(size * 0.25f);
            height = Math.round(size * 1.2f);
        }
    }

    public Font getFont() {
        return font;
    }

    /**
     * The width of the text in pixels.
     */
    public int stringWidth(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        if (measured) {
            try {
                return (int) Math.ceil(font.getStringBounds(text, FRC).getWidth());
            } catch (Throwable t) {
                // After one failure, every later call on this instance uses the estimate.
                measured = false;
            }
        }
        // Estimated at 0.6 of the font size per character: 5 characters at size 10 give 30.
        return Math.round(text.length() * font.getSize() * 0.6f);
    }

    /**
     * The height of a line of text.
     */
    public int getHeight() {
        return height;
    }

    public int getMaxAscent() {
        return ascent;
    }

    public int getMaxDescent() {
        return descent;
    }
}
