package oracle.dbtools.crest.exports.ddl;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of statement builders: the DDL of an object is written by the first builder of the
 * chain that can handle it. Subclasses fill the chain in initChainOfResponsibility.
 */
public class DDLGenerator {

    private final List<SQLStatementBuilder> chain = new ArrayList<SQLStatementBuilder>();
    /**
     * A default so that a generator works on its own. setStatus replaces it, as DDLFileMaker does
     * with the status of its run.
     */
    private DDLGenerationStatus status = new DDLGenerationStatus();
    private boolean prettyPrint = true;

    public DDLGenerator() {
        // Called from the constructor, so an override runs before the subclass's own field
        // initializers.
        initChainOfResponsibility();
    }

    /**
     * Registers the builders of this generator; the base generator has none.
     */
    protected void initChainOfResponsibility() {
    }

    /**
     * Adds the builder at the end of the chain.
     */
    public void append(SQLStatementBuilder builder) {
        // The builder is bound to this generator before it joins the chain.
        builder.setDDLGenerator(this);
        chain.add(builder);
    }

    /**
     * Writes the DDL of the object with the first builder that can handle it; nothing when none
     * can.
     */
    public void appendDDLFor(StringBuffer buffer, Object object) {
        // Builders are tried in the order they were appended.
        for (SQLStatementBuilder builder : chain) {
            if (builder.canHandle(object)) {
                builder.doAppend(buffer, object, prettyPrint);
                return;
            }
        }
    }

    public boolean canHandle(Object object) {
        for (SQLStatementBuilder builder : chain) {
            if (builder.canHandle(object)) {
                return true;
            }
        }
        return false;
    }

    public DDLGenerationStatus getStatus() {
        return status;
    }

    public void setStatus(DDLGenerationStatus status) {
        this.status = status;
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }
}
