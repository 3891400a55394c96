package oracle.dbtools.crest.model.design.compare.storage.oracle;

public class ColumnComparatorOracle {
}
