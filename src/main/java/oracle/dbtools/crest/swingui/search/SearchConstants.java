package oracle.dbtools.crest.swingui.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names shown for the properties searches and reports list, by the property's name in the
 * design's XML.
 */
public class SearchConstants {

    /**
     * Keys match case-sensitively, and a property not listed gets null from get. The map is
     * unmodifiable, so put throws UnsupportedOperationException.
     */
    public static final Map<String, String> PROPERTIES_DISPLAY_NAMES_MAP;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "Name"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("comment", "Comment"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("commentInRDBMS", "Comment in RDBMS"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("notes", "Notes"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("schema", "Schema"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("abbreviation", "Abbreviation"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("synonym", "Synonym"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("dataType", "Data Type"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("logicalDatatype", "Logical Data Type"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("domain", "Domain"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("nullsAllowed", "Nulls Allowed"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("defaultValue", "Default Value"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("pk", "Primary Key"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("fk", "Foreign Key"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("indexState", "State"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("createdBy", "Created By"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("createdTime", "Created Time"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("ownerDesignName", "Design"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("userDefinedSQL", "SQL"); //$NON-NLS-1$ //$NON-NLS-2$
        PROPERTIES_DISPLAY_NAMES_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Only the static map is used; the class is never instantiated.
     */
    private SearchConstants() {
    }
}
