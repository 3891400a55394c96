package oracle.dbtools.crest.model.design;

public class FontObjectWr {
}
