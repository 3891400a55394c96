/*
 * Finds candidate primary-key columns across the schema's tables in a single constructor pass. It
 * reads the database version to set data.supportOAV, loads constraints for the fact tables, and
 * expands the requested patterns into a deduplicated table list that excludes the fact table and
 * any table with the same column layout. The names are queued in data.tableQueue and consumed by
 * CollectPKThreadPoolSize BestCandidateForPKInTable workers, run inline on a single connection and
 * as threads otherwise. After the queue drains and the workers finish, data.pk is trimmed to
 * data.PKColumnCount and sorted by descending data.getCD("*", table).
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class CollectPotentialPKInAllTables
{
    private boolean supportsOAV = false;
    private SchemaBrowseData data;

    /**
     * dimTable holds table names or patterns, and null means every table in the schema;
     * data.factTableName must be non-empty because generateTableList reads its first entry.
     */
    public CollectPotentialPKInAllTables( SchemaBrowseData data, String[] dimTable ) throws SQLException
    {
        Pair<Connection, Statement> p = data.getExclusiveRollingConnection();

        this.data = data;

        Connection conn = p.getKey();
        Statement stmt = p.getValue();
        DatabaseMetaData dbMetaData = conn.getMetaData();
        int  majorVersion = dbMetaData.getDatabaseMajorVersion();
        int  minorVersion = dbMetaData.getDatabaseMinorVersion();

        data.returnExclusiveConnection(p);

        // Release 12.2 or later sets the flag: 12.1 gives false, while 12.2 and 19 give true.
        data.supportOAV = majorVersion > 12 || (majorVersion == 12 && minorVersion >= 2);

        addFactTableNameList(data, dbMetaData);

        // Also appends every pattern match to data.tableNameList through addTableByPattern.
        dimTable = generateTableList(data, dimTable, dbMetaData);

        data.dimTable = dimTable;

        int totalTables = 0;
        int tableScanned = 0;
        ArrayList<BestCandidateForPKInTable> bestPKThreads = new ArrayList<>();

        for( String name : dimTable) {
            data.tableNameList.add(name);
        }

        // Workers take table names from this queue, so it is filled before any worker starts.
        data.tableQueue.addAll(Arrays.asList(dimTable)); // not expensive for queue

        data.tableNameList.addAll(data.skipNames); // no need to process FACT table

        // if it exists from previous run, next one will take only refresh counts:
        data.rowCounts = SQLOperations.getRowCount(stmt, data.rowCounts);

        tableScanned = data.tableNameList.size();

        for(int i = 0; i < SchemaBrowseData.CollectPKThreadPoolSize;++i)
        {
            BestCandidateForPKInTable bestCandidateForPKInTable = new BestCandidateForPKInTable(i, data);

            // A single connection cannot serve parallel workers, so each worker then runs to
            // completion in the calling thread.
            if(SchemaBrowseData.isSingleConnection(conn))
            {
                bestCandidateForPKInTable.run();
            }
            else
            {
                bestCandidateForPKInTable.start();
            }

            bestPKThreads.add(bestCandidateForPKInTable);
        }

        AnalysisLogger.log("tableNameList.size()="+data.tableNameList.size());
        // wait for the queue to be empty
        while (!data.tableQueue.isEmpty()) Thread.yield();

        AnalysisLogger.log("BestCandidateForPKInTable queue is empty, waiting for last threads to complete");

        // An empty queue only means every table was taken, so each worker is joined before its err
        // text is checked; a non-empty err is logged and does not stop the other checks.
        for(BestCandidateForPKInTable bestCandidateForPKInTable : bestPKThreads){
            try
            {
                CubeToDot.displayInfoStatistics(data);
                if(!data.isSingleConnection())
                    bestCandidateForPKInTable.join();

                if(bestCandidateForPKInTable.err.length()>0) throw new Exception(bestCandidateForPKInTable.err);
            }
            catch (Exception e){
                AnalysisLogger.log(bestCandidateForPKInTable.getName() + " thread stopped abnormaly: "+e.getMessage());
            }
        }

        AnalysisLogger.log("Finished PK scan on "+ tableScanned +" scan (out of: "+totalTables+"), found "
                + data.PKColumnCount +" potential PK columns");

        // Trims data.pk to its first PKColumnCount entries before sorting.
        data.pk = Arrays.copyOf(data.pk, data.PKColumnCount);
        data.pk = PKSort(data.pk);
    }

    /**
     * Expands each entry of dimTable as a table-name pattern, drops the first fact table and every
     * table whose column-name signature equals the fact table's, then removes duplicates through a
     * HashSet, so the returned order is not the input order. For example, {"DIM%"} matching DIM_A
     * and DIM_B returns both, unless one has the fact table's exact column list.
     */
    public static String[] generateTableList(final SchemaBrowseData data, String[] dimTable, DatabaseMetaData dbMetaData ) throws SQLException
    {
        // process table inclusion list (if it exist)
        final String factColumnId = generateTableColumnId(data.factTableName.get(0), data);
        int index = 0;

        // Fill DimTable with pattern(s) if not empty
        if (dimTable != null)
        {
            // Iterates a clone because dimTable is reused as the output array and is written and
            // grown during the loop; the clone keeps the original patterns readable.
            for (String name : dimTable.clone())
            {
                ArrayList<String> dbNames = addTableByPattern(data, dbMetaData, name);
                dbNames.remove(data.factTableName.get(0)); // remove fact table to prevent self identification

                // A pattern that resolved to exactly one different name takes this path; a pattern
                // equal to its only match goes to the general loop, which gives the same result.
                if( dbNames.size() == 1 && ! name.equals(dbNames.get(0)) )
                {
                    String dimColumnId = generateTableColumnId(dbNames.get(0), data);
                    if( ! dimColumnId.equals(factColumnId))
                    {
                        if(dimTable.length <= index)
                        {
                            dimTable = Arrays.copyOf(dimTable, index + 1);
                        }
                        dimTable[index++] = dbNames.get(0);
                    }
                }
                else
                {
                    // Makes room for every match of this pattern even if some are skipped; the
                    // slack is trimmed after the loop.
                    if(dimTable.length < index + dbNames.size() )
                    {
                        dimTable = Arrays.copyOf(dimTable, index + dbNames.size());
                    }

                    for (int i = 0; i < dbNames.size(); ++i)
                    {
                        String dimColumnId = generateTableColumnId(dbNames.get(i), data);
                        if( ! dimColumnId.equals(factColumnId))
                        {
                            dimTable[index++] = dbNames.get(i);
                        }
                    }
                }
            }
        }
        else
        {
            // If it's null, then add '%'
            ArrayList<String> dbNames = addTableByPattern(data, dbMetaData,"%");
            dbNames.remove(data.factTableName.get(0)); // remove fact table to prevent self identification
            dimTable = new String[dbNames.size()];
            for (int i=0; i < dbNames.size(); ++i)
            {
                String dimColumnId = generateTableColumnId(dbNames.get(i), data);
                if( ! dimColumnId.equals(factColumnId))
                {
                    dimTable[index++] = dbNames.get(i);
                }
            }
        }
        // Cuts off unused tail slots; index counts only the names kept.
        dimTable = Arrays.copyOf(dimTable, index);
        dimTable = new HashSet<>(Arrays.asList(dimTable)).toArray(new String[0]); // remove duplicates

        return dimTable;
    }
    /**
     * Builds a table signature by joining its column names, each followed by a newline; e.g.
     * columns ID and NAME give "ID\nNAME\n". Returns null for a null or empty name and an empty
     * string when the column lookup fails.
     */
    private static String generateTableColumnId(final String tableName, SchemaBrowseData data)
    {

        if( tableName == null || tableName.isEmpty())
        {
            return null;
        }
        String mask = "";
        Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
        try
        {
            // key is just like a core dump of all column names (it will have same format/order for each tables)
            String[] cols = data.getTableColumnNames(tableName, p.getValue());
            if( cols != null)
            {
                for (String col : cols)
                {
                    if(col != null && !col.isEmpty()) mask += col + "\n";
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        finally
        {
            // In finally so the exclusive connection is handed back even when the lookup throws.
            data.returnExclusiveConnection(p);
        }

        return mask;
    }

    /**
     * Resolves fact-table patterns into names on one exclusive connection and records their
     * constraints.
     */
    public static void generateFactTableNameList ( final SchemaBrowseData data) throws SQLException
    {
        Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
        Connection conn = p.getKey();
        DatabaseMetaData dbMetaData = conn.getMetaData();

        generateFactTableNameList( data, dbMetaData);
        generateFactTableNameCDList(data, p.getValue() );

        data.returnExclusiveConnection(p);

    }

    /**
     * Replaces data.factTableName with the concrete names its patterns match, then makes those the
     * skip list and loads their constraints into data.constrainsList; nothing changes when
     * factTableName is null.
     */
    private static void generateFactTableNameList( final SchemaBrowseData data, DatabaseMetaData dbMetaData ) throws SQLException
    {
        if( data.factTableName != null)
        {
            ArrayList<String> list = new ArrayList<>();

            for( String name: data.factTableName)
            {
                list.addAll(JDBCScans.getTableByPattern(data.schema.toUpperCase(), dbMetaData, name));
            }
            data.factTableName = list ;

            // now collect FK2PK Constrains.
            data.skipNames = new ArrayList<>();
            data.skipNames.addAll(list);
            data.constrainsList = JDBCScans.getTableConstraints(data.schema, dbMetaData, list);
        }
    }
    /**
     * Like generateFactTableNameList, but uses data.factTableName as given, without pattern
     * expansion.
     */
    private static void addFactTableNameList( final SchemaBrowseData data, DatabaseMetaData dbMetaData ) throws SQLException
    {
        if( data.factTableName != null)
        {
            // now collect FK2PK Constrains.
            data.skipNames = new ArrayList<>();
            data.skipNames.addAll(data.factTableName);
            data.constrainsList = JDBCScans.getTableConstraints(data.schema, dbMetaData, data.factTableName);
        }
    }

    private static void generateFactTableNameCDList( final SchemaBrowseData data, Statement stm ) throws SQLException
    {
        if( data.factTableName != null)
        {
            ArrayList<String> list = new ArrayList<>();

            for( String name: data.factTableName)
            {
            }
        }
    }

    /**
     * Arrays.asList writes through to pk, so the input array is sorted in place as well as copied
     * into the returned PK[].
     */
    private PK[] PKSort(PK[] pk) {
        List<PK> l = Arrays.asList(pk);
        Collections.sort(l, new PKComparator());
        Object[] objectArray = l.toArray();
        PK[] pkArray = Arrays.copyOf(objectArray, objectArray.length, PK[].class);
        return pkArray;
    }

    /**
     * Orders largest first by data.getCD("*", table), e.g. a table with 500 before one with 20;
     * getCD is called again on every comparison.
     */
    class PKComparator implements Comparator<PK>{
        @Override
        public int compare(PK pk1, PK pk2) {
            long s1 = data.getCD("*", pk1.PKTableName);
            long s2 = data.getCD("*", pk2.PKTableName);
            return Long.compare(s2,s1);
        }
    }

    /**
     * Besides returning the matches, appends them to data.tableNameList, so names excluded later
     * as fact-like still stay in that list.
     */
    public static ArrayList<String> addTableByPattern(final SchemaBrowseData data, final DatabaseMetaData dbMetaData, final String pattern) throws SQLException
    {
        ArrayList<String> list = JDBCScans.getTableByPattern(data.schema.toUpperCase(), dbMetaData, pattern);
        data.tableNameList.addAll(list);
        return list;
    }
}
