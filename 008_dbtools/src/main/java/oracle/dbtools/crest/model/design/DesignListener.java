package oracle.dbtools.crest.model.design;

public interface DesignListener {
}
