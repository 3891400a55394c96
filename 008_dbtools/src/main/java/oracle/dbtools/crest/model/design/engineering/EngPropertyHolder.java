package oracle.dbtools.crest.model.design.engineering;

public class EngPropertyHolder {
}
