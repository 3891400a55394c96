package oracle.dbtools.crest.model.datatype;

/**
 * Base of the native types: a name and whatever parameters the type takes.
 */
public abstract class AbstractDataType implements MDDataType {

    private final String name;

    protected AbstractDataType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSize() {
        // No size: "" rather than null.
        return "";
    }

    @Override
    public void setSize(String size) {
    }

    @Override
    public int getPrecision() {
        // 0 means no precision or scale for types that take none. The setters ignore their input.
        return 0;
    }

    @Override
    public void setPrecision(int precision) {
    }

    @Override
    public int getScale() {
        return 0;
    }

    @Override
    public void setScale(int scale) {
    }

    /**
     * The number in a size such as "20", "20 BYTE" or "20 CHAR"; -1 for an empty size. Other text
     * throws NumberFormatException.
     */
    public static int parseSize(String size) {
        // A null size throws.
        String s = size.trim().toUpperCase();
        // The unit must be separated by one blank. Example: " 20 byte " gives 20, while "20BYTE"
        // throws.
        if (s.endsWith(" BYTE") || s.endsWith(" CHAR")) {
            s = s.substring(0, s.length() - 5).trim();
        }
        if (s.isEmpty()) {
            return -1;
        }
        return Integer.parseInt(s);
    }

    @Override
    public String toString() {
        return getName();
    }
}
