package oracle.dbtools.crest.model;

public interface ModelObjectSetListener {

    void changed(ModelObjectSet set, ModelObjectSetEvent event);
}
