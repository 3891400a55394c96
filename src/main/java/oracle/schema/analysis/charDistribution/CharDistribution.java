package oracle.schema.analysis.charDistribution;

import java.io.Serializable;

/**
 * One character seen at one position of the values of a column, with the number of values that
 * hold it there. Ordered by position, then by character.
 */
public class CharDistribution implements Serializable, Comparable<CharDistribution> {
    public int pos;
    public char c;
    public long cnt;
    /**
     * How the positions are counted: -1 from the left, 0 for any position, otherwise from the
     * right.
     */
    public int jR;

    public CharDistribution(int pos, char c, long cnt, int justification) {
        this.pos = pos;
        this.c = c;
        this.cnt = cnt;
        this.jR = justification;
    }

    @Override
    public int compareTo(CharDistribution other) {
        if (pos != other.pos) {
            return Integer.compare(pos, other.pos);
        }
        // Ties on position are broken by character; jR and cnt play no part in the order.
        return Character.compare(c, other.c);
    }

    @Override
    public boolean equals(Object other) {
        // Equal also needs the same jR, so two entries can compare as 0 yet not be equal.
        return other instanceof CharDistribution && compareTo((CharDistribution) other) == 0
            && jR == ((CharDistribution) other).jR;
    }

    @Override
    public int hashCode() {
        // Uses pos and c only, so equal entries share a hash, e.g. pos 2 and 'A' give 131137.
        return pos * 65536 + c;
    }

    @Override
    public String toString() {
        return pos + ":" + c + "=" + cnt;
    }
}
