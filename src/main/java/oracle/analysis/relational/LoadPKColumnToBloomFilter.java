/*
 * Loads the distinct values of candidate primary-key columns into a shared Bloom filter, with
 * several threads at once. Each thread takes an exclusive connection and claims PK indexes by
 * decrementing data.pkIndex until it turns negative, so each index from the start value down to 0
 * is loaded by exactly one thread. Values for index n are added under bit n, which ties that
 * filter bit to data.pk[n]. Each thread adds its times to data.timings when it finishes.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Semaphore;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class LoadPKColumnToBloomFilter extends Thread
{
    BloomFilter bf;
    int bit;
    int count;
    SchemaBrowseData data;
    // per thread buffers for fetchsize
    private static int buffSize = 8192;
    private final static Semaphore okToexecute = new Semaphore(SchemaBrowseData.BloomLoadPKThreadPoolSize);
    /**
     * Batch buffer of buffSize values for this thread; slots are overwritten by each batch, not
     * cleared.
     */
    String[] arr = new String[buffSize];

    private final static String querySelectD = "select distinct(";
    private String queryDFrom = ") from ";
    private String queryDateDFrom;
    /**
     * Reused query builder; queryColumnBaseLength marks the end of the fixed "select distinct("
     * prefix it is cut back to for each column.
     */
    private StringBuilder queryColumn = new StringBuilder(querySelectD);
    private int queryColumnBaseLength = 0;

    long executeQueryExecutionTime = 0;
    long totalExecutionTime = 0;

    public LoadPKColumnToBloomFilter( SchemaBrowseData data, BloomFilter bf)
    {
        this.bf = bf;
        this.data = data;

        queryColumn.ensureCapacity(1024);
        queryColumnBaseLength = queryColumn.length();
        // For dates the extra parenthesis closes TO_CHAR, giving select distinct(TO_CHAR(col))
        // from schema.table.
        queryDateDFrom = ")" + queryDFrom;
    }

    public void run()
    {
        Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
        Statement stmt = p.getValue();
        int bit = 0;
        StringBuilder msg = new StringBuilder("Loaded ");
        int start = msg.length();
        int numOfQueries = 0;

        // Indexes are handed out from the top down, and a thread stops at the first negative
        // value.
        while ( ( bit = data.pkIndex.decrementAndGet()) >= 0 )
        {
            // Subtracting the start time here and adding the end time later adds the elapsed time
            // without a local variable.
            totalExecutionTime -= System.nanoTime();
            int index = 0;
            count = 0;
            boolean isDateType = data.isColumnTypeDate( data.pk[bit].PKColumnName, data.pk[bit].PKTableName);
            String tableName = data.pk[bit].PKTableName.trim();
            // Strips one pair of surrounding double quotes before the name goes to
            // addDoubleQuoteForOracle, e.g. "Sales" becomes Sales; the length check keeps a lone
            // quote character from being cut.
            if( tableName != null && tableName.length() > 1 && tableName.startsWith("\"") && tableName.endsWith("\"") )
            {
                tableName = tableName.substring(1,tableName.length() - 1);
            }

            if (queryColumnBaseLength < queryColumn.length()) queryColumn.delete(queryColumnBaseLength, queryColumn.length());
            if( isDateType ) queryColumn.append( "TO_CHAR(");
            queryColumn.append( SQLOperations.addDoubleQuoteForOracle( data.pk[bit].PKColumnName) );
            queryColumn.append( isDateType ? queryDateDFrom : queryDFrom);
            queryColumn.append( SQLOperations.addDoubleQuoteForOracle( data.schema)+".");
            queryColumn.append( SQLOperations.addDoubleQuoteForOracle( tableName));

            executeQueryExecutionTime -= System.nanoTime();

            AnalysisLogger.logDebug("LoadPKColumnToBloomFilter: " + tableName + "." + data.pk[bit].PKColumnName );
            try (ResultSet rset = stmt.executeQuery(queryColumn.toString()))
            {
                executeQueryExecutionTime += System.nanoTime();
                ++numOfQueries;

                long st = System.nanoTime();
                while (rset.next())
                {
                    String member = rset.getString(1);
                    // Nulls are added as empty strings, so they still count toward count.
                    if( member == null) member = "";
                    arr[index++] = member;
                    // A full buffer is flushed and reused, and the remainder is flushed after the
                    // loop; e.g. 20000 rows give two batches of 8192 and one of 3616.
                    if (index >= arr.length)
                    {
                        bf.add(arr, bit, buffSize );
                        index = 0;
                    }
                    ++count;
                }
                if (index > 0)
                {
                    bf.add(arr, bit, index);
                }
                data.columnLoaded.getAndIncrement();

                // Progress statistics are shown once per 16 columns, at indexes divisible by 16.
                if( bit % 16 == 0 ) CubeToDot.displayInfoStatistics(data);

                if( ! SchemaBrowseData.minimizeLogs )
                {
                    if( start < msg.length()) msg.delete(start, msg.length()); // reset message to its "Loaded " prefix
                    msg.append( count ).append( " members from Column \"").append( data.pk[bit].PKColumnName).append( ".").append( data.pk[bit].PKTableName)
                                    .append( "\" to location ").append( bit);
                    msg.append( " in ").append( (System.nanoTime() - st)/1000000).append( "ms");
                    AnalysisLogger.log(msg.toString());
                }
            }
            catch (SQLException e)
            {
                AnalysisLogger.log("Failed query (" + queryColumn.toString() + ") loading PK to bloom filter: " + e.getMessage() + ", " + e.getErrorCode() + ", " + e.getCause());
            }
            catch (Exception e){
                AnalysisLogger.log("Failed query (" + queryColumn.toString() + ") loading PK to bloom filter: " + e.getMessage());
            }
            totalExecutionTime += System.nanoTime();
        }

        // Released only after the loop, so a thread keeps its connection for every column it
        // loads.
        data.returnExclusiveConnection(p);

        // update profiling timimgs:
        synchronized (data.timings.totalLoadPKColumnToBloomFilter) {
            // Added rather than assigned, because every loader thread contributes its own totals.
            data.timings.totalLoadPKColumnToBloomFilter += totalExecutionTime;
        }
        synchronized (data.timings.queryLoadPKColumnToBloomFilter) {
            data.timings.queryLoadPKColumnToBloomFilter += executeQueryExecutionTime;
        }

        AnalysisLogger.log("LoadPKColumnToBloomFilter("+numOfQueries+")-> Total exec: "+ totalExecutionTime/1000000 +" [ms],query exec: " + executeQueryExecutionTime/1000000
                + " [ms]");
    }
}
