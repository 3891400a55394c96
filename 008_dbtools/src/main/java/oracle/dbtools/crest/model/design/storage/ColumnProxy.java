package oracle.dbtools.crest.model.design.storage;

public class ColumnProxy extends RelationalObjectProxy {
}
