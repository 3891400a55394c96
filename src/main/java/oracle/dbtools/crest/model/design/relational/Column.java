/*
 * Holds the model data of one column: plain settings with getters and setters, the foreign keys
 * the column takes part in, and a check condition that can be split into value, range and LIKE
 * parts. setSeparatedConstraints uses ConditionSplitter to break a condition at its top-level ORs
 * and sort each part by what follows the column name. getConstraintsText goes the other way,
 * rebuilding one SQL condition from the inherited check, value list and AVT ranges. isFKElement
 * joins this column's own foreign key map with the superclass's answer.
 */
package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.ConstraintEnumeration;

/**
 * A column of a table. Besides its type and constraints it holds the identity and auto increment
 * settings, the foreign keys it takes part in and, after an import, the parts a check condition
 * was split into.
 */
public class Column extends FKElement {

    public static final String TYPE_NAME = "Column"; //NOT !10n

    /**
     * Foreign keys this column is part of, each with the column it refers to.
     */
    private final Map<FKIndexAssociation, FKElement> fkAssociations = new LinkedHashMap<FKIndexAssociation, FKElement>();
    /**
     * Keeps the whole condition when it could not be split, and becomes "" after a successful
     * split.
     */
    private String separatedCheckConstraint = "";
    /**
     * Range bounds are stored as begin,end pairs joined by commas, so "BETWEEN 1 AND 5" gives
     * "1,5".
     */
    private String separatedRangeConstraint = "";
    private String separatedValueConstraint = "";
    private String separatedLikeConstraint = "";
    private boolean autoIncrementColumn = false;
    /**
     * Integer, so null means the setting was never given, unlike the string settings below, which
     * start as "".
     */
    private Integer autoIncrementCache;
    private Integer autoIncrementIncrementBy;
    private String autoIncrementMaxValue = "";
    private String autoIncrementMinValue = "";
    private String autoIncrementStartWith = "";
    private boolean autoIncrementCycle = false;
    private boolean autoIncrementDisableCache = false;
    private boolean autoIncrementGenerateAlways = false;
    private boolean autoIncrementGenerateTrigger = true;
    private boolean autoIncrementOrder = false;
    private String autoIncrementSequenceName = "";
    private String autoIncrementTriggerName = "";
    private boolean identityColumn = false;
    private boolean computed = false;
    private boolean defaultOnNull = false;
    private String constraintName = "";
    private String notNullConstraintName = "";
    private String maskingType = "";
    private String nativeDataType = "";
    private boolean generateConstraintInDDL = true;
    /**
     * Boolean with three states, where null means unknown; callers must check for null before
     * unboxing the getter's result.
     */
    private Boolean containsPII;
    private Boolean containsSensitiveInformation;
    private String jsonDataGuide;
    /**
     * getConstraintsText falls back to this text when the inherited check gives no generic
     * condition.
     */
    private String checkConstraintValue = "";

    public Column(DesignPart designPart) {
        super(designPart);
    }

    public Table getTable() {
        // Assumes the container is a Table; any other container makes the cast throw
        // ClassCastException.
        return (Table) getContainer();
    }

    public RelationalDesign getRelationalModel() {
        return (RelationalDesign) getDesignPart();
    }

    public boolean isAutoIncrementColumn() {
        return autoIncrementColumn;
    }

    public void setAutoIncrementColumn(boolean autoIncrementColumn) {
        this.autoIncrementColumn = autoIncrementColumn;
    }

    public Integer getAutoIncrementCache() {
        return autoIncrementCache;
    }

    public void setAutoIncrementCache(Integer autoIncrementCache) {
        this.autoIncrementCache = autoIncrementCache;
    }

    public Integer getAutoIncrementIncrementBy() {
        return autoIncrementIncrementBy;
    }

    public void setAutoIncrementIncrementBy(Integer autoIncrementIncrementBy) {
        this.autoIncrementIncrementBy = autoIncrementIncrementBy;
    }

    public String getAutoIncrementMaxValue() {
        return autoIncrementMaxValue;
    }

    public void setAutoIncrementMaxValue(String autoIncrementMaxValue) {
        this.autoIncrementMaxValue = autoIncrementMaxValue;
    }

    public String getAutoIncrementMinValue() {
        return autoIncrementMinValue;
    }

    public void setAutoIncrementMinValue(String autoIncrementMinValue) {
        this.autoIncrementMinValue = autoIncrementMinValue;
    }

    public String getAutoIncrementStartWith() {
        return autoIncrementStartWith;
    }

    public void setAutoIncrementStartWith(String autoIncrementStartWith) {
        this.autoIncrementStartWith = autoIncrementStartWith;
    }

    public boolean isAutoIncrementCycle() {
        return autoIncrementCycle;
    }

    public void setAutoIncrementCycle(boolean autoIncrementCycle) {
        this.autoIncrementCycle = autoIncrementCycle;
    }

    public boolean isAutoIncrementDisableCache() {
        return autoIncrementDisableCache;
    }

    public void setAutoIncrementDisableCache(boolean autoIncrementDisableCache) {
        this.autoIncrementDisableCache = autoIncrementDisableCache;
    }

    public boolean isAutoIncrementGenerateAlways() {
        return autoIncrementGenerateAlways;
    }

    public void setAutoIncrementGenerateAlways(boolean autoIncrementGenerateAlways) {
        this.autoIncrementGenerateAlways = autoIncrementGenerateAlways;
    }

    public boolean isAutoIncrementGenerateTrigger() {
        return autoIncrementGenerateTrigger;
    }

    public void setAutoIncrementGenerateTrigger(boolean autoIncrementGenerateTrigger) {
        this.autoIncrementGenerateTrigger = autoIncrementGenerateTrigger;
    }

    public boolean isAutoIncrementOrder() {
        return autoIncrementOrder;
    }

    public void setAutoIncrementOrder(boolean autoIncrementOrder) {
        this.autoIncrementOrder = autoIncrementOrder;
    }

    public String getAutoIncrementSequenceName() {
        return autoIncrementSequenceName;
    }

    public void setAutoIncrementSequenceName(String autoIncrementSequenceName) {
        this.autoIncrementSequenceName = autoIncrementSequenceName;
    }

    public String getAutoIncrementTriggerName() {
        return autoIncrementTriggerName;
    }

    public void setAutoIncrementTriggerName(String autoIncrementTriggerName) {
        this.autoIncrementTriggerName = autoIncrementTriggerName;
    }

    public boolean isIdentityColumn() {
        return identityColumn;
    }

    public void setIdentityColumn(boolean identityColumn) {
        this.identityColumn = identityColumn;
    }

    public boolean isComputed() {
        return computed;
    }

    public void setComputed(boolean computed) {
        this.computed = computed;
    }

    public boolean isDefaultOnNull() {
        return defaultOnNull;
    }

    public void setDefaultOnNull(boolean defaultOnNull) {
        this.defaultOnNull = defaultOnNull;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    public String getNotNullConstraintName() {
        return notNullConstraintName;
    }

    public void setNotNullConstraintName(String notNullConstraintName) {
        this.notNullConstraintName = notNullConstraintName;
    }

    public String getMaskingType() {
        return maskingType;
    }

    public void setMaskingType(String maskingType) {
        this.maskingType = maskingType;
    }

    public String getNativeDataType() {
        return nativeDataType;
    }

    public void setNativeDataType(String nativeDataType) {
        this.nativeDataType = nativeDataType;
    }

    public boolean isGenerateConstraintInDDL() {
        return generateConstraintInDDL;
    }

    public Boolean isContainsPII() {
        return containsPII;
    }

    public Boolean isContainsSensitiveInformation() {
        return containsSensitiveInformation;
    }

    public void setJsonDataGuide(String jsonDataGuide) {
        this.jsonDataGuide = jsonDataGuide;
    }

    public String getCheckConstraintValue() {
        return checkConstraintValue;
    }

    public void setCheckConstraintValue(String checkConstraintValue) {
        this.checkConstraintValue = checkConstraintValue;
    }

    /**
     * Records that this column refers to refColumn through the foreign key.
     */
    public void addFKAssociation(FKElement refColumn, FKIndexAssociation fk) {
        // Keyed by the foreign key, so adding the same key again replaces the referenced column
        // rather than adding a second entry.
        fkAssociations.put(fk, refColumn);
    }

    public void removeFKAssociation(FKIndexAssociation fk) {
        fkAssociations.remove(fk);
    }

    /**
     * The first foreign key this column takes part in, or null.
     */
    public FKIndexAssociation getFKIndexAssociation() {
        // The map keeps insertion order, so this is the earliest foreign key still recorded.
        return fkAssociations.isEmpty() ? null : fkAssociations.keySet().iterator().next();
    }

    /**
     * The column this one refers to through the foreign key, or null.
     */
    public FKElement getReferencedColumn(FKIndexAssociation fk) {
        // Null when the foreign key was never added or has been removed.
        return fkAssociations.get(fk);
    }

    @Override
    public boolean isFKElement() {
        // True as soon as one foreign key is recorded here; otherwise the superclass decides.
        return !fkAssociations.isEmpty() || super.isFKElement();
    }

    /**
     * Splits a check condition on this column into a value list (col IN (...), col = value), ranges
     * (col BETWEEN a AND b) and LIKE patterns, joined by OR. Returns false, and keeps nothing,
     * when some part of the condition is of another form; the condition then stays a check
     * constraint.
     */
    public boolean setSeparatedConstraints(String condition) {
        // The original condition is stored first, so every early return below leaves it in place
        // with the three split fields at "".
        separatedCheckConstraint = condition == null ? "" : condition;
        separatedRangeConstraint = "";
        separatedValueConstraint = "";
        separatedLikeConstraint = "";
        // A blank condition is not split and returns false; a null one is stored as "".
        if (condition == null || condition.trim().isEmpty()) {
            return false;
        }
        List<String> values = new ArrayList<String>();
        List<String> ranges = new ArrayList<String>();
        List<String> likes = new ArrayList<String>();
        // For column STATUS, "(STATUS IN ('A','B') OR STATUS BETWEEN 1 AND 5)" loses its outer
        // parentheses and splits into two parts; an OR inside quotes or parentheses does not
        // split.
        for (String part : ConditionSplitter.splitTopLevel(ConditionSplitter.stripParentheses(condition.trim()), "OR")) { //NOT !10n
            String p = ConditionSplitter.stripParentheses(part.trim());
            String rest = ConditionSplitter.afterColumn(p, getName());
            // A part that does not start with this column's name fails the whole split, and the
            // values collected so far are dropped because nothing is assigned until the end.
            if (rest == null) {
                return false;
            }
            String upper = rest.toUpperCase();
            // The check for "(" after IN keeps a word that merely starts with "IN" from being read
            // as a value list.
            if (upper.startsWith("IN") && rest.substring(2).trim().startsWith("(")) { //NOT !10n
                String list = rest.substring(2).trim();
                // A list without its closing parenthesis fails the split.
                if (!list.endsWith(")")) {
                    return false;
                }
                // "'A','B'" gives A and B; a comma inside quotes stays part of its value.
                for (String v : ConditionSplitter.splitTopLevel(list.substring(1, list.length() - 1), ",")) {
                    values.add(ConditionSplitter.unquote(v.trim()));
                }
            } else if (upper.startsWith("=")) {
                // "= 'X'" is treated as a one-value list giving X.
                values.add(ConditionSplitter.unquote(rest.substring(1).trim()));
            } else if (upper.startsWith("BETWEEN ")) { //NOT !10n
                // Drops "BETWEEN " and splits at the top-level AND: "1 AND 5" gives two bounds;
                // any other count fails the split.
                List<String> bounds = ConditionSplitter.splitTopLevel(rest.substring(8), "AND"); //NOT !10n
                if (bounds.size() != 2) {
                    return false;
                }
                ranges.add(ConditionSplitter.unquote(bounds.get(0).trim()));
                ranges.add(ConditionSplitter.unquote(bounds.get(1).trim()));
            } else if (upper.startsWith("LIKE ")) { //NOT !10n
                // Drops "LIKE " and keeps the pattern without its quotes.
                likes.add(ConditionSplitter.unquote(rest.substring(5).trim()));
            } else {
                // Any other operator, such as "<", "IS NULL" or "NOT IN", fails the split.
                return false;
            }
        }
        // Success clears the check text; the example gives values "A,B", ranges "1,5" and likes
        // "".
        separatedCheckConstraint = "";
        separatedValueConstraint = String.join(",", values);
        separatedRangeConstraint = String.join(",", ranges);
        separatedLikeConstraint = String.join(",", likes);
        return true;
    }

    public String getSeparatedCheckConstraint() {
        return separatedCheckConstraint;
    }

    public String getSeparatedRangeConstraint() {
        return separatedRangeConstraint;
    }

    public String getSeparatedValueConstraint() {
        return separatedValueConstraint;
    }

    public String getSeparatedLikeConstraint() {
        return separatedLikeConstraint;
    }

    /**
     * The condition of the column's constraints on the named column: the check condition, the
     * value list (IN, LIKE) and the ranges (BETWEEN), joined by OR; "" without constraints.
     * Values that are not numbers are quoted.
     */
    public String getConstraintsText(String columnName) {
        List<String> parts = new ArrayList<String>();
        // The inherited check's generic condition comes first; checkConstraintValue is used only
        // when that is null or blank.
        String check = getCheck() == null ? null : getCheck().getGenericConstraint();
        if (check == null || check.trim().isEmpty()) {
            check = getCheckConstraintValue();
        }
        if (check != null && !check.trim().isEmpty()) {
            parts.add(check.trim());
        }
        List<String> values = new ArrayList<String>();
        if (getValueList() != null) {
            // Entries whose description is ConstraintEnumeration.LIKE each become their own LIKE
            // part; all other entries are gathered into one IN list.
            for (Map.Entry<String, String> v : getValueList().getValuesDescriptionMap().entrySet()) {
                if (ConstraintEnumeration.LIKE.equals(v.getValue())) {
                    parts.add(columnName + " LIKE " + sqlLiteral(v.getKey())); //NOT !10n
                } else {
                    values.add(sqlLiteral(v.getKey()));
                }
            }
        }
        if (!values.isEmpty()) {
            // Values A and B on column STATUS give "STATUS IN ('A', 'B')".
            parts.add(columnName + " IN (" + String.join(", ", values) + ")"); //NOT !10n
        }
        for (AVT avt : getAVTs()) {
            // Each AVT adds its own BETWEEN part, so two ranges give two parts joined by OR.
            parts.add(columnName + " BETWEEN " + sqlLiteral(avt.getBeginValue()) + " AND " + sqlLiteral(avt.getEndValue())); //NOT !10n
        }
        // With no constraints the list is empty and the result is ""; the example gives "STATUS IN
        // ('A', 'B') OR STATUS BETWEEN 1 AND 5".
        return String.join(" OR ", parts); //NOT !10n
    }

    private static String sqlLiteral(String value) {
        // A null value becomes the SQL keyword NULL, unquoted.
        if (value == null) {
            return "NULL"; //NOT !10n
        }
        try {
            // Parsing as BigDecimal decides what counts as a number: "12.5" and "1e3" stay bare,
            // while "O'Brien" fails and becomes 'O''Brien'. The trim comes first because the
            // BigDecimal constructor rejects surrounding spaces.
            new java.math.BigDecimal(value.trim());
            return value.trim();
        } catch (NumberFormatException e) {
            return "'" + value.replace("'", "''") + "'"; //NOT !10n
        }
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // The prefix of the IDs of columns.
        return "C"; //NOT !10n
    }
}
