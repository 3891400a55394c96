/*
 * Runs as a thread that works out which candidate primary-key columns one foreign-key column may
 * reference, using a Bloom filter in which bit n stands for data.pk[n]. run first scores the
 * column's sampled values from data.factColumnsValues against the filter. Non-date columns go on
 * only when more than one bit clears the accuracy threshold, while date columns always go on. It
 * then runs a distinct query on an exclusive connection, retrying without the sample clause on SQL
 * failure, and rebuilds the mask from the returned values. The helpers share the mask field
 * through setBit, and the results go into data.fk[fKId], the data.pk flags and data.timings.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class CheckFKColumnWithBloomFilter extends Thread
{
    SchemaBrowseData data;
    int fKId;
    /**
     * One long per 64 filter bits; bit n set means data.pk[n] is a candidate target. It is
     * reallocated before each scoring pass and filled through setBit.
     */
    long mask[];
    String columnName;
    String tableName;
    BloomFilter bf;
    /**
     * Keeps the exception from a failed distinct query; it stays null when the query succeeds or
     * is skipped.
     */
    Exception ex;
    /**
     * Fraction applied to the reference count in the last hits slot to get the minimum hits a bit
     * needs; e.g. 0.8 with a reference of 50 requires 40 hits.
     */
    private double accuracy;
    private String pKString;
    /**
     * Bits per mask word: bit index b lives in word b / 64 at position b % 64.
     */
    private static int wordSizeBits = 64;

    /**
     * Nanosecond totals for this thread, copied into data.timings at the end of run.
     */
    long executeQueryExecutionTime = 0;
    long totalExecutionTime = 0;
    private int numOfQueries = 0;

    private String sampleTableExtensionString;

    public CheckFKColumnWithBloomFilter( SchemaBrowseData data, int fKId )
    {
        this(data, fKId, data.getAccuracy());
    }

    /**
     * Reads the table and column of the foreign key from data.fk[fKId], so fKId must be a valid
     * index there, and uses the filter held in data.bf rather than building one.
     */
    public CheckFKColumnWithBloomFilter( SchemaBrowseData data, int fKId, double accuracy)
    {
        this.data = data;
        this.fKId = fKId;
        this.tableName = data.fk[fKId].FKTableName;
        this.sampleTableExtensionString = data.createSampledStringIfNeeded(tableName);
        this.columnName = data.fk[fKId].FKColumnName;
        this.pKString = getPK(data.fk[fKId].FKColumnName + "." + data.fk[fKId].FKTableName);
        this.bf = data.bf;
        this.accuracy = accuracy;
    }

    public void run()
    {
        long tt = System.nanoTime();
        long hits[] = null;
        String query = "internal";
        Long rowCount = 0L;
        int bitCount = 0;

        Pair<Connection, Statement> p = null;

        // test the might match with the sampled fact column values
        if( ! data.isColumnTypeDate(columnName, tableName) )
        {
            // Fresh mask for the sampled pass; sampleNonAccurateMaMatch sets bits in it, and if no
            // query follows, this is the mask stored on the foreign key.
            mask = new long[bf.bloomWords()];
            String[] names = data.columnNames.get(tableName);
            // cId is the column's position in the table's column names and also indexes
            // data.factColumnsValues, so both must use the same column order.
            int cId = Arrays.asList(names).indexOf(columnName);
            hits = sampleNonAccurateMaMatch(data.factColumnsValues[cId]);
            // Same threshold as inside sampleNonAccurateMaMatch: with a reference of 200 and
            // accuracy 0.9 a bit needs 180 hits. The final slot is left out of the count because
            // it is the reference, not a bit.
            long minHitCnt = (long)(hits[hits.length-1] * accuracy);
            for (int bit = 0; bit < hits.length - 1; ++bit)
            {
                if(hits[bit] >= minHitCnt)
                {
                    bitCount++;
                }
            }
        }
        else
        {
            bitCount = 2; // skip, force type date to be execute query
        }

        // With zero or one passing bit the database is not queried and the sampled mask stands;
        // two or more trigger the distinct scan, which replaces that mask.
        if( bitCount > 1 )
        {
            //query only if there is real potential for FK => PK link
            mask = new long[bf.bloomWords()];
            try
            {
                // exluding connection required for fktable and single connection (with single scroll resultset)
                p = data.getExclusiveRollingConnection();
                Statement stmt = p.getValue();

                sampleTableExtensionString = data.createSampledStringIfNeeded(tableName);
                query = genSampleQuery(stmt);

                // rowCounts is shared between threads, hence the lock; a table with no entry
                // counts as 0.
                synchronized(data.rowCounts)
                {
                    rowCount = data.rowCounts.get(tableName);
                    if (rowCount == null)
                    {
                        rowCount = 0L;
                    }
                }
                // Unknown (0) or large (over 16384 rows) tables get a fetch size of 8192 to cut
                // round trips; a driver that rejects it is only logged and keeps its default.
                if ( rowCount == 0L || rowCount > 16384 )
                {
                    // High number of rows: to reduce jdbc transfer times
                    try {
                        stmt.setFetchSize(8192);
                    } catch (SQLException e)
                    {
                        AnalysisLogger.logError(e.getMessage());
                    } // probably not supported by jdbc driver
                }

                long st = System.nanoTime();

                try (ResultSet rset = stmt.executeQuery(query))
                {
                    // Timing covers statement execution only, not the row loop in
                    // calculateNonAccurateMask.
                    executeQueryExecutionTime += System.nanoTime() - st;
                    ++numOfQueries;

                    hits = calculateNonAccurateMask(rset);
                }
                catch (SQLException e){
                    // if this (sampled) query fail, then retry without sample clause
                    AnalysisLogger.log("fail over to full query distinct " + columnName + "." + tableName);

                    // The search runs on a lower-cased copy of the same length, so the index also
                    // cuts the original query, dropping everything from the last " sample " on.
                    // With no match, the same query is retried unchanged.
                    int loc = query.toLowerCase().lastIndexOf(" sample ");
                    if ( loc > 0)
                    {
                        query = query.substring(0,loc);
                    }

                    try (ResultSet rset2 = stmt.executeQuery(query))
                    {
                        // st is not reset, so this time also includes the failed first attempt.
                        executeQueryExecutionTime += System.nanoTime() - st;
                        ++numOfQueries;

                        hits = calculateNonAccurateMask(rset2);
                    }
                    catch (Exception e2)
                    {
                        data.failedDQueryCount.incrementAndGet();
                        AnalysisLogger.log(columnName + "." + tableName + " -->: " + e.getMessage());
                        ex = e2;
                    }
                }
                catch (Exception e)
                {
                    data.failedDQueryCount.incrementAndGet();
                    AnalysisLogger.log(columnName + "." + tableName + " -->: " + e.getMessage());
                    ex = e;
                }
            }
            finally
            {
                data.returnExclusiveConnection(p);
            }
        }

        // Only the first mask word is tested, so matches that exist only in higher words are not
        // logged.
        if(mask[0] != 0)
        {
            printFK2PKSelection(columnName + "." + tableName + " -->: ", mask, data);
        }

        // Update all data required for exact match test
        for (int bit = 0; bit < mask.length * wordSizeBits; ++bit)
        {
            // Each set bit marks data.pk[bit] for the exact-match test; null entries are skipped.
            if (isBitSet(mask, bit) && data.pk[bit] != null ){
                data.pk[bit].idByBloom = true;
            }
        }

        // make a primary key - foreign key mapping: (bloom filter)
        data.fk[fKId].idByBloom = true;
        // hits stays null when neither the sampled pass nor a query produced counts.
        data.fk[fKId].FKMasks = mask;
        data.fk[fKId].hits = hits;
        data.fk[fKId].setAlternateList(data);

        totalExecutionTime += (System.nanoTime() - tt);

        // update profiling timimgs:
        synchronized (data.timings.totalCheckFKColumnWithBloomFilter) {
            // Each thread assigns rather than adds to the shared timing totals.
            data.timings.totalCheckFKColumnWithBloomFilter = totalExecutionTime;
        }
        synchronized (data.timings.queryCheckFKColumnWithBloomFilter) {
            data.timings.queryCheckFKColumnWithBloomFilter = executeQueryExecutionTime;
        }

        AnalysisLogger.log("CheckFKColumnWithBloomFilter("+numOfQueries+")-> Total exec: "+ totalExecutionTime/1000000 +" [ms],query exec: " + executeQueryExecutionTime/1000000
                + " [ms], "+ "("+ query+")");
    }

    /**
     * Date columns are wrapped in TO_CHAR so their values reach the filter as text; the from part
     * is sampleTableExtensionString, which may carry a sample clause.
     */
    private String genSampleQuery(Statement stmt)
    {
        String query;
        if( data.isColumnTypeDate(columnName, tableName) )
        {
            query = "select distinct(TO_CHAR(" + SQLOperations.addDoubleQuoteForOracle(columnName) + "))"
                    + " from " + sampleTableExtensionString;
        }
        else
        {
            query = "select distinct(" + SQLOperations.addDoubleQuoteForOracle(columnName) + ")"
                    + " from " + sampleTableExtensionString;
        }
        return query;
    }

    /**
     * Logs the first mask word in hex, an ellipsis when more words follow, and the names of every
     * data.pk entry whose bit is set; a null mask logs "no match".
     */
    public static void printFK2PKSelection(String st , long[] mask ,SchemaBrowseData data )
    {
        if(mask == null)
        {
            AnalysisLogger.log(st+" no match");
            return;
        }
        String n = "";
        String comma = "";
        for (int bit = 0; bit < mask.length * wordSizeBits; ++bit)
        {
            if (isBitSet(mask, bit) && data.pk[bit] != null )
            {
                n += comma + data.pk[bit].PKColumnName + "." + data.pk[bit].PKTableName;
                comma = ",";
            }
        }

        AnalysisLogger.log(st + String.format("%x",mask[0]) + (mask.length > 1 ? "... " : " " ) + n);
    }

    /**
     * Scores each non-empty sampled value, weighted by its occurrence count, into one counter per
     * bit plus a final reference slot, then sets in mask every bit whose counter reaches accuracy
     * times that reference. A zero reference gives a zero threshold, which every bit meets.
     */
    private long[] sampleNonAccurateMaMatch(HashMap<String, Integer> factColumnValues)
    {
        long[] hits = new long[bf.getMaxBits() + 1];
        int cnt;
        for (String member : factColumnValues.keySet())
        {
            if (member != null && !member.isEmpty())
            {
                cnt = factColumnValues.get(member);
                hits = bf.matchMemberHits(member, hits, cnt);
            }
        }
        long minHitCnt = (long)(hits[hits.length-1] * accuracy);
        for (int bit = 0; bit < hits.length - 1; ++bit)
        {
            if(hits[bit] >= minHitCnt)
            {
                mask = setBit(mask , bit);
            }
        }
        return hits;
    }

    /**
     * Like the sampled scoring, but over the query's distinct values, each counted once.
     */
    private long[] calculateNonAccurateMask(ResultSet rset) throws SQLException
    {
        long[] hits = new long[bf.getMaxBits() + 1];
        while (rset.next())
        {
            String member = rset.getString(1);
            if (member != null && !member.isEmpty())
            {
                hits = bf.matchMemberHits(member,hits);
            }
        }
        // The floor of 1 keeps bits with no hits out of the mask when the threshold would round to
        // 0; e.g. reference 1 and accuracy 0.5 give 0, raised to 1.
        long minHitCnt = Long.max((long)(hits[hits.length-1] * accuracy), 1);
        for (int bit = 0; bit < hits.length - 1; ++bit)
        {
            if(hits[bit] >= minHitCnt  )
            {
                mask = setBit(mask , bit);
            }
        }
        return hits;
    }

    /* seeds the mask with the given value, then narrows it by each member
     * until no bit is left.  */
    private void calculateAccurateMatch(long mask, ResultSet rset) throws SQLException
    {
        int i = 0;
        for(i = 0; i < this.mask.length - 1; ++i) {
            this.mask[i] = mask;
        }
        this.mask[this.mask.length - 1] = mask >>> (wordSizeBits - bf.getMaxBits() % wordSizeBits);
        while (rset.next())
        {
            String member = rset.getString(1);
            if (member == null || member.isEmpty()) continue;
            this.mask = bf.matchMember(member, this.mask);
            for(i = 0 ; i < this.mask.length && this.mask[i] == 0 ; ++i);
            if(i >= this.mask.length)
            {
                AnalysisLogger.log(columnName + "." + tableName + " - no match");
                break;
            }
        }
    }

    /**
     * Scans data.constrainsList, comparing the first table-column side of each join with fKString;
     * null when nothing matches.
     */
    private String getPK(String fKString)
    {
        // search inside constrainsList for fKString
        // format is FK2PK table.column -> table.column (single direction)
       for( String join : data.constrainsList)
       {
           String fKJoin = JoinString.getTableColumn1(join);
           if( fKJoin.equals(fKString))
           {
               return JoinString.getTableColumn2(fKJoin);
           }
       }
       return null;
    }

    /**
     * Delegates to the filter and keeps the array it returns.
     */
    private long[] setBit(long[] mask, int bit)
    {
        return bf.markBit(mask, bit);
    }

    /**
     * E.g. bit 70 reads word 1 and tests 1L << 6. There is no range check, so bit must be below
     * mask.length * 64.
     */
    private static boolean isBitSet(long[] mask, int bit)
    {
        int word = bit / wordSizeBits;
        long w = mask[word];
        bit = bit % wordSizeBits;
        return (w & (1L << bit)) != 0;
    }

}
