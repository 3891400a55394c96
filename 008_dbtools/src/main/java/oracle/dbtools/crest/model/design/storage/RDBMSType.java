package oracle.dbtools.crest.model.design.storage;

/**
 * A kind of database, such as "Oracle Database 12c". Types are ordered by name.
 */
public class RDBMSType implements Comparable<RDBMSType> {

    private final String name;

    public RDBMSType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(RDBMSType other) {
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
