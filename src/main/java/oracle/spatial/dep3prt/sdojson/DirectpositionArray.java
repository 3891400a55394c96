/*
 * Builds an array of Directposition from existing positions, coordinate arrays, a flat ordinate
 * array cut into fixed-size pieces, a one-level CoordTree, or a list. Positions sit in a plain
 * array that get, set and the JSON view share directly.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An array of Directpositions, serialized as a plain JSON array.
 */

public class DirectpositionArray {
    private Directposition[] directpositions;

    /**
     * With copy false the caller's array is shared, so later changes to it show here.
     */
    public DirectpositionArray(Directposition[] arr, boolean copy) {
        if (copy)
            directpositions = Arrays.copyOf(arr, arr.length);
        else
            directpositions = arr;
    }

    public DirectpositionArray(double[]... coords) {
        directpositions = new Directposition[coords.length];
        for (int i = 0; i < coords.length; ++i) {
            directpositions[i] = new Directposition(coords[i]);
        }
    }

    // every step ordinates, from startOrdinate up to endOrdinate, make a Directposition
    public DirectpositionArray(double[] ordinates, int startOrdinate, int endOrdinate, int step) {
        // endOrdinate is the start index of the last position. For ordinates [a,b,c,d,e,f] with
        // start 0, end 4 and step 2, there are (4-0)/2+1 = 3 positions: [a,b], [c,d] and [e,f].
        directpositions = new Directposition[(endOrdinate - startOrdinate) / step + 1];
        int i = 0;
        while (startOrdinate <= endOrdinate) {
            double[] directpositionCoords = new double[step];
            for (int j = 0; j < step; ++j)
                directpositionCoords[j] = ordinates[startOrdinate + j];
            directpositions[i++] = new Directposition(directpositionCoords);
            startOrdinate += step;
        }
    }

    public DirectpositionArray(CoordTree ct, boolean copyArrays) {
        // Only a tree of depth 1 is accepted, and each child is cast to CoordTreeArray.
        if (ct.depth() != 1)
            throw new IllegalArgumentException("Malformed DirectpositionArray");
        ArrayList<CoordTree> dps = ((CoordTree.CoordTreeInternal)ct).getChildren();
        directpositions = new Directposition[dps.size()];
        for (int i = 0; i < dps.size(); ++i) {
            double[] coords =( (CoordTree.CoordTreeArray)(dps.get(i)) ).getCoords();
            if (copyArrays)
                coords = Arrays.copyOf(coords, coords.length);
            directpositions[i] = new Directposition(coords);
        }
    }

    public DirectpositionArray(CoordTree ct) {
        this(ct, false);
    }

    public DirectpositionArray(List<Directposition> list) {
        // Positions keep the list's order.
        directpositions = list.toArray(new Directposition[0]);
    }

    public int size() {
        return directpositions.length;
    }

    public Directposition get(int i) {
        return directpositions[i];
    }

    public void set(int i, Directposition dp) {
        directpositions[i] = dp;
    }

    @JsonValue
    public Directposition[] getDirectpositionArray() {
        return directpositions;
    }
}
