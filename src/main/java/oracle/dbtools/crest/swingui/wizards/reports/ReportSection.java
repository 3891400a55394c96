package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a custom report: its title, its level (0 for the objects of the report, above 0
 * for what each object holds), the kind of element it reads ("collection", "roPropertiesList" or
 * a class) with the element's description, and its columns.
 */
public class ReportSection {

    private final String customName;
    private final int level;
    private final String type;
    private final Object element;
    private final Class elementClass;
    private final String propertyName;
    /**
     * Starts empty; columns are added through the list getReportColumns returns.
     */
    private final List<ReportColumn> reportColumns = new ArrayList<ReportColumn>();

    public ReportSection(String customName, int level, String type, Object element, Class elementClass, String propertyName) {
        this.customName = customName;
        this.level = level;
        // A null type is stored as "", so getType never returns null and can be compared without a
        // null check.
        this.type = type == null ? "" : type; //$NON-NLS-1$
        this.element = element;
        this.elementClass = elementClass;
        this.propertyName = propertyName;
    }

    public String getCustomName() {
        return customName;
    }

    public int getLevel() {
        return level;
    }

    public String getType() {
        return type;
    }

    /**
     * The description of what the section reads: a ClassDescription, a CollectionDescription or
     * a PropertyDescription, as the type says.
     */
    public Object getElement() {
        return element;
    }

    public Class getElementClass() {
        return elementClass;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Returns the section's own list, not a copy, so changes made by callers go into the section.
     */
    public List<ReportColumn> getReportColumns() {
        return reportColumns;
    }
}
