package oracle.dbtools.crest.model.design.storage;

public class TableProxy extends RelationalObjectProxy {
}
