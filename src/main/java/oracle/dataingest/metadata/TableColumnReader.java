package oracle.dataingest.metadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.SourceTargetColumnMapperObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * this class is responsible for reading table and column metadata from the database.
 * It will be used to read the source and target table column info
 */
public class TableColumnReader {

	//field use to determine the datatype support in the database
	private final QueryDataTypeMapping queryDataTypeMapping = new QueryDataTypeMapping();
	
	/**
	 * this function will retrieve column info from all_tab_cols or user_tab_cols in the specified database
	 * @param type
	 * @param conn
	 * @param sourceObj
	 * @param columnMappings
	 * @param sourceNLSParameterValues
	 * @param targetNLSParameterValues
	 * @param creatingTargetTable
	 * @param cloudDBLink
	 * @param ordsLogger
	 * @return
	 */
	public TableDetails getTableDetails(String type, OracleConnection conn, SourceObject sourceObj,
			List<SourceTargetColumnMapperObject> columnMappings, Map<String, String> sourceNLSParameterValues,
			Map<String, String> targetNLSParameterValues, boolean creatingTargetTable, CloudDatabaseLink cloudDBLink,
		    Log ordsLogger)
                   throws ADPDIRunTimeException {

		boolean previewSQLMode = sourceObj.isPreviewSQLMode();
		String owner = sourceObj.getOwner();
		String tableName = sourceObj.getName();

		String targetObjectName = sourceObj.getTargetObjectName();


		//the target object name will be changed for the preview SQL mode
		if (previewSQLMode == true)
		{
			// In preview mode the prefixed name is the one looked up and created. It is cut back
			// to 128 so the prefix does not push it past the object name limit.
			targetObjectName = "ADP$LOG$" + targetObjectName;
			
			//need to check for max allowed object name, as we have added prefix for error log table.
			targetObjectName = DataCopyDBUtils.getTruncatedMultiByteString(targetObjectName, 128);
		}
		
		//this is the table details constructed
		StringBuilder createTableDDL = new StringBuilder();
		
		Integer lastColumnId = 0;
		Integer currentColumnId = 0;

		//when the type is source, then get the column info from database link
		StringBuilder sqlBuilder = new StringBuilder();
		
		// Any type other than SOURCE, in any case, is treated as a target read.
		if (type.equalsIgnoreCase("SOURCE") == true)
		{
			String databaseLinkName = cloudDBLink.getName();

			if ((databaseLinkName != null) && (databaseLinkName.length() > 0))
			{
				databaseLinkName = DataCopyDBUtils.enquoteName(conn, databaseLinkName);
			}
			sqlBuilder.append("select column_name, data_type, data_length, data_precision, data_scale, char_length, ")
				.append(" nullable, data_default, char_used, virtual_column, column_id, hidden_column ");

			if ((databaseLinkName != null) && (databaseLinkName.length() > 0))
			{
				// use the all_tab_cols over the database link
				sqlBuilder.append(" from SYS.ALL_TAB_COLS@").append(databaseLinkName);
			}
			else
			{
				// use the all_tab_cols
				sqlBuilder.append(" from SYS.ALL_TAB_COLS");
			}
			
			// binary comparison of owner and table name, LONG types excluded
			sqlBuilder.append(" where NLSSORT(owner, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and owner = ? and ")
				.append(" NLSSORT(table_name, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and table_name = ?")
                                .append(" and data_type not in ('LONG', 'LONG RAW') ")
				.append(" order by column_id asc, data_type_owner asc nulls last");

		}
		else // for target, this could be pointing to preview SQL mode, then we need to get the target table from user_tab_cols only
		{
			// use the user_tab_cols
			sqlBuilder.append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ ")
				.append(" column_name, data_type, data_length, data_precision, data_scale, char_length, ")
				.append(" nullable, data_default, char_used, virtual_column, column_id, hidden_column ")
				.append(" from SYS.USER_TAB_COLS")
				.append(" where table_name COLLATE BINARY")
				.append(" = ? COLLATE BINARY ")
				.append(" order by column_id asc, data_type_owner asc nulls last");
		}

		// DDL is built only when reading the source with a target table to create. Target reads
		// only collect columns.
		boolean sourceTypeAndCreatingTargetTable = ((type.equalsIgnoreCase("SOURCE")) && (creatingTargetTable == true));
		
		try (OraclePreparedStatement pstmt = (OraclePreparedStatement) conn.prepareStatement(sqlBuilder.toString());)
		{

			if (type.equalsIgnoreCase("SOURCE") == true)
			{
				pstmt.setString(1, owner);
				pstmt.setString(2, owner);
				pstmt.setString(3, tableName);
				pstmt.setString(4, tableName);
			}
			else
			{
				// The target query binds only the table name and reads USER_TAB_COLS. The table
				// must therefore belong to the connected user.
				pstmt.setString(1, targetObjectName);
			}

			try (OracleResultSet resultSet = (OracleResultSet) pstmt.executeQuery();) { 

				String loggingState = "";
				
				if (sourceTypeAndCreatingTargetTable)
				{
					// Quote the name only after the query ran. The dictionary lookup is bound with
					// the unquoted name, while the DDL needs the quoted form.
					targetObjectName = DataCopyDBUtils.enquoteName(conn, targetObjectName);
					
					//initialize the create table DDL
					createTableDDL.append("CREATE TABLE " + targetObjectName + "(");
				}

				//a list of the column names read
				List<String> columnNames = new ArrayList<String>();

				List<Column> columns = new ArrayList<Column>();

				String targetColumnName = null;

				while (resultSet.next())
				{

					String columnName = resultSet.getString("column_name");
					String dataType = resultSet.getString("data_type");
					// getInt returns 0 for SQL NULL. From here on, a precision or scale of 0 means
					// the dictionary value was NULL, for example an unconstrained NUMBER.
					Integer dataLength = resultSet.getInt("data_length");
					Integer dataPrecision = resultSet.getInt("data_precision");
					Integer dataScale = resultSet.getInt("data_scale");
					Integer charLength = resultSet.getInt("char_length");
					String nullable = resultSet.getString("nullable");
					String dataDefault = resultSet.getString("data_default");
					String charUsed = resultSet.getString("char_used");
					String virtualCodeUsed = resultSet.getString("virtual_column");
					Integer columnId = resultSet.getInt("column_id");
					String hiddenColumn = resultSet.getString("hidden_column");
					
					String defaultValue = "";
					
					//if the column is marked as hidden column. skip it
					if (hiddenColumn.equalsIgnoreCase("YES") == true)
					{
						// Record the hidden column's id even though it is skipped. A repeated row
						// with the same id is then skipped by the duplicate check below.
						currentColumnId = columnId;
						lastColumnId = currentColumnId;
						continue;
					}
					
					//if a previous column was seen and the current column id is the same as the last handled column id,
					//skip it. Note that column id could be 0 for invisible columns
					if (currentColumnId > 0)
					{
						currentColumnId = columnId;
						// Use equals, not ==, on these boxed Integers. With == the comparison
						// would be by reference for ids outside the small-value cache.
						if (currentColumnId.equals(lastColumnId))
						{
							continue;
						}
					}
					
					currentColumnId = columnId;

					//skip data types that are not Oracle built-in types (user defined types, ANYDATA)
					if (queryDataTypeMapping.isOracleBuiltInDataType(dataType) == false)
					{
						lastColumnId = currentColumnId;
						continue;
					}

					// Column names are quoted before the mapping lookup. The lookup quotes the
					// mapping's source names too, so both sides are compared in the same form.
					columnName = DataCopyDBUtils.enquoteName(conn, columnName);
					
					if (sourceTypeAndCreatingTargetTable)
					{
						
						if ((columnMappings != null) && (columnMappings.size() > 0))
						{
							// targetColumnName persists across rows. It is set here only when
							// building DDL and is used again when the column object is filled in.
							targetColumnName = getTargetColumnNameFromColumnMapping(columnName, columnMappings, conn);
						}
						else
						{
							targetColumnName = columnName;
						}
						
						createTableDDL.append(targetColumnName);

					}
					
					//check if it is virtual column
					if ((virtualCodeUsed != null) && (virtualCodeUsed.equalsIgnoreCase("YES") == true))
					{
						
						//we are only interested in the value of virtual column on the target DB when
						//the creating taget Table boolean is true
						if (sourceTypeAndCreatingTargetTable)
						{
							StringBuilder virtualColumnBuilder = new StringBuilder();
						
							// Virtual column sizes are copied without character set expansion.
							virtualColumnBuilder.append(" " + dataType + " ");
						
							if ((dataType.equalsIgnoreCase("VARCHAR2")) || (dataType.equalsIgnoreCase("CHAR")))
							{
								if (charUsed.equalsIgnoreCase("B"))
								{
									virtualColumnBuilder.append("(" + dataLength.toString() + " BYTE) ");
								}
								else if (charUsed.equalsIgnoreCase("C"))
								{
									virtualColumnBuilder.append("(" + charLength.toString() + " CHAR) ");
								}
								else
								{ // use session default value
									// When char_used is neither B nor C, the source session's
									// length semantics decide between BYTE and CHAR.
									String sourceNLSLengthSemantics = sourceNLSParameterValues.get("NLS_LENGTH_SEMANTICS");
									if (sourceNLSLengthSemantics.equalsIgnoreCase("BYTE"))
									{
										virtualColumnBuilder.append("(" + dataLength.toString() + " BYTE) ");
									}
									else
									{
										virtualColumnBuilder.append("(" + charLength.toString() + " CHAR) ");
									}
								}
	
							}
							else if ((dataType.equalsIgnoreCase("NVARCHAR2")) || (dataType.equalsIgnoreCase("NCHAR")))
							{
								virtualColumnBuilder.append("(" + charLength.toString() + ") ");
							}
							else if ((dataType.equalsIgnoreCase("NUMBER")))
							{
	
								if ((dataType.equalsIgnoreCase("NUMBER")) && (dataPrecision != 0))
								{
									virtualColumnBuilder.append("(" + dataPrecision);
									if (dataScale != 0)
									{
										virtualColumnBuilder.append(", " + dataScale + ") ");
									}
									else
									{
										virtualColumnBuilder.append(") ");
									}
								}
							}
							else if ((dataType.equalsIgnoreCase("RAW")))
							{
								virtualColumnBuilder.append("(" + dataLength.toString() + ") ");
							}
						
							virtualColumnBuilder.append(" GENERATED ALWAYS AS (");
							virtualColumnBuilder.append(dataDefault + ") VIRTUAL, ");
						
							createTableDDL.append(virtualColumnBuilder.toString());
						}
						
						lastColumnId = currentColumnId;
						
						//skip the current virtual column
						continue;
					}
				
					boolean hasDataDefaultValue = false;
					
					if ((dataDefault != null) && (dataDefault.length() > 0))
					{
						defaultValue = " DEFAULT " + dataDefault;
						hasDataDefaultValue = true;
					}
					
					Column column = new Column(columnName, dataType, dataLength, charLength, dataScale, dataPrecision, charUsed, 
					                           columnId, Boolean.valueOf(nullable.equalsIgnoreCase("Y")), 
							                   Boolean.valueOf(hasDataDefaultValue),
							                   Integer.valueOf(0));
					
					// The target name is attached only when mappings exist. Without mappings the
					// DDL uses the source name, and the column gets none.
					if ((sourceTypeAndCreatingTargetTable) && (columnMappings != null) && (columnMappings.size() > 0))
					{
						column.setTargetColumnName(targetColumnName);
						column.setIsCreateTable(true);
					}
					
					// 1 = source column, 2 = target column
					if (type.equalsIgnoreCase("SOURCE"))
					{
						column.setColumnType(1);
					}
					else
					{
						column.setColumnType(2);
					}
					
					columns.add(column);

					//the column Name list is created from normal table columns only
					columnNames.add(columnName);
					
					//the create table DDL is only for the case of source
					if (sourceTypeAndCreatingTargetTable == false)
					{
						continue;
					}

					//the create table DDL is building here
					createTableDDL.append(" ");
					createTableDDL.append(dataType);

					String[] skipDataTypeLengths = {"DATE", "TIMESTAMP", "INTERVAL DAY","INTERVAL YEAR", "NUMBER", "FLOAT", "DOUBLE", "LONG", "LONG RAW", "BINARY_FLOAT", "BINARY_DOUBLE",
							"ROWID", "CLOB", "NCLOB", "BLOB", "BFILE"};
					
					boolean setDataLength = true;
					
					for (int i=0; i < skipDataTypeLengths.length; i++)
					{
						if (dataType.equalsIgnoreCase(skipDataTypeLengths[i]))
						{
							setDataLength = false;
							break;
						}
						else if (dataType.startsWith(skipDataTypeLengths[i]))
						{
							
							// for interval year and interval day, no precision is handled
							setDataLength = false;
							break;
							
						}
					}
					
                    // The target MAX_STRING_SIZE setting drives both the RAW cap and the VARCHAR2
                    // and NVARCHAR2 expansion limits.
                    String targetMaxStringSize = targetNLSParameterValues.get("MAX_STRING_SIZE");

					if (setDataLength == true)
					{
						createTableDDL.append("(");
						if ((dataType.startsWith("NVARCHAR")) || (dataType.startsWith("NCHAR")))
						{
							String sourceNlsNcharCharacterSet = sourceNLSParameterValues.get("NLS_NCHAR_CHARACTERSET");
							String targetNlsNcharCharacterSet = targetNLSParameterValues.get("NLS_NCHAR_CHARACTERSET");
							
							if (dataType.startsWith("NVARCHAR"))
							{
								String nvarchar2Size = generateCharSemanticClauseForNVarchar2(sourceNlsNcharCharacterSet, targetNlsNcharCharacterSet, column, charLength,
																						         creatingTargetTable, targetMaxStringSize);
								createTableDDL.append(nvarchar2Size);
							}
							else
							{
								createTableDDL.append(charLength);
							}
								
						}
						else if ((dataType.startsWith("VARCHAR2")) || (dataType.startsWith("CHAR")))
						{
							
							String sourceCharSet = sourceNLSParameterValues.get("NLS_CHARACTERSET");
							String targetCharSet = targetNLSParameterValues.get("NLS_CHARACTERSET");
							
							// Only byte-semantic VARCHAR2 and CHAR lengths can be expanded for
							// character set conversion. Character-semantic lengths are copied as
							// they are.
							if (charUsed.equalsIgnoreCase("B"))
							 {
								if (dataType.startsWith("VARCHAR2"))
								{
									String byteClause = generateByteSemanticClauseForVarchar2(sourceCharSet, targetCharSet, column, dataLength, charLength, creatingTargetTable, targetMaxStringSize);
									createTableDDL.append(byteClause);
								}
								else
								{ //CHAR
									String byteClause = generateByteSemanticClauseForCHAR(sourceCharSet, targetCharSet, column, dataLength, charLength, creatingTargetTable);
									createTableDDL.append(byteClause);
								}
							
							}
							else if (charUsed.equalsIgnoreCase("C")) 
							{
								createTableDDL.append(charLength);
								createTableDDL.append(" CHAR");
							}
							else
							{ // use the source session default length semantics
								String sourceNLSLengthSemantics = sourceNLSParameterValues.get("NLS_LENGTH_SEMANTICS");
								if (sourceNLSLengthSemantics.equalsIgnoreCase("BYTE"))
								{
									
									if (dataType.startsWith("VARCHAR2"))
									{
										String byteClause = generateByteSemanticClauseForVarchar2(sourceCharSet, targetCharSet, column, dataLength, charLength, creatingTargetTable, targetMaxStringSize);
										createTableDDL.append(byteClause);
									}
									else
									{ //CHAR
										// CHAR with session-default BYTE semantics keeps its byte
										// length, with no expansion.
										createTableDDL.append(dataLength.toString() + " BYTE");
									}
								}
								else
								{
									createTableDDL.append(charLength);
									createTableDDL.append(" CHAR");
								}
							}
						}
						else
						{
							// With STANDARD max string size on the target, RAW is limited to 2000,
							// so larger source lengths are clamped.
							if (dataType.equalsIgnoreCase("RAW") && (targetMaxStringSize.equalsIgnoreCase("STANDARD")) && (dataLength > 2000))
							{
								// with standard max string size on the target, RAW is limited to 2000
								dataLength = 2000;

							}
							createTableDDL.append(dataLength);
						}
						createTableDDL.append(")");
					}
					
					// NUMBER is in the skip list, so its precision and scale are written here
					// instead. Precision 10 with scale 2 gives NUMBER(10, 2), and scale 0 gives
					// NUMBER(10). Precision 0 leaves a plain NUMBER.
					if ((dataType.equals("NUMBER")) && (dataPrecision != 0))
					{
						createTableDDL.append("(" + dataPrecision);
						if (dataScale != 0)
						{
							createTableDDL.append(", " + dataScale + ")");
						}
						else
						{
							createTableDDL.append(")");
						}
					}
					
					if (defaultValue.length() > 0)
					{
						createTableDDL.append(defaultValue);
					}
					
					createTableDDL.append(", ");
					
					lastColumnId = currentColumnId;
				
				}
				
				if (sourceTypeAndCreatingTargetTable)
				{
	
					//remove the last "," before closing the statement
					createTableDDL.deleteCharAt(createTableDDL.length() - 2);
	
					// close the create table DDL statement
					createTableDDL.append(") ");
					createTableDDL.append(loggingState);
				}
				
				List<TableConstraint> tableConstraints = new ArrayList<TableConstraint>();

				// Constraints are read only for the source, against the filtered column list and
				// the same database link.
				if (type.equalsIgnoreCase("SOURCE"))
				{
					TableConstraintReader constraintReader = new TableConstraintReader();
					
					tableConstraints = constraintReader.getTableConstraints(conn, this, owner, tableName,
							columns, columnMappings, cloudDBLink, ordsLogger);
				}

				TableDetails tableDetails = new TableDetails(createTableDDL.toString(), columns, columnNames, tableConstraints);
				
				return tableDetails;
			}
			
		} catch (SQLException se)
		{
			// Every SQLException from the query or the constraint reader leaves as
			// ADPDIRunTimeException, with the original as cause.
			String errorMsg = "Data Ingest: SQL Exception occurred in TableColumnReader, error message is " + se.getLocalizedMessage();
			ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
			
			throw adpdiRunTimeException;
		}
	}
	
	/**
	 * this function is used to get the target column name from the column mapping, if null then use source column name
	 * @param sourceColumnName
	 * @param columnMappings
	 * @param conn
	 * @return
	 */
	public String getTargetColumnNameFromColumnMapping(String sourceColumnName, List<SourceTargetColumnMapperObject> columnMappings, OracleConnection conn)
	{
		
		// The first mapping whose quoted source name matches wins. If its target name is null or
		// empty, or nothing matches, the source column name is returned unchanged.
		String targetColumnName = null;
		
		boolean found = false;
		
		for (SourceTargetColumnMapperObject columnMapperObject : columnMappings)
		{
			
			String nextMappingSourceColumnName = columnMapperObject.getSourceColumn();
			
			nextMappingSourceColumnName = DataCopyDBUtils.enquoteName(conn, nextMappingSourceColumnName);
			// sourceColumnName must already be quoted. Otherwise it will not equal the quoted
			// mapping name.
			if (sourceColumnName.equals(nextMappingSourceColumnName))
			{
				targetColumnName = columnMapperObject.getTargetColumn();
				if ((targetColumnName != null) && (targetColumnName.length() > 0))
				{
					targetColumnName = DataCopyDBUtils.enquoteName(conn, targetColumnName);
					found = true;
				}
				else
				{
					found = false;
				}
				break;
			}
		}
		
		if (found == false)
		{
			targetColumnName = sourceColumnName;
		}
		
		return targetColumnName;
	}
	
	/**
	 * this function is used to generate the byte semantic clause for CHAR data type
	 * @param sourceCharSet
	 * @param targetCharSet
	 * @param column
	 * @param dataLength
	 * @param charLength
	 * @param creatingTargetTable
	 * @return
	 */
	private String generateByteSemanticClauseForCHAR(String sourceCharSet, String targetCharSet, Column column, Integer dataLength, Integer charLength, boolean creatingTargetTable)
	{
		String byteSemanticClause = "";
		
		Integer expandedByteLength = 0;
		
		//when the source and target character sets differ, the byte length is expanded for conversion
		if (creatingTargetTable)
		{
			// Expansion happens only when building the real target table and the character sets
			// differ. Only then does the column record an expanded length.
			if (sourceCharSet.equalsIgnoreCase(targetCharSet) == false)
			{
			
				//the length is multiplied by 3 if it stays within the max length, otherwise the max length is used
				if (dataLength <= 666)
				{
					expandedByteLength = dataLength * 3;
					byteSemanticClause = expandedByteLength.toString() + " BYTE";
					
					column.setExpandedByteLength(expandedByteLength);
				}
				else
				{
					//just use 2000 without changing the length semantics
					//data loss or truncation cannot be guaranteed against here
					
					expandedByteLength = 2000;
					byteSemanticClause = expandedByteLength.toString() + " BYTE";
					column.setExpandedByteLength(expandedByteLength);
				}
			}
			else
			{
				byteSemanticClause = dataLength.toString() + " BYTE";
			}
		}
		else // just need to replicate the byte length for creating the Log Table
		{
			byteSemanticClause = dataLength.toString() + " BYTE";
		}
		
		return byteSemanticClause;
	}
	
	
	/**
	 * this function is used to generate the byte semantic clause for VARCHAR2 data type
	 * @param sourceCharSet
	 * @param targetCharSet
	 * @param column
	 * @param dataLength
	 * @param charLength
	 * @param creatingTargetTable
	 * @param targetMaxStringSize
	 * @return
	 */
	private String generateByteSemanticClauseForVarchar2(String sourceCharSet, String targetCharSet, Column column, Integer dataLength, Integer charLength, boolean creatingTargetTable, String targetMaxStringSize)
	{
		String byteSemanticClause = "";
		
		Integer expandedByteLength = 0;
		
		//when the source and target character sets differ, the byte length is expanded for conversion
		if (creatingTargetTable)
		{
			if (sourceCharSet.equalsIgnoreCase(targetCharSet) == false)
			{
			
				//the length is multiplied by 3 if it stays within the max length, otherwise the max length is used
				if (dataLength <= 1333)
				{
					expandedByteLength = dataLength * 3;
					byteSemanticClause = expandedByteLength.toString() + " BYTE";
					
					column.setExpandedByteLength(expandedByteLength);
				}
				else
				{
					if (targetMaxStringSize.equalsIgnoreCase("STANDARD"))
					{
					//just use 4000 without changing the length semantics
					//data loss or truncation cannot be guaranteed against here
						expandedByteLength = 4000;
						byteSemanticClause = expandedByteLength.toString() + " BYTE";
					
						column.setExpandedByteLength(expandedByteLength);
						
					}
					else if (dataLength <= 10922)
					{
						expandedByteLength = dataLength * 3;
						byteSemanticClause = expandedByteLength.toString() + " BYTE";
							
						column.setExpandedByteLength(expandedByteLength);
					}
					else
					{
						//just use 32767 without changing the length semantics
						expandedByteLength = 32767;
						byteSemanticClause = expandedByteLength.toString() + " BYTE";
						
						column.setExpandedByteLength(expandedByteLength);
					}
				}
			}
			else
			{
				byteSemanticClause = dataLength.toString() + " BYTE";
			}
		}
		else // just need to replicate the byte length for creating the Log Table
		{
			byteSemanticClause = dataLength.toString() + " BYTE";
		}
		
		return byteSemanticClause;
	}
	
	/**
	 * this function is used to generate the character semantic clause for NVarchar2 data type
	 * @param sourceNCharSet
	 * @param targetNCharSet
	 * @param column
	 * @param charLength
	 * @param creatingTargetTable
	 * @param targetMaxStringSize
	 * @return
	 */
	private String generateCharSemanticClauseForNVarchar2(String sourceNCharSet, String targetNCharSet, Column column, Integer charLength, boolean creatingTargetTable, String targetMaxStringSize)
	{
		String charSemanticClause = "";
		
		Integer expandedCharLength = 0;
		
		Integer maxStandardForAL16UTF16 = 2000;
		Integer maxStandardForUTF8 = 4000;
		
		Integer maxExtendedForAL16UTF16 = 16383;
		Integer maxExtendedForUTF8 = 32767;	
		
		Integer maxStandardLength = 0;
		Integer maxExtendedLength = 0;
		
		// Limits are chosen by the target national character set. Any set other than AL16UTF16 or
		// UTF8 gets the AL16UTF16 limits.
		if (targetNCharSet.equalsIgnoreCase("AL16UTF16"))
		{
			maxStandardLength = maxStandardForAL16UTF16;
			maxExtendedLength = maxExtendedForAL16UTF16;
		}
		else if (targetNCharSet.equalsIgnoreCase("UTF8"))
		{
			maxStandardLength = maxStandardForUTF8;
			maxExtendedLength = maxExtendedForUTF8;
		}
		else
		{ // we do not expect it to be different character set here, just use AL16UTF16 here
			maxStandardLength = maxStandardForAL16UTF16;
			maxExtendedLength = maxExtendedForAL16UTF16;
		}
		
		//when the source and target national character sets differ, the length is expanded for conversion
		if (creatingTargetTable)
		{
			if (sourceNCharSet.equalsIgnoreCase(targetNCharSet) == false)
			{
			
				//for AL16UTF16, if it is less than 1000 (Standard) or 8192 (Extended), we will expand it by 2 times; use max length if it
				//exceeds the limit
				//for UTF8, if it is less than 2000 (Standard) or 16384 (Extended), we will expand it by 2 times; use max if it exceeds
				//the limit
				
				if (targetMaxStringSize.equalsIgnoreCase("STANDARD"))
				{
					if (targetNCharSet.equalsIgnoreCase("AL16UTF16"))
					{
						if (charLength < 1000)
						{
							expandedCharLength = charLength * 2;
							charSemanticClause = expandedCharLength.toString();
							
							column.setExpandedByteLength(expandedCharLength);
						}
						else
						{
							//just use max length
							expandedCharLength = maxStandardLength;
							charSemanticClause = expandedCharLength.toString();
							column.setExpandedByteLength(expandedCharLength);
						}
					}
					else if (targetNCharSet.equalsIgnoreCase("UTF8"))
					{
						if (charLength < 2000)
						{
							expandedCharLength = charLength * 2;
							charSemanticClause = expandedCharLength.toString();
							
							column.setExpandedByteLength(expandedCharLength);
						}
						else
						{
							//just use max length
							expandedCharLength = maxStandardLength;
							charSemanticClause = expandedCharLength.toString();
							column.setExpandedByteLength(expandedCharLength);
						}
					}
					else
					{ // not expect other type of character set, just assume it is AL16UTF16
						if (charLength < 1000)
						{
							expandedCharLength = charLength * 2;
							charSemanticClause = expandedCharLength.toString();
							
							column.setExpandedByteLength(expandedCharLength);
						}
						else
						{
							//just use max length
							expandedCharLength = maxStandardLength;
							charSemanticClause = expandedCharLength.toString();
							column.setExpandedByteLength(expandedCharLength);
						}
					}
						
				}
				else //extended
				{
					if (targetNCharSet.equalsIgnoreCase("AL16UTF16"))
					{
						if (charLength < 8192)
						{
							expandedCharLength = charLength * 2;
							charSemanticClause = expandedCharLength.toString();
								
							column.setExpandedByteLength(expandedCharLength);
						}
						else
						{
							expandedCharLength = maxExtendedLength;
							charSemanticClause = expandedCharLength.toString();
							column.setExpandedByteLength(expandedCharLength);

						}
					}
					else if (targetNCharSet.equalsIgnoreCase("UTF8"))
					{
						if (charLength < 16384)
						{
							expandedCharLength = charLength * 2;
							charSemanticClause = expandedCharLength.toString();
							
							column.setExpandedByteLength(expandedCharLength);
						}
						else
						{
							expandedCharLength = maxExtendedLength;
							charSemanticClause = expandedCharLength.toString();
							column.setExpandedByteLength(expandedCharLength);
						}
					}
					else
					{ // not expect other type of character set, just assume it is AL16UTF16
						if (charLength < 8192)
						{
							expandedCharLength = charLength * 2;
							charSemanticClause = expandedCharLength.toString();
								
							column.setExpandedByteLength(expandedCharLength);
						}
						else
						{
							expandedCharLength = maxExtendedLength;
							charSemanticClause = expandedCharLength.toString();
							column.setExpandedByteLength(expandedCharLength);
						}
					}
				}
			}
			else
			{
				charSemanticClause = charLength.toString();
			}
		}
		else // just need to replicate the length for creating the Log Table
		{
			charSemanticClause = charLength.toString();
		}
		
		return charSemanticClause;
	}
}
