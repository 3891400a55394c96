package oracle.dbtools.crest.model.design.compare;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.engineering.EngPropertyHolder;

/**
 * The properties that differ between a source (left) and a target (right) object. Logical
 * properties (name, data type, ...) and physical ones (storage) are kept apart. Subclasses
 * know which properties their kind of object has.
 */
public class PropertiesComparator {

    /**
     * These strings are the holder names that getProperty and the DDL property maps look up.
     * Changing a value changes which holder is found.
     */
    public static final String NAME = "Name"; //$NON-NLS-1$
    public static final String DATA_TYPE = "Data Type"; //$NON-NLS-1$
    public static final String MANDATORY = "Mandatory"; //$NON-NLS-1$
    public static final String NNC_NAME = "Not Null Constraint Name"; //$NON-NLS-1$
    public static final String DEFAULT_VALUE = "Default Value"; //$NON-NLS-1$
    public static final String COMMENT_IN_RDBMS = "Comment in RDBMS"; //$NON-NLS-1$
    public static final String COMPUTED = "Computed"; //$NON-NLS-1$
    public static final String FORMULA_DESC = "Column Expression"; //$NON-NLS-1$
    public static final String AUTO_INCREMENT = "Auto Increment"; //$NON-NLS-1$
    public static final String IDENTITY_COLUMN = "Identity Column"; //$NON-NLS-1$
    public static final String SEQUENCE_NAME = "Sequence Name"; //$NON-NLS-1$
    public static final String TRIGGER_NAME = "Trigger Name"; //$NON-NLS-1$

    /**
     * getProperty searches this list before the physical one, so a name present in both resolves
     * to the logical holder.
     */
    private final List<EngPropertyHolder> propertiesList = new ArrayList<EngPropertyHolder>();
    private final List<EngPropertyHolder> physicalPropertiesList = new ArrayList<EngPropertyHolder>();
    /**
     * False by default, so names that are equal ignoring case count as the same.
     */
    private boolean caseSensitiveNames = false;
    /**
     * True only while compareWithNothing runs. While set, every right value reads as empty.
     */
    private boolean againstNothing = false;

    public List<EngPropertyHolder> getPropertiesList() {
        return propertiesList;
    }

    public List<EngPropertyHolder> getPhysicalPropertiesList() {
        return physicalPropertiesList;
    }

    public void setCaseSensitiveNames(boolean caseSensitiveNames) {
        this.caseSensitiveNames = caseSensitiveNames;
    }

    /**
     * Whether any property differs.
     */
    public boolean hasDifferences() {
        return !propertiesList.isEmpty() || !physicalPropertiesList.isEmpty();
    }

    /**
     * The holder of the property, or null when it does not differ.
     */
    public EngPropertyHolder getProperty(String name) {
        for (EngPropertyHolder ph : propertiesList) {
            if (ph.getName().equals(name)) {
                return ph;
            }
        }
        for (EngPropertyHolder ph : physicalPropertiesList) {
            if (ph.getName().equals(name)) {
                return ph;
            }
        }
        return null;
    }

    /**
     * Compares the two objects; the lists are refilled. Here only the name is compared.
     */
    public void compare(ModelIDObject left, ModelIDObject right) {
        // Clearing first means a null side leaves no differences, not the previous ones.
        propertiesList.clear();
        physicalPropertiesList.clear();
        if (left == null || right == null) {
            return;
        }
        String ln = left.getName();
        String rn = againstNothing ? null : right.getName();
        // Case-insensitively, a null left name never counts as the same, even against a null right
        // name. Case-sensitively, two nulls are equal.
        boolean same = caseSensitiveNames ? Objects.equals(ln, rn) : ln != null && ln.equalsIgnoreCase(rn);
        if (!same) {
            propertiesList.add(new EngPropertyHolder(NAME, ln, rn));
        }
    }

    /**
     * Lists all the properties of an object that only the source has, each against an empty
     * target value, so that the values chosen for it are the object's own.
     */
    public void compareWithNothing(ModelIDObject left) {
        againstNothing = true;
        try {
            // The left object is passed as both sides; againstNothing blanks the right values.
            compare(left, left);
        } finally {
            againstNothing = false;
        }
    }

    /**
     * Records the property when its two values differ (null and "" count as equal).
     */
    protected void add(String name, Object left, Object right) {
        add(propertiesList, name, left, right);
    }

    protected void addPhysical(String name, Object left, Object right) {
        add(physicalPropertiesList, name, left, right);
    }

    private void add(List<EngPropertyHolder> list, String name, Object left, Object right) {
        // Values compare by their String form, for example Integer 5 and "5" are equal.
        String l = left == null ? "" : String.valueOf(left); //$NON-NLS-1$
        String r = right == null || againstNothing ? "" : String.valueOf(right); //$NON-NLS-1$
        // Against nothing every property is recorded, even an empty one. For example, a null
        // comment gives a holder with "" on both sides.
        if (!l.equals(r) || againstNothing) {
            list.add(new EngPropertyHolder(name, l, r));
        }
    }
}
