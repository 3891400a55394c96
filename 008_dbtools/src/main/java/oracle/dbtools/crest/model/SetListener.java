package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObjectSet;

public interface SetListener {

    void changed(DesignObjectSet set, SetEvent event);
}
