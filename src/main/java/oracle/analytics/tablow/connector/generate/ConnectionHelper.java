/*
 * Wraps a JDBC connection to read column, key and drill-path metadata for a fact view and its
 * dimension tables, and to build the connection URL, properties and an identifier for a generic
 * JDBC connector. Column lists come either from the driver's DatabaseMetaData or, in Power BI mode
 * for non-fact tables, from the analytic-view dictionary views. getRelationships looks up columns
 * through getColumnByAlias and getColumns on the Table objects, so the tables are expected to have
 * their columns loaded before it runs. The URL helpers share isWallet, which re-reads the URL from
 * the connection on each call.
 */
package oracle.analytics.tablow.connector.generate;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Relationship;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;

public class ConnectionHelper
{
    /**
     * The identifier is generated once here, so it stays the same for the life of this helper.
     */
    public ConnectionHelper(final Connection connection)
    {
        this.connection = connection;
        generateGuid();
    }

    public ArrayList<ColumnMetadata> getColumns(Table table, Tables tables, int index) throws SQLException
    {
        // Power BI mode sends every table except the fact view to the analytic-view query, which
        // returns attribute names as aliases and ignores the index.
        if (tables.getPowerBIMode() && !tables.getFactView().equals(table))
        {
            return getTableColumns(table, tables);
        }

        ArrayList<ColumnMetadata> columns = new ArrayList();
        DatabaseMetaData metadata = connection.getMetaData();
        
        // Schema and view names are used as LIKE-style patterns, so characters such as '_' or '%'
        // are escaped with the driver's escape string to match literally.
        String escape = metadata.getSearchStringEscape();
        try(ResultSet columnsRS = metadata.getColumns(null, Tables.escapePattern(getSchemaName(), escape), Tables.escapePattern(table.getViewName(), escape), null);)
        {
            while(columnsRS.next())
            {
                String columnName = columnsRS.getString(COLUMN_NAME);
                int dataType = columnsRS.getInt(DATA_TYPE);
                String typeName = columnsRS.getString(TYPE_NAME);
                int columnSize = columnsRS.getInt(COLUMN_SIZE);
                int decimalDigits = columnsRS.getInt(DECIMAL_DIGITS);
                int numPrec = columnsRS.getInt(NUM_PREC_RADIX);
                String nullable = columnsRS.getString(IS_NULLABLE);
                int charLen = columnsRS.getInt(CHAR_OCTET_LENGTH);
                Short sourceType = columnsRS.getShort(SOURCE_DATA_TYPE);
                // A column whose name Tables reports as already present gets a qualified alias,
                // e.g. table alias SALES and column AMOUNT give "SALES$$AMOUNT"; other columns
                // keep their plain name.
                String columnAlias = tables.containColumn(columnName) ? table.getTableAlias() + NAME_SEPARATOR + columnName : columnName;
                ColumnMetadata record = new ColumnMetadata(table, columnName, columnAlias, dataType, typeName, columnSize, 
                decimalDigits, numPrec, nullable, charLen, sourceType, index);
                // Rows equal to a column already collected are skipped, so the list keeps the
                // first occurrence in result-set order.
                if (!columns.contains(record))
                {
                    columns.add(record);
                }
            }
        }
        
        return columns;
    }
    
    public ArrayList<ColumnMetadata> getTableColumns(Table table, Tables tables) throws SQLException
    {
        String analyticViewName = tables.getAnalyticViewName();
        ArrayList<ColumnMetadata> columns = new ArrayList();
        try(PreparedStatement ps = connection.prepareStatement(ATTR_QUERY);)
        {
            // The first parameter binds the analytic view name and the second binds this table's
            // view name against a.table_alias.
            ps.setString(1, analyticViewName);
            ps.setString(2, table.getViewName());
            try(ResultSet columnsRS = ps.executeQuery();)
            {
                while(columnsRS.next())
                {
                    String columnName = columnsRS.getString(COLUMN_NAME);
                    String columnAlias = columnsRS.getString(ATTRIBUTE_NAME);
                    // Here DATA_TYPE is read as the Oracle type name string, not the int code that
                    // the driver metadata returns in getColumns.
                    String typeName = columnsRS.getString(DATA_TYPE);
                    int columnSize = columnsRS.getInt(DATA_LENGTH);
                    int decimalDigits = columnsRS.getInt(DATA_SCALE);
                    int numPrec = columnsRS.getInt(DATA_PRECISION);
                    String nullable = columnsRS.getString(NULLABLE);
                    int charLen = columnsRS.getInt(CHAR_COL_DECL_LENGTH);
                    // The numeric JDBC type is derived from the name, e.g. "NUMBER" gives
                    // Types.NUMERIC and an unlisted name gives Types.OTHER.
                    int dataType = getSqlTypeName(typeName);
                    ColumnMetadata record = new ColumnMetadata(table, columnName, columnAlias, dataType, typeName, columnSize, 
                    decimalDigits, numPrec, nullable, charLen, (short)0, 0);
                    if (!columns.contains(record))
                    {
                        columns.add(record);
                    }
                }
            }
        }

        return columns;
    }
    
    public void getDrillPath(Tables tables, String avName) throws Exception
    {
        try(PreparedStatement ps = connection.prepareStatement(DRILL_QUERY);)
        {
            ps.setString(1, avName);
            try(ResultSet rs = ps.executeQuery();)
            {
                // Rows arrive ordered by dimension alias, hierarchy alias and level order, so
                // setDrill receives the key attributes of each hierarchy from first level to last.
                while (rs.next())
                {
                    String dimAlias = rs.getString("DIMENSION_ALIAS");
                    String hierAlias = rs.getString("HIER_ALIAS");
                    String attrName = rs.getString("ATTRIBUTE_NAME");
                    Table table = tables.getTableByAlias(dimAlias);
                    table.setDrill(hierAlias, attrName);
                }
            }
        }
    }

    public String getJdbcGuid()
    {
        return jdbcGuid;
    }

    public String getJdbcProperties() throws Exception
    {
        // Wallet URLs name no host or port, so the driver is pointed at the wallet through
        // $TNS_ADMIN, giving "jdbcproperties='oracle.net.wallet_location=$TNS_ADMIN'"; other URLs
        // get an empty string.
        if (isWallet())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("jdbcproperties='").append("oracle.net.wallet_location").append("=").append("$TNS_ADMIN").append("'");
            return sb.toString();
        }
        return "";
    }

    public String getJdbcUrl() throws Exception
    {
        try
        {
            String url = connection.getMetaData().getURL();
            // The test looks for "localhost" anywhere, but only the "//localhost" form is
            // replaced, e.g. "@//localhost:1521/svc" becomes "@<canonical host>:1521/svc",
            // dropping the slashes.
            if (url.contains("localhost")) {
                String fqdn = InetAddress.getLocalHost().getCanonicalHostName();
                url = url.replace("//localhost", fqdn);
            }
            return url;
        }
        catch (SQLException e)
        {
            // Only SQLException is wrapped; a host-lookup failure from InetAddress still escapes
            // as a checked exception.
            throw new RuntimeException(e);
        }
    }

    public List<Relationship> getRelationships(Tables tables, String avName) throws SQLException
    {
        List<Relationship> relations = new ArrayList();
        String sql = "select DIMENSION_ALIAS, AV_KEY_COLUMN, REF_DIMENSION_ATTR from sys.user_analytic_view_keys where ANALYTIC_VIEW_NAME=?";
        try(PreparedStatement ps = connection.prepareStatement(sql);)
        {
            ps.setString(1, avName);
            try(ResultSet rs = ps.executeQuery();)
            {
                while (rs.next())
                {
                    String dimName = rs.getString(1);
                    String mesColumn = rs.getString(2);
                    String dimColumn = rs.getString(3);
                    // Each key row links the fact view's key column to an attribute of the
                    // dimension whose alias the row names.
                    Table secondTable = tables.getTableByAlias(dimName);
                    Table firstTable = tables.getFactView();
                    ColumnMetadata secondRecord = secondTable.getColumnByAlias(dimColumn);
                    // A dimension attribute with no loaded column yields no relationship rather
                    // than an error.
                    if (secondRecord == null)
                    {
                        continue;
                    }
                    
                    // The first fact column whose name contains the key column name as a substring
                    // is used, and the scan stops there; with no match, nothing is added for this
                    // key.
                    for (ColumnMetadata record : firstTable.getColumns())
                    {
                        if (record.getColumnName().contains(mesColumn))
                        {
                            Relationship relationship = new Relationship(record.getColumnAlias(), firstTable.getViewGUID(), 
                                                                         secondRecord.getColumnAlias(), secondTable.getViewGUID());
                            relations.add(relationship);
                            break;
                        }
                    }
                }
            }
        }

        return relations;
    }

    public String getSchemaName() throws SQLException
    {
        return connection.getSchema();
    }

    public String getUrl() throws Exception
    {
        String url = getJdbcUrl();
        // For wallet URLs everything from the first character outside letters, digits, '_', ':',
        // '@' and '/' is cut, e.g. "jdbc:oracle:thin:@db_high?TNS_ADMIN=/w" becomes
        // "jdbc:oracle:thin:@db_high".
        if (isWallet())
        {
            return url.replaceFirst(WALLET_PATTERN, "$1");
        }
        return url;
    }

    public String getUserName() throws SQLException
    {
        return connection.getMetaData().getUserName();
    }

    private void generateGuid()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("genericjdbc.");
        Random random = new Random();
        // The result is "genericjdbc." followed by 28 characters drawn from the 36-character
        // dictionary, 40 characters in all.
        for (int i = 0; i < 28; i++)
        {
            char ch = dictionary.charAt(random.nextInt(dictionary.length()));
            sb.append(ch);
        }
        jdbcGuid = sb.toString();
    }

    // A URL without an explicit host:port/service part is treated as a wallet connection
    private boolean isWallet() throws Exception
    {
        String url = getJdbcUrl();
        return !url.matches(ORACLE_PATTERN);
    }


    public static int getSqlTypeName(String type) 
    {
			// The type must be non-null, since it is upper-cased before matching, which makes the
			// match case-insensitive.
			switch (type.toUpperCase()) {
			case "VARCHAR2":
				return Types.VARCHAR;
			case "NVARCHAR2":
				return Types.NVARCHAR;
			case "NUMBER":
				return Types.NUMERIC;
			case "FLOAT":
				return Types.FLOAT;	
			case "DECIMAL":
				return Types.DECIMAL;
			case "CHAR":
				return Types.CHAR;
			case "VARCHAR":
				return Types.VARCHAR;
			case "LONGVARCHAR":
				return Types.LONGVARCHAR;
			case "DATE":
				return Types.DATE;
			case "TIME":
				return Types.TIME;
			case "TIMESTAMP":
				return Types.TIMESTAMP;
			case "BOOLEAN":
				return Types.BOOLEAN;
			case "NCHAR":
				return Types.NCHAR;
			case "NVARCHAR":
				return Types.NVARCHAR;
			case "LONGNVARCHAR":
				return Types.LONGNVARCHAR;
		default:
			return Types.OTHER;
		}
    }

    Connection connection;
    /**
     * Matches URLs with user or prefix text, '@', a host, a numeric port and then ':' or '/' plus
     * a service or SID, e.g. "jdbc:oracle:thin:@//h:1521/svc".
     */
    final String ORACLE_PATTERN = "(?:.+)@(.+):(\\d+)[:/](.+)";
    /**
     * The first group keeps the leading run of word characters, ':', '@' and '/'; the rest of the
     * match, including any '?' and what follows, is discarded by the "$1" replacement.
     */
    final String WALLET_PATTERN = "([\\w:@/]*)(?:[?]?)(?:.*)";
    private String jdbcGuid;
    private static final String CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    private static final String COLUMN_SIZE = "COLUMN_SIZE";
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String DATA_LENGTH = "DATA_LENGTH";
    private static final String DATA_SCALE = "DATA_SCALE";
    private static final String DATA_PRECISION = "DATA_PRECISION";
    private static final String NULLABLE = "NULLABLE";
    private static final String CHAR_COL_DECL_LENGTH = "CHAR_COL_DECL_LENGTH";	
    private static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
    private static final String dictionary = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Joins the analytic view's levels to the key-role attributes of those levels for one analytic
     * view bound to the single parameter.
     */
    private static final String DRILL_QUERY = "select a.dimension_alias, a.hier_alias, b.attribute_name from sys.user_analytic_view_levels a join sys.user_attribute_dim_level_attrs b on a.level_name = b.level_name and a.analytic_view_name = ? where b.role = 'KEY' order by a.dimension_alias, a.hier_alias, a.order_num";
    private static final String IS_NULLABLE = "IS_NULLABLE";
    /**
     * Separates table alias from column name in qualified aliases built by getColumns.
     */
    private static final String NAME_SEPARATOR = "$$"; 
    private static final String NUM_PREC_RADIX = "NUM_PREC_RADIX";
    private static final String SOURCE_DATA_TYPE = "SOURCE_DATA_TYPE";
    private static final String TYPE_NAME = "TYPE_NAME";
    /**
     * Joins each dimension attribute to its column definition in the same analytic view, ordered
     * by the attribute's order number.
     */
    private static final String ATTR_QUERY = "select a.attribute_name, a.column_name, b.data_type, b.data_length, b.data_scale, b.data_precision, b.nullable, b.char_col_decl_length, b.char_used\r\n" + 
						    "from sys.user_analytic_view_dim_attrs a join sys.user_analytic_view_columns b on a.dimension_alias=b.dimension_name and a.attribute_name=b.column_name and a.analytic_view_name=b.analytic_view_name\r\n" + 
						    "where a.analytic_view_name=? and a.table_alias=? order by a.order_num";	
}
