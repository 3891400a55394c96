/*
 * Extends the inherited comparison with column properties: each add call below compares one
 * property of the left and right column, and the sequence and identity settings are compared only
 * when either column auto-increments, so for two plain columns none of them is added here.
 */
package oracle.dbtools.crest.model.design.compare;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.engineering.EngPropertiesComparator;
import oracle.dbtools.crest.model.design.relational.Column;

/**
 * Compares two columns: name, data type, nullability, default, comment, computed expression,
 * constraints and the auto-increment (sequence or identity) settings.
 */
public class ColumnComparator extends EngPropertiesComparator {

    /**
     * Property names for the auto-increment settings, used alongside the inherited names as the
     * keys of the recorded differences.
     */
    public static final String START_WITH = "Start With"; //$NON-NLS-1$
    public static final String INCREMENT_BY = "Increment By"; //$NON-NLS-1$
    public static final String MIN_VALUE = "Min Value"; //$NON-NLS-1$
    public static final String MAX_VALUE = "Max Value"; //$NON-NLS-1$
    public static final String CYCLE = "Cycle"; //$NON-NLS-1$
    public static final String CACHE = "Cache"; //$NON-NLS-1$
    public static final String NOCACHE = "No Cache"; //$NON-NLS-1$
    public static final String ORDER = "Order"; //$NON-NLS-1$
    public static final String IDENTITY_GENERATION = "Identity Generation"; //$NON-NLS-1$
    public static final String DEFAULT_ON_NULL = "Default On Null"; //$NON-NLS-1$

    @Override
    public void compare(ModelIDObject left, ModelIDObject right) {
        // The inherited comparison runs first for any pair of objects; the column properties
        // follow only when both are Columns, which is also what lets the casts below hold.
        super.compare(left, right);
        if (!(left instanceof Column) || !(right instanceof Column)) {
            return;
        }
        Column l = (Column) left;
        Column r = (Column) right;
        add(DATA_TYPE, l.getDatatypeString(), r.getDatatypeString());
        add(MANDATORY, l.isMandatory(), r.isMandatory());
        add(NNC_NAME, l.getNotNullConstraintName(), r.getNotNullConstraintName());
        add(DEFAULT_VALUE, l.getDefaultValue(), r.getDefaultValue());
        add(DEFAULT_ON_NULL, l.isDefaultOnNull(), r.isDefaultOnNull());
        add(COMMENT_IN_RDBMS, l.getCommentInRDBMS(), r.getCommentInRDBMS());
        add(COMPUTED, l.isComputed(), r.isComputed());
        add(FORMULA_DESC, l.getFormulaDesc(), r.getFormulaDesc());
        compareConstraints(l, r);
        add(CHECK_CONSTRAINT_NAME, l.getConstraintName(), r.getConstraintName());
        add(AUTO_INCREMENT, l.isAutoIncrementColumn(), r.isAutoIncrementColumn());
        add(IDENTITY_COLUMN, l.isIdentityColumn(), r.isIdentityColumn());
        // Example: a left auto-increment column against a plain right column makes the Auto
        // Increment values differ, and every setting below is still compared; two plain columns
        // skip this block, so leftover sequence settings on them raise no difference here.
        if (l.isAutoIncrementColumn() || r.isAutoIncrementColumn()) {
            add(SEQUENCE_NAME, l.getAutoIncrementSequenceName(), r.getAutoIncrementSequenceName());
            add(TRIGGER_NAME, l.getAutoIncrementTriggerName(), r.getAutoIncrementTriggerName());
            add(START_WITH, l.getAutoIncrementStartWith(), r.getAutoIncrementStartWith());
            add(INCREMENT_BY, l.getAutoIncrementIncrementBy(), r.getAutoIncrementIncrementBy());
            add(MIN_VALUE, l.getAutoIncrementMinValue(), r.getAutoIncrementMinValue());
            add(MAX_VALUE, l.getAutoIncrementMaxValue(), r.getAutoIncrementMaxValue());
            add(CYCLE, l.isAutoIncrementCycle(), r.isAutoIncrementCycle());
            add(CACHE, l.getAutoIncrementCache(), r.getAutoIncrementCache());
            add(NOCACHE, l.isAutoIncrementDisableCache(), r.isAutoIncrementDisableCache());
            add(ORDER, l.isAutoIncrementOrder(), r.isAutoIncrementOrder());
            // Identity Generation is read from isAutoIncrementGenerateAlways, so it compares the
            // generate-always flag of the two columns.
            add(IDENTITY_GENERATION, l.isAutoIncrementGenerateAlways(), r.isAutoIncrementGenerateAlways());
        }
    }
}
