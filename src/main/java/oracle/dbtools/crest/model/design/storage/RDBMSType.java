package oracle.dbtools.crest.model.design.storage;

/**
 * A kind of database, such as "Oracle Database 12c", with the number that stands for it in
 * saved files. Types are ordered by name.
 */
public class RDBMSType implements Comparable<RDBMSType> {

    private final String name;
    private final int type;

    public RDBMSType(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The number saved for the type (RDBMSTypeSet.get finds the type by it).
     */
    public int getType() {
        return type;
    }

    @Override
    public int compareTo(RDBMSType other) {
        // Only the name is compared. equals is not overridden, so two instances with the same name
        // compare as 0 yet are not equal.
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
