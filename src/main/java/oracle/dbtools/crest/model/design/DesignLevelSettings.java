package oracle.dbtools.crest.model.design;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ClassificationType;
import oracle.dbtools.crest.util.options.format.DefaultFontAndColor;
import oracle.dbtools.crest.util.options.format.DefaultLineWidthAndColor;
import oracle.dbtools.crest.util.options.namingstandards.NamingStandardRule;

/**
 * Settings kept with a design: the default fonts and colors of each kind of diagram object, the
 * line defaults of connections, the classification types and the naming standard.
 */
public class DesignLevelSettings {

    private static final String[] FONT_TYPES = { EditableFonts.FO_TITLE, EditableFonts.FO_ELEMENT, EditableFonts.FO_DATATYPE,
            EditableFonts.FO_PK, EditableFonts.FO_FK, EditableFonts.FO_UK, EditableFonts.FO_NOT_NULL, EditableFonts.FO_KEY,
            EditableFonts.FO_COMMENTS, EditableFonts.FO_TEXT, EditableFonts.FO_ATTRIBUTE };

    private final Design design;
    private final Map<String, DefaultFontAndColor> fcObjects = new HashMap<String, DefaultFontAndColor>();
    private final Map<String, DefaultLineWidthAndColor> lwcObjects = new HashMap<String, DefaultLineWidthAndColor>();
    private final List<ClassificationType> classificationTypes = new ArrayList<ClassificationType>();
    private final NamingStandardRule namingStandardRule = new NamingStandardRule();
    private boolean logicalTypeForDomainPresentation = false;

    public DesignLevelSettings(Design design) {
        this.design = design;
    }

    public Design getDesign() {
        return design;
    }

    /**
     * The drawing defaults of a kind of object, made with the standard colors and fonts the first
     * time the kind is asked for.
     */
    public DefaultFontAndColor getDefaultFCObject(String objectType) {
        // A null kind gets no defaults and is never cached.
        if (objectType == null) {
            return null;
        }
        // Each kind is built once and cached, so every later call returns the same instance and
        // changes made to it persist for the design.
        DefaultFontAndColor dfc = fcObjects.get(objectType);
        if (dfc == null) {
            // Only the kind "Note" gets the pale background, matched ignoring case; every other
            // kind is white.
            Color bg = "Note".equalsIgnoreCase(objectType) ? new Color(255, 255, 204) : Color.WHITE; //NOT !10n
            dfc = new DefaultFontAndColor(objectType, bg, Color.BLACK);
            // One font entry is added per FONT_TYPES element, in array order, all Dialog 10 point;
            // only the title is bold.
            for (String type : FONT_TYPES) {
                int style = EditableFonts.FO_TITLE.equals(type) ? Font.BOLD : Font.PLAIN;
                Color color = Color.BLACK;
                // Data types and comments are gray, the three key kinds get their own colors, and
                // every other font type stays black.
                if (EditableFonts.FO_DATATYPE.equals(type) || EditableFonts.FO_COMMENTS.equals(type)) {
                    color = Color.GRAY;
                } else if (EditableFonts.FO_PK.equals(type)) {
                    color = new Color(170, 0, 0);
                } else if (EditableFonts.FO_FK.equals(type)) {
                    color = new Color(0, 0, 170);
                } else if (EditableFonts.FO_UK.equals(type)) {
                    color = new Color(0, 128, 0);
                }
                dfc.getEditableFonts().add(new FontObject(type, new Font("Dialog", style, 10), color, true)); //NOT !10n
            }
            fcObjects.put(objectType, dfc);
        }
        return dfc;
    }

    /**
     * The line defaults of a kind of connection (by class name), made black and one pixel wide
     * the first time.
     */
    public DefaultLineWidthAndColor getDefaultLWCObject(String objectType) {
        // There is no null check here: a null kind is cached under the null key like any other.
        DefaultLineWidthAndColor lwc = lwcObjects.get(objectType);
        if (lwc == null) {
            lwc = new DefaultLineWidthAndColor(objectType, 1, Color.BLACK);
            lwcObjects.put(objectType, lwc);
        }
        return lwc;
    }

    public ClassificationType getClassificationTypeByID(String id) {
        for (ClassificationType ct : classificationTypes) {
            // Entries without an ID are skipped, a null id never matches, and the first match in
            // list order wins.
            if (ct.getObjectID() != null && ct.getObjectID().equals(id)) {
                return ct;
            }
        }
        return null;
    }

    public NamingStandardRule getNamingStandardRule() {
        return namingStandardRule;
    }

    /**
     * True when attributes with a domain show the domain's logical type instead of its name.
     */
    public boolean isLogicalTypeForDomainPresentation() {
        return logicalTypeForDomainPresentation;
    }
}
