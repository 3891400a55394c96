/*
 * Keeps a native type's precision and scale and renders them through
 * StandardDatatypeNames.withParameters, showing the scale only when hasScale is set and the scale
 * is nonzero.
 */
package oracle.dbtools.crest.model.datatype;

/**
 * A native type with precision and scale, such as NUMBER(10,2). A precision of 0 means none.
 */
public class MDUserDefined_PS extends AbstractDataType {

    private int precision = 0;
    private int scale = 0;
    private boolean hasScale = true;

    public MDUserDefined_PS(String name) {
        super(name);
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isHasScale() {
        return hasScale;
    }

    public void setHasScale(boolean hasScale) {
        this.hasScale = hasScale;
    }

    @Override
    public String toString() {
        // A precision of 0 or below prints the bare name, e.g. NUMBER, whatever the scale.
        if (precision <= 0) {
            return getName();
        }
        // Precision 10 with scale 2 gives "NUMBER (10,2)"; scale 0 or hasScale false passes null
        // and gives "NUMBER (10)".
        String s = hasScale && scale != 0 ? String.valueOf(scale) : null;
        return StandardDatatypeNames.withParameters(getName(), String.valueOf(precision), s);
    }
}
