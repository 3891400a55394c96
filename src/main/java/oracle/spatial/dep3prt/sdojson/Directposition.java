/*
 * Holds one coordinate tuple as a private double array. The array is copied in on construction and
 * copied out by ords, so callers cannot alter a stored position. Equality, hashing and toString
 * all work on the ordinates, and JSON reads and writes the position as a bare number array.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public final class Directposition {
    private double[] ords;

    @JsonCreator
    public Directposition(double[] coords) {
        ords = Arrays.copyOf(coords, coords.length);
    }

    public Directposition(double[] coords, int begin, int length) {
        ords = Arrays.copyOfRange(coords, begin, begin + length);
    }

    @JsonValue
    public double[] ords() {
        return Arrays.copyOf(ords, ords.length);
    }

    public int ordsLength() {
        return ords.length;
    }

    /**
     * Double.compare makes NaN equal NaN and 0.0 differ from -0.0, which matches the
     * Double.hashCode values used in hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj instanceof Directposition) == false)
            return false;
        Directposition dp = (Directposition) obj;

        if ((ords == null) || (dp.ords == null))
            return false;
        if (ords.length != dp.ords.length)
            return false;
        for (int i = 0; i < ords.length; ++i) {
            if (Double.compare(ords[i], dp.ords[i]) != 0)
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds in each ordinate as 0x133 times the running value, XORed with that ordinate's
        // hash; the multiplication binds first.
        int res = 0;
        for (int i = 0; i < ords.length; ++i)
            res = 0x133 * res ^ Double.hashCode(ords[i]);
        return res;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("[ ");
        for (int i = 0; i < ords.length; ++i) {
            if (i > 0)
                buf.append(", ");
            buf.append(ords[i]);
        }
        buf.append(" ]");
        return buf.toString();
    }

}
