package oracle.dbtools.crest.model;

/**
 * A user who creates or changes design objects.
 */
public class MDUser {

    private final String name;

    public MDUser(String name) {
        // A null name becomes "", so getName and toString never return null.
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
