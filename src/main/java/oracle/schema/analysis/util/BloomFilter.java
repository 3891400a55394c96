package oracle.schema.analysis.util;

/**
 * A Bloom filter that keeps many member sets at once, one per location (bit). Each hash slot holds
 * a mask with one bit per location, so one lookup of a member answers for every location at
 * once: the AND of the masks of the member's slots has the bits of the locations that may hold
 * the member. Members are never missed; a few locations may answer falsely.
 */
public class BloomFilter {
    private static final int WORD_SIZE_BITS = 64;
    private static final int HASHES = 3;

    private final int maxBits;
    private final int words;
    private final int length;
    private final long[][] slots;

    /**
     * @param maxBits number of locations
     * @param expectedMembers members expected over all locations, which sizes the slot table
     */
    public BloomFilter(int maxBits, long expectedMembers) {
        this.maxBits = Math.max(maxBits, 1);
        // Ceiling division: 64 locations need 1 word, 65 need 2.
        this.words = (this.maxBits - 1) / WORD_SIZE_BITS + 1;
        // Eight slots per expected member, at least 1024 and at most 2^24 (16,777,216). For
        // example, 10,000 members give 80,000 slots. The upper bound also keeps the int cast in
        // range.
        long size = Math.max(1024L, expectedMembers * 8L);
        this.length = (int) Math.min(size, 1L << 24);
        // Masks are allocated on first use, so an unused slot costs only a reference.
        this.slots = new long[length][];
    }

    /**
     * Adds the first count members of the array to a location.
     */
    public synchronized void add(String[] members, int location, int count) {
        // location must be below bloomWords() * 64; locations from maxBits upward are never
        // reported by matchMemberHits.
        int word = location / WORD_SIZE_BITS;
        long bit = 1L << (location % WORD_SIZE_BITS);
        for (int i = 0; i < count; i++) {
            // slot() calls hashCode, so a null member is added as the empty string.
            String member = members[i] == null ? "" : members[i];
            for (int h = 0; h < HASHES; h++) {
                int slot = slot(member, h);
                if (slots[slot] == null) {
                    slots[slot] = new long[words];
                }
                slots[slot][word] |= bit;
            }
        }
    }

    /**
     * Keeps in mask only the locations that may hold the member, and returns it.
     */
    public long[] matchMember(String member, long[] mask) {
        // member must be non-null here, and mask may have at most bloomWords() entries.
        for (int h = 0; h < HASHES; h++) {
            long[] slot = slots[slot(member, h)];
            for (int w = 0; w < mask.length; w++) {
                // A slot never written clears the whole mask: the member was added to no location.
                mask[w] &= slot == null ? 0L : slot[w];
            }
        }
        return mask;
    }

    public long[] matchMemberHits(String member, long[] hits) {
        return matchMemberHits(member, hits, 1);
    }

    /**
     * Adds count to the hits of every location that may hold the member, and to the last entry,
     * which counts the members tested.
     */
    public long[] matchMemberHits(String member, long[] hits, int count) {
        long[] mask = new long[words];
        // Starts with every location and lets the AND narrow them down.
        java.util.Arrays.fill(mask, -1L);
        matchMember(member, mask);
        int bit = -1;
        // hits needs maxBits + 1 entries: one per location and the total at the end.
        while ((bit = BloomFilter2.nextBitLocation(mask, bit)) >= 0 && bit < maxBits) {
            hits[bit] += count;
        }
        // The total counts even members that matched no location, so hits[i] divided by the total
        // is the share of tested members location i may hold.
        hits[hits.length - 1] += count;
        return hits;
    }

    /**
     * Sets a location's bit in the mask, allocating the mask when it is null.
     */
    public long[] markBit(long[] mask, int location) {
        if (mask == null) {
            mask = new long[words];
        }
        mask[location / WORD_SIZE_BITS] |= 1L << (location % WORD_SIZE_BITS);
        return mask;
    }

    public int getMaxBits() {
        return maxBits;
    }

    /**
     * Number of 64 bit words of a location mask.
     */
    public int bloomWords() {
        return words;
    }

    /**
     * Number of hash slots.
     */
    public int bloomLength() {
        return length;
    }

    /**
     * Bytes held by the slot table.
     */
    public long bloomMemSize() {
        // An estimate: 8 bytes per slot reference, plus 16 bytes and 8 per word for each allocated
        // mask. With 1024 slots and 10 two-word masks, the estimate is 8192 + 320 = 8512.
        long size = (long) length * 8L;
        for (long[] slot : slots) {
            if (slot != null) {
                size += 16L + 8L * slot.length;
            }
        }
        return size;
    }

    private int slot(String member, int hash) {
        int h1 = member.hashCode();
        int h2 = Integer.reverse(h1) * 0x9E3779B1 + member.length();
        // OR 1 keeps the step odd and so never 0, which lets the three hashes differ.
        int h = h1 + hash * (h2 | 1);
        // floorMod maps negative sums into 0 to length - 1.
        return Math.floorMod(h, length);
    }
}
