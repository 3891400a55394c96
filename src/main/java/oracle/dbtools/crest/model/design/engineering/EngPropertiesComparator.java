/*
 * Compares the constraint settings of two elements by reducing each side to a string. Each pair of
 * strings goes to add from PropertiesComparator under a fixed property name. The check becomes its
 * generic constraint text, the value list its keys joined by commas, and the ranges their begin
 * values with ..end where an end is set. A missing check, an empty value list and no ranges all
 * become empty strings, so every property gets a string on both sides.
 */
package oracle.dbtools.crest.model.design.engineering;

import java.util.Map;

import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.compare.PropertiesComparator;

/**
 * Compares the constraints of two elements (attributes or columns): the check constraint and
 * its name, the list of values and the ranges.
 */
public class EngPropertiesComparator extends PropertiesComparator {

    public static final String CHECK_CONSTRAINT = "Check Constraint"; //$NON-NLS-1$
    public static final String CHECK_CONSTRAINT_NAME = "Check Constraint Name"; //$NON-NLS-1$
    public static final String LOV_CONSTRAINT = "Value List"; //$NON-NLS-1$
    public static final String RANGE_CONSTRAINT = "Ranges"; //$NON-NLS-1$

    /**
     * Adds the constraint differences of the two elements.
     */
    protected void compareConstraints(ContainedObjectWithDomain left, ContainedObjectWithDomain right) {
        // Each add call pairs the left and right text under one property name, in the order check,
        // value list, ranges.
        add(CHECK_CONSTRAINT, checkText(left.getCheck()), checkText(right.getCheck()));
        add(LOV_CONSTRAINT, values(left), values(right));
        add(RANGE_CONSTRAINT, ranges(left), ranges(right));
    }

    private static String checkText(CheckConstraint check) {
        // A missing check becomes empty text, so a side without a check is compared as an empty
        // string.
        return check == null ? "" : check.getGenericConstraint(); //$NON-NLS-1$
    }

    private static String values(ContainedObjectWithDomain e) {
        if (e.getValueList() == null || e.getValueList().isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder();
        // Only the keys of the value map are joined, so elements whose values differ only in their
        // descriptions give the same text; the order is the map's iteration order.
        for (Map.Entry<String, String> v : e.getValueList().getValuesDescriptionMap().entrySet()) {
            sb.append(sb.length() > 0 ? ", " : "").append(v.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.toString();
    }

    private static String ranges(ContainedObjectWithDomain e) {
        StringBuilder sb = new StringBuilder();
        for (AVT avt : e.getAVTs()) {
            // Ranges 1 to 5 and a lone 10 with no end give the text 1..5, 10.
            sb.append(sb.length() > 0 ? ", " : "").append(avt.getBeginValue()); //$NON-NLS-1$ //$NON-NLS-2$
            // An end that is null or empty leaves the range as its begin value alone.
            if (avt.getEndValue() != null && !avt.getEndValue().isEmpty()) {
                sb.append("..").append(avt.getEndValue()); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }
}
