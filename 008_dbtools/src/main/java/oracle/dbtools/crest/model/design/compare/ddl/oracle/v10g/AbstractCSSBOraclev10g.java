package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

public abstract class AbstractCSSBOraclev10g {
}
