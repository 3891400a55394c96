package oracle.schema.analysis.core;

/**
 * The role a header hint gives a column: written in brackets after the column name (a hard
 * hint, as in "Product.Color[attribute]") or implied by the words of the name (a vocabulary hint,
 * as "amount" implies a measure).
 */
public enum HintType {
    /**
     * Marks a column that carries no hint, hard or vocabulary.
     */
    NONE,
    MEASURE,
    FORMULA,
    DIMENSION,
    BASE,
    GENERATION,
    PARENT,
    ATTRIBUTE,
    ALIAS,
    UDA,
    TIME,
    TIME_EXPAND,
    IGNORE
}
