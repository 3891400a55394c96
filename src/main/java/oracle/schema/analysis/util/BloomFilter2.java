package oracle.schema.analysis.util;

/**
 * Walks the set bits of a location mask of the Bloom filter.
 */
public class BloomFilter2 {
    private static final int WORD_SIZE_BITS = 64;

    /**
     * The next set bit after the given one (start with -1), or -1 when there is none.
     */
    public static int nextBitLocation(long[] mask, int bit) {
        if (mask == null) {
            return -1;
        }
        // Starting from -1 makes the first search begin at bit 0.
        int next = bit + 1;
        int word = next / WORD_SIZE_BITS;
        if (word >= mask.length) {
            return -1;
        }
        // Drops the bits below next in its word: next 66 is word 1, and bits 2 upward are kept.
        long w = mask[word] & (-1L << (next % WORD_SIZE_BITS));
        while (w == 0) {
            if (++word >= mask.length) {
                return -1;
            }
            w = mask[word];
        }
        return word * WORD_SIZE_BITS + Long.numberOfTrailingZeros(w);
    }
}
