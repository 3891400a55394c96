package oracle.dbtools.dbapi.datapump;

/**
 * A metadata filter of a data pump job: an expression on object names, such as
 * {@code IN('HR','SCOTT')} or {@code LIKE 'EMP%'}, given in a request and passed to
 * DBMS_DATAPUMP.METADATA_FILTER.
 */
public class MetadataFilterExpression {
    /** The expression, its quotes doubled once it has been reviewed */
    public String expression;

    /**
     * The getter returns the field as stored. Nothing in this class doubles quotes.
     */
    public String getExpression() {
        return expression;
    }

    /**
     * The value is stored exactly as given, with no quote doubling here.
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }
}
