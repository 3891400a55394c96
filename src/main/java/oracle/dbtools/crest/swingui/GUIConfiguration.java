package oracle.dbtools.crest.swingui;

import java.awt.Font;

/**
 * Settings of the diagram views shared by all designs: the fonts used where a view has none of
 * its own.
 */
public class GUIConfiguration {

    /**
     * A single instance shared by all designs. ContainerView falls back to its fonts when a view
     * has none.
     */
    private static final GUIConfiguration INSTANCE = new GUIConfiguration();

    private Font defaultFont = new Font("Arial", Font.PLAIN, 10); //$NON-NLS-1$
    private Font titleFont = new Font("Arial", Font.BOLD, 10); //$NON-NLS-1$

    public static GUIConfiguration getInstance() {
        return INSTANCE;
    }

    public Font getDefaultFont() {
        return defaultFont;
    }

    public Font getTitleFont() {
        return titleFont;
    }
}
