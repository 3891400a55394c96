package oracle.schema.analysis.util;

/**
 * Time spent by the steps of a schema analysis, in nanoseconds. The totals are objects because
 * the analysis threads lock on them while adding.
 */
public class Profiling {
    /**
     * Autoboxing 0L gives the cached Long, so every field here refers to the same object until it
     * is first reassigned.
     */
    public Long timeForFactAnalysis = 0L;
    public Long timeLastDisplay = 0L;
    public Long totalBestCandidateForPKInTable = 0L;
    public Long queryBestCandidateForPKInTable = 0L;
    public Long totalCheckFKColumnWithBloomFilter = 0L;
    public Long queryCheckFKColumnWithBloomFilter = 0L;
    public Long totalLoadPKColumnToBloomFilter = 0L;
    public Long queryLoadPKColumnToBloomFilter = 0L;
    public Long totalJdbcReader = 0L;
    public Long queryJdbcReader = 0L;
}
