/*
 * Reads a table's primary key and its single-column NOT NULL check constraints from the Oracle
 * data dictionary, either locally or across a database link, and turns them into TableConstraint
 * objects that name target columns. getTableConstraints runs the key query first and then calls
 * getTableNotNullConstraintDetails. That method parses each matching check condition and, through
 * updateNotNullColumnConstraint, sets the not-null, validated and rely flags on the caller's
 * Column objects. Those changed Column objects are then read back to build one constraint per
 * flagged column, so the caller's columns list is both input and shared state.
 */
package oracle.dataingest.metadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceTargetColumnMapperObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * This class is responsible for reading details on table constraints and their columns
 */

public class TableConstraintReader {

    /**
     * Returns at most one key constraint holding every primary key column in key position order,
     * followed by one not-null constraint per flagged column in the order of columns.
     * cloudDatabaseLink must be non-null; a null or empty link name reads the local dictionary
     * views. A SQLException from either query reaches the caller as ADPDIRunTimeException.
     */
    public List<TableConstraint> getTableConstraints(OracleConnection connection,
			TableColumnReader tableColumnReader,
			String owner,
			String tableName,
            List<Column> columns,
            List<SourceTargetColumnMapperObject> columnMappings,
            CloudDatabaseLink cloudDatabaseLink,
            Log ordsLogger)
			throws ADPDIRunTimeException {
		
		List<TableConstraint> tableConstraints = new ArrayList<>();

		String databaseLinkName = cloudDatabaseLink.getName();
		// Enquote the database link name if it isn't already enquoted
	    if (databaseLinkName != null && databaseLinkName.length() > 0) {
	    	// The enquoted name is spliced into the FROM clause after '@', because an object name
	    	// cannot be a bind variable.
	    	databaseLinkName = DataCopyDBUtils.enquoteName(connection, databaseLinkName);
	    }
      StringBuilder sqlBuilder = new StringBuilder();
      sqlBuilder.append("select cons_cols.owner as schema_name, ")
                .append(" cons_cols.table_name,")
                .append(" cons_cols.column_name,")
                .append(" cons_cols.position,")
                .append(" constraints.status");
      if (databaseLinkName != null && databaseLinkName.length() > 0) {
        sqlBuilder.append(" from sys.all_constraints@").append(databaseLinkName).append(" constraints,")
                  .append(" sys.all_cons_columns@").append(databaseLinkName).append(" cons_cols");
      } else {
        sqlBuilder.append(" from sys.all_constraints constraints,")
                  .append(" sys.all_cons_columns cons_cols");
      }
	    
      // Owner and table name are each compared twice, once through NLSSORT with a binary sort and
      // once with plain equality, and both tests must hold. That is why each value is bound at two
      // placeholders below.
      sqlBuilder.append(" where").append(" constraints.constraint_type COLLATE BINARY = 'P' COLLATE BINARY")
                .append(" and constraints.constraint_name COLLATE BINARY = cons_cols.constraint_name COLLATE BINARY")
                .append(" and constraints.owner COLLATE BINARY = cons_cols.owner COLLATE BINARY")
                .append(" and NLSSORT(constraints.owner, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and constraints.owner = ?") 
                .append(" and NLSSORT(constraints.table_name, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and constraints.table_name = ?")
                .append(" order by").append(" cons_cols.owner,")
                .append(" cons_cols.table_name,").append(" cons_cols.position");

         try (OraclePreparedStatement stmt= 
              (OraclePreparedStatement)connection.prepareStatement(sqlBuilder.toString());)
         {
           // Placeholders 1 and 2 both take owner, and 3 and 4 both take tableName, in the order
           // they appear in the WHERE clause.
           stmt.setString(1, owner);
           stmt.setString(2, owner);
           stmt.setString(3, tableName);
           stmt.setString(4, tableName);

           try (OracleResultSet rs = (OracleResultSet)stmt.executeQuery();)
           {
	          	List<Column> keyColumns = new ArrayList<>();
	          	
	            while (rs.next()) {
	            	// Each key column is enquoted before the mapping lookup, so the mapping
	            	// receives the same quoted form that the not-null path below uses.
	            	String columnName = rs.getString(COLUMN_NAME);
	            	// Enquote the column name if it isn't already enquoted
	            	columnName = DataCopyDBUtils.enquoteName(connection, columnName);
	            	String targetColumnName = 
	            			tableColumnReader.getTargetColumnNameFromColumnMapping(columnName,
	              															   columnMappings,
	              															   connection);
	            	
	            	keyColumns.add(new Column(targetColumnName));
	            }

	            // A table without a primary key yields no rows, and then no key constraint is
	            // added. All key columns share this one constraint, built with true and false
	            // where the not-null path passes its validated and rely values.
	            if (keyColumns.size() > 0) {
	            	 tableConstraints.add(new TableConstraint(1,
	            			 								  keyColumns,
	            			 								  true,
	            			 								  false,
	            			 								  connection));	
	            }

	            // Now fetch the NOT NULL constraints from the SYS.ALL_CONSTRAINTS table and mark the
	            // matching columns with their validated and rely flags
                getTableNotNullConstraintDetails(connection,
                		                         owner,
                		                         tableName,
                		                         databaseLinkName,
                		                         columns,
                		                         ordsLogger);

	            // This loop must run after the call above, because it reads the flags that call
	            // sets; a column already flagged before this method was called also yields a
	            // constraint. A null validated falls back to true and a null rely to false, so
	            // getIsValidated() null with getIsRely() false builds a constraint with true,
	            // false.
	            for (Column column : columns) {
	            	if (column.getIsNotNullConstraint()) {
		            	List<Column> notNullColumn = new ArrayList<>();
		            	Boolean validated = column.getIsValidated();
		            	Boolean rely = column.getIsRely();
		            	if (validated == null) {
		            		validated = true;
		            	}
		            	if (rely == null) {
		            		rely = false;
		            	}

		            	String columnName = column.getName();
		            	columnName = DataCopyDBUtils.enquoteName(connection, columnName);
		            	String targetColumnName = 
	            			tableColumnReader.getTargetColumnNameFromColumnMapping(columnName,
	              															   columnMappings,
	              															   connection);
		            	
		            	// Each not-null column gets its own one-column list and its own
		            	// constraint, instead of sharing one list as the key columns do.
		            	notNullColumn.add(new Column(targetColumnName));
	            		tableConstraints.add(new TableConstraint(2,
	            				  								 notNullColumn,
	            				  								 validated.booleanValue(),
	            				  								 rely.booleanValue(),
	            				  								 connection));	
		            	
	            	}
	            }
         }	            
      }
      catch (SQLException se) {
      		// The driver's localized message goes into the text, and the SQLException is kept as
      		// the cause.
      		String errorMsg = "Data Ingest: SQL Exception occurred in TableConstraintReader, error message is " + se.getLocalizedMessage();
		    ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
		    
			throw adpdiRunTimeException;
      }
      
      return tableConstraints;
	}
	
	/**
	 * Updates the caller's columns in place and returns nothing. It runs while the key query's
	 * result set is still open, so two statements are active on the connection at once. Only
	 * enabled check constraints whose INVALID column is null and whose condition ends with IS NOT
	 * NULL are read.
	 */
	private void getTableNotNullConstraintDetails(OracleConnection connection,
            									  String owner,
            									  String tableName,
            									  String databaseLinkName,
            									  List<Column> columns,
            									  Log ordsLogger)
            									  throws ADPDIRunTimeException {
		StringBuilder sqlBuilder = new StringBuilder();
	    sqlBuilder.append("select search_condition_vc, validated, rely");
        // The link name arrives already enquoted from getTableConstraints, so it is appended as
        // is.
        if (databaseLinkName != null && databaseLinkName.length() > 0) {
          sqlBuilder.append(" from SYS.ALL_CONSTRAINTS@").append(databaseLinkName);
        } else {
          sqlBuilder.append(" from SYS.ALL_CONSTRAINTS");
        }
        sqlBuilder.append(" where NLSSORT(owner, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and owner = ? and")
                  .append(" NLSSORT(table_name, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and table_name = ? and")
                  .append(" constraint_type COLLATE BINARY = 'C' COLLATE BINARY and")
                  .append(" status COLLATE BINARY = 'ENABLED' COLLATE BINARY and")
                  .append(" invalid is null and")
                  .append(" search_condition_vc COLLATE BINARY like '%IS NOT NULL' COLLATE BINARY");
          try (OraclePreparedStatement stmt= 
            (OraclePreparedStatement)connection.prepareStatement(sqlBuilder.toString());)
          {
              stmt.setString(1, owner);
              stmt.setString(2, owner);
              stmt.setString(3, tableName);
              stmt.setString(4, tableName);

              try (OracleResultSet rs = (OracleResultSet)stmt.executeQuery();) {
	            while (rs.next()) {
                    	// extract the column name from the where condition that is like '<column-name> IS NOT NULL'
                    	String searchCondition = rs.getString(SEARCH_CONDITION_VC);
                    	String validated = rs.getString(VALIDATED);
                    	String rely = rs.getString(RELY);

            
                    	// The LIKE filter in the query ensures that the text contains IS NOT NULL,
                    	// so indexOf cannot return -1 here. Example: the condition "AMOUNT" IS NOT
                    	// NULL gives position 9, and substring(0, 8) drops the space to leave
                    	// "AMOUNT" with its quotes.
                    	int isNotNullPosition = searchCondition.indexOf("IS NOT NULL");
            
                    	String columnName = searchCondition.substring(0, isNotNullPosition-1);
            
                    	// Insure that the column name is enquoted
                    	columnName = DataCopyDBUtils.enquoteName(connection, columnName);

                    	updateNotNullColumnConstraint(columnName, columns, validated, rely);
	            }
              }
          } catch (SQLException se) {
	    		String errorMsg = "Data Ingest: SQL Exception occurred in getTableNotNullConstraintDetails, error message is " + 
	    				se.getLocalizedMessage();
		        ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
		    
			    throw adpdiRunTimeException;
          }
	}
	
	
	/**
	 * Flags only the first column whose name equals columnName exactly, case and quotes included,
	 * and then stops; a name that matches no column changes nothing. Any validated value other
	 * than VALIDATED, null included, becomes false, and rely is handled the same way.
	 */
	private void updateNotNullColumnConstraint(String columnName,
			   								   List<Column> columns,
			   								   String validated,
			   								   String rely) {
        for (Column column : columns) {
        	if (column.getName().equals(columnName)) {
        		column.setIsNotNullConstraint(true);
				if (validated != null && validated.equals("VALIDATED")) {
					column.setIsValidated(true);
				} else {
					column.setIsValidated(false);
				}

				if (rely != null && rely.equals("RELY")) {
					column.setIsRely(true);
				} else {
					column.setIsRely(false);
				}
				break;
        	}
        }
	}
	
	/**
	 * Column labels used to read the two queries' result sets by name.
	 */
	private static final String SEARCH_CONDITION_VC = "search_condition_vc";
	private static final String VALIDATED = "validated";
	private static final String RELY = "rely";
	private static final String COLUMN_NAME = "column_name";
}
