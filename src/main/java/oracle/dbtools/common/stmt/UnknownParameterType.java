package oracle.dbtools.common.stmt;

/**
 * The type of a parameter a statement uses but does not declare: its values are bound as the type
 * they have.
 */
public final class UnknownParameterType {

    /**
     * StatementBinder assigns this type to undeclared names.
     */
    private UnknownParameterType() {
        /* never instantiated: the class only marks a type as unknown */
    }
}
