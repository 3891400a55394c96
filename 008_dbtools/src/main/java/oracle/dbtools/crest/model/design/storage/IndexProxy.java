package oracle.dbtools.crest.model.design.storage;

public class IndexProxy extends RelationalObjectProxy {
}
