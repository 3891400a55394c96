/*
 * Imports the column definitions of Oracle tables into a design model. One query, built by getSQL,
 * fetches the columns of all requested tables in a single round trip, with each table's columns
 * packed into one CLOB of delimited text. initColumns12 unpacks each record into a Column, a
 * valid-time dimension or a row-archival flag, and sets datatype, size, nullability, defaults and
 * Oracle storage proxy settings. The datatype classification of each type is held in TypeHolder
 * objects in a per-call map. After every table is parsed, initXMLTypeColumns and
 * initIdentityColumn run follow-up queries through statements prepared on first use and closed
 * when initColumns12 ends.
 */
package oracle.dbtools.crest.imports.metadata.oracle.v9i;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import oracle.dbtools.crest.imports.DBConnectionStamp;
import oracle.dbtools.crest.imports.MappingDatatypeNameLogicalDataType;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBMOConstants;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.datatype.NativeDBType;
import oracle.dbtools.crest.model.datatype.StandardDatatypeNames;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.ValidTimeDimension;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.ColumnProxyOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.ColumnProxyOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.ColumnProxyOraclev9i;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.common.util.Closeables;

/**
 * Apart from the caller's colMap, which each initColumns12 call clears and refills, state lasts
 * only for one call.
 */
public class Columns12c implements DBMOConstants {
	// SQL Statements
	private PreparedStatement xmlTypeCols_st = null;
	/**
	 * Prepared by initIdentityColumn on first use, like xmlTypeCols_st by initXMLTypeColumns, and
	 * reused for later tables in the same call; initColumns12 resets both to null at its start and
	 * closes both at its end.
	 */
	private PreparedStatement identityCols_st = null;

	/**
	 * Shared with the caller; maps "schema:table:position" keys to column object IDs for
	 * index-organized tables.
	 */
	private Map<String, String> colMap = null;
    private StorageDesign sd;

	/**
	 * Selects the DBA_ dictionary views instead of the ALL_ views in every query built here.
	 */
	private boolean dbaUser;

	private static final Logger LOGGER = new Logger(Columns12c.class);
	AbstractDBMExtractionHandler handler;

	/**
	 * Parameter keys for Column.setDataTypeParameter.
	 */
	protected static final String SIZE = "size";
	protected static final String SCALE = "scale";
	protected static final String PRECISION = "precision";

	/**
	 * Keeps references only; colMap must be non-null, because initColumns12 clears it before
	 * anything else.
	 */
	public Columns12c(StorageDesign sd, boolean dbaUser,
			AbstractDBMExtractionHandler handler, Map colMap) {
		this.sd = sd;
		this.dbaUser = dbaUser;
		this.handler = handler;
		this.colMap = colMap;

	}

	/**
	 * Steps run in order: index the requested tables, build and bind the combined query, parse
	 * each returned CLOB into columns, then run the XML and identity follow-up queries. Only one
	 * schema value is bound, so every DBObject with a table is expected to share one schema.
	 */
	public void initColumns12(Connection sqlConnection, List<DBObject> dbos,
			StorageDesign sd) throws Exception {
		colMap.clear();
		// An empty list leaves colMap empty and runs no query.
		if (dbos.size() == 0) return;
		xmlTypeCols_st = null;
		identityCols_st = null;
		// Keys are "SCHEMA.NAME", so each result row can be matched back to its DBObject; objects
		// without a table are left out here and in the binding loop, the same way getSQL skips
		// them.
		Map<String, DBObject> nmap = new HashMap<>();
		// Ends as the schema of the last DBObject that has a table.
		String schema="";
		for (DBObject dbo : dbos) {
			if (dbo.getTable() == null) continue;
			schema = dbo.getSchema();
			String name = dbo.getName();
			nmap.put(schema + "." + name, dbo);
		}
		
				
				StorageDesign storageDesign = getStorageDesign();
				boolean oraclev11g = storageDesign instanceof StorageDesignOraclev11g;
				boolean oraclev12c = storageDesign instanceof StorageDesignOraclev12c;
				// Encryption fields are requested only for 11g designs whose settings include
				// encryption in DDL; this flag changes both the SQL and the field positions parsed
				// below.
				boolean importEncryption = oraclev11g
						&& storageDesign.getDesign().getSettings()
								.isIncludeEncryptionInDDL();
				// Type name to TypeHolder, for this call only.
				Map map = new TreeMap<>();
				String sql=getSQL(dbaUser, importEncryption, dbos);
				
				try (PreparedStatement statement = sqlConnection
						.prepareStatement(sql)) {
					try {
						// Placeholder order follows getSQL: the first two are the schema for the
						// outer select and for mf1, then one per table name. For tables A and B
						// this binds 1 and 2 to the schema, 3 to A and 4 to B.
						statement.setString(1,  schema);
						statement.setString(2,  schema);
						int k=3;
						for (DBObject dbo : dbos) {
							if (dbo.getTable() == null) continue;
						
						statement.setString(k, dbo.getName() ); 
						k=k+1;
						}
					} catch(Exception e) {
					    // A binding failure is only logged; the query still runs.
					    LOGGER.error("MOHTableOraclev9i.initColumns():", e);
					}
					try (ResultSet rs = statement.executeQuery();) {
						RDBMSType dbtype = storageDesign.getRDBMSType();
						if (rs != null) {
							// These flags span the whole result set, so once any table has such a
							// column the follow-up query runs for every table in dbos.
							boolean hasXMLTypeColumns = false;
							boolean hasIdentityColumn = false;
							while (rs.next()) {
							// Column 1 echoes the bound schema and column 2 the table name, which
							// together rebuild the nmap key.
							schema = rs.getString(1);
							String name = rs.getString(2);
							
							DBObject dbo = nmap.get(schema+"."+name);
							
							
							Table table = dbo.getTable();
								TableProxyOracle tableProxy = (TableProxyOracle) dbo.getTableProxy();
							Clob clob = rs.getClob(3);
							// The whole CLOB is read into one string; its length is cast to int.
							String text=clob.getSubString(1, (int) clob.length());
							clob.free();
							// mf1 ends each record with "|||&&&&" plus CRLF, so this split leaves
							// one record per column, each still ending in "|||".
							String[] cols =  text.split("&&&&\r\n");
								for (String cc : cols)  {
									// Field order follows mf1: 0 name, 1 type, 2 type modifier, 3
									// type owner, 4 length, 5 precision, 6 scale, 7 char-used, 8
									// char length, 9 nullable, 10 column id, 11 virtual, 12
									// hidden, 13 user-generated, 14 default on null, 15 identity.
									// With encryption these are followed by 16 algorithm, 17 salt,
									// 18 integrity, 19 internal id and 20 default; without it by
									// 16 internal id and 17 default.
									String[] ctext = cc.split("[|]{3}");
								String colName = ctext[0];
							String colDatatype = ctext[1];
							String ref = ctext[2];
							String dt_owner = ctext[3];
							String clength = ctext[4];
							String pres = ctext[5];
							int colSize = 0;
							int colPrecision = 0;
							// split yields empty strings, not null, so an empty field fails
							// Integer.valueOf and the catch leaves the value at 0. For example, an
							// empty DATA_PRECISION gives colPrecision 0.
							if (clength != null) {
								try {
									colSize = Integer.valueOf(clength);
								} catch(Exception e) {
									
								} 
							}							
							if (pres != null) {
							    try {
							        colPrecision = Integer.valueOf(pres);
								}	catch(Exception e) {										
									}

							}
							String scale = ctext[6];
							int colScale = 0;
							if (scale != null) {
								try {
									colScale = Integer.valueOf(scale);
								}	catch(Exception e) {										
								}
								
							}  
							// C and B become a suffix for the size parameter, so a char length of
							// 20 with C yields "20 CHAR"; any other value adds nothing.
							String char_used = ctext[7];
							if (char_used == null) {
							    char_used="";
							} else if (char_used.equalsIgnoreCase("C")) {
								char_used= " CHAR";
								} else 
								if (char_used.equalsIgnoreCase("B")) {
									char_used= " BYTE";
							} else {
								char_used="";
							}
							String chrl = ctext[8];
							int charLength =0;
							if (chrl != null) {
								try {
									charLength = Integer.valueOf(chrl);
								}	catch(Exception e) {										
								}
								
							}
							String allowNull = ctext[9];
							String colid = ctext[10];
							int columnSeqNo = 0;
							// For 12c designs the position used in the colMap key is the internal
							// column id (field 16, or 19 with encryption) instead of COLUMN_ID.
							if (oraclev12c) {
								colid=ctext[16];
								if (importEncryption) {
									colid=ctext[19];
								}
							}
							if (colid != null) {
								try {
									columnSeqNo = Integer.valueOf(colid);
								}	catch(Exception e) {										
								}
								
							}
							String virtualCol = ctext[11];
							String encryptionAlg = importEncryption ? ctext[16] : null;
							String salt = importEncryption ? ctext[17] : null;
							// Before 12c these fields are not read. The defaults make every column
							// visible, user-generated, without default-on-null and not an identity
							// column.
							String hiddenColumn = oraclev12c ? ctext[12]
									: "";
							String userGenerated = oraclev12c ?ctext[13]
									: "YES";
							String defaultOnNull = oraclev12c ? ctext[14] :
									"";
							String identityColumn = oraclev12c ? ctext[15] :
									"";
							String integrityAlg = oraclev12c && importEncryption ?	ctext[18] : null;
							// String.split drops trailing empty strings, so the default field is
							// present only when it is non-empty. A record with a default splits
							// into 21 pieces with encryption (default at index 20) and 18 without
							// (index 17); an empty default gives fewer pieces and colDefault stays
							// null.
							int defind = importEncryption ? 20
									: 17;
									String colDefault = null;
									if (ctext.length == defind+1)  colDefault = importEncryption ?	ctext[20] : ctext[17];
									
									// Any lower-case letter marks a quoted name: "MyCol" keeps its
									// quotes while "MYCOL" does not.
									boolean nameNeedsQuotes = !colName.equals(colName.toUpperCase());
									
									// Hidden system-generated columns never become model columns.
									// A virtual NUMBER column not named SYS_ becomes a valid-time
									// dimension, a VARCHAR2 named ORA_ARCHIVE_STATE turns on row
									// archival, and any other such column is ignored.
									if ("NO".equals(userGenerated)
											&& "YES".equals(hiddenColumn)) {
										if ("YES".equals(virtualCol)
												&& "NUMBER".equals(colDatatype)
												&& !colName
														.startsWith("SYS_")) {
											// Valid Time dimension
											ValidTimeDimension validTimeDimension = table
													.createValidTimeDimension();
											validTimeDimension.setName(colName);
											validTimeDimension
													.setNameHasQuotes(nameNeedsQuotes);
											stampModelObject(validTimeDimension,
													table.getName(), colName);
										} else if ("ORA_ARCHIVE_STATE"
												.equals(colName)
												&& "VARCHAR2".equals(colDatatype)) {
											table.setRowArchival(true);
										}
									} else {
										Column column;
										// For a BST table only existing columns are updated; a
										// column missing from the model is skipped by continue,
										// which moves on to the next record.
										if (table.isBST()) {
											column = (Column) table
													.getElementByName(colName);
											if (column == null)
												continue;
										} else {
											column = table
													.createColumn(colName);
											column.setNameHasQuotes(nameNeedsQuotes);
											stampModelObject(column,
													table.getName(), colName);
										}
										// Strips parenthesised parts, so "TIMESTAMP(6) WITH TIME
										// ZONE" becomes "TIMESTAMP WITH TIME ZONE" and lookups use
										// the bare name.
										colDatatype = removeBrackets(colDatatype)
												.trim();
										String nativeType = colDatatype;
										// Only owned types get a qualified native name: owner HR,
										// type Addr_t and modifier REF give REF HR."Addr_t". A
										// non-REF XMLTYPE sets hasXMLTypeColumns instead, so its
										// storage details are read later.
										if (dt_owner != null
												&& !dt_owner.isEmpty()) {
											if (colDatatype.equals("XMLTYPE")) {
												if ("REF"
														.equalsIgnoreCase(ref)) {
													nativeType = "REF XMLTYPE";
												} else {
													hasXMLTypeColumns = true;
												}
											} else {
												if (!colDatatype
														.equals(colDatatype
																.toUpperCase())) {
													nativeType = "\""
															+ colDatatype
															+ "\"";
												}
												nativeType = dt_owner + "."
														+ nativeType;
												if ("REF"
														.equalsIgnoreCase(ref)) {
													nativeType = "REF "
															+ nativeType;
												}
											}
										}
										// cache the result
										TypeHolder th = (TypeHolder) map
												.get(colDatatype);
										if (th == null) {
											th = new TypeHolder();
											map.put(nativeType, th);
											boolean st_col_used = false;
											// Split fields are never null, so every uncached type
											// is first looked up by bare name among structured
											// types, then among collection types.
											if (dt_owner != null) {
												StructuredType st = (StructuredType) getDesign()
														.getDataTypesDesign()
														.getStructuredTypeSet()
														.getByName(colDatatype);
												if (st != null) {
													th.strDT = true;
													th.strdt = st;
													st_col_used = true;
												} else {
													CollectionType ct = (CollectionType) getDesign()
															.getDataTypesDesign()
															.getCollectionTypeSet()
															.getByName(
																	colDatatype);
													if (ct != null) {
														th.colDT = true;
														th.coldt = ct;
														st_col_used = true;
													}
												}
											}
											// If neither matched, a logical type is searched for
											// in this order: the standard mapping for the
											// normalised name, the logical type of the matching
											// native type (also tried with the owner prefix), and
											// then a search by native name for the handler's RDBMS
											// site type.
											if (!st_col_used) {
												String usedDatatype = StandardDatatypeNames
														.getUsedDatatypeName(colDatatype);
												LogicalDatatype logDatatype = MappingDatatypeNameLogicalDataType
														.getLogicalDatatype(
																dbtype,
																usedDatatype);
												if (logDatatype == null) {
													NativeDBType nt = StandardDatatypeNames
															.getNativeDBType(
																	dbtype,
																	usedDatatype);
													if (nt == null
															&& dt_owner != null) {
														nt = StandardDatatypeNames
																.getNativeDBType(
																		dbtype,
																		dt_owner
																				+ "."
																				+ usedDatatype);
													}
													if (nt != null) {
														logDatatype = nt
																.getLogicalDatatype();
													}
												}
												if (logDatatype == null) {
													// do lookup by find instead
													logDatatype = getDesign()
															.getLogicalDatatypeSet()
															.getLogTypeByNativeType(
																	colDatatype,
																	getDbmeHandler()
																			.getRDBMSSite()
																			.getType()
																			.getName());
												}
												// No match, or a used name of UNKNOWN, falls back to
												// the design's UNKNOWN logical type.
												if (logDatatype != null
														&& !"UNKNOWN"
																.equalsIgnoreCase(usedDatatype)) {
													th.ldt = logDatatype;
													th.logicalDT = true;
												} else {
													logDatatype = getDesign()
															.getLogicalDatatypeSet()
															.getLogTypeByName(
																	"UNKNOWN");
													th.ukndt = logDatatype;
													th.unknownDT = true;
												}
											}
										}
										if (th.logicalDT) {
											colDatatype = colDatatype
													.toUpperCase();
											// Logical datatype
											column.setUse((short) 1);
											column.setLogicalDatatype(th.ldt);
											// For TIMESTAMP types the precision parameter comes
											// from the scale field, so a scale of 6 gives
											// precision "6"; no size is set.
											if (colDatatype
													.startsWith("TIMESTAMP")) {
												column.setDataTypeParameter(
														PRECISION, String.valueOf(colScale));
											} else {
												// Character types take their size from the char
												// length; only the single-byte family gets the CHAR
												// or BYTE suffix.
												if (colDatatype.equals("CHAR")
														|| colDatatype
																.equals("VARCHAR2")
														|| colDatatype
																.equals("VARCHAR")) {
													setParameter(
															column,
															SIZE,
															Integer.toString(charLength)
																	+ char_used);
												} else if (colDatatype
														.equals("NCHAR")
														|| colDatatype
																.equals("NVARCHAR2")
														|| colDatatype
																.equals("NVARCHAR")) {
													setParameter(
															column,
															SIZE,
															Integer.toString(charLength));
												} else if (colSize != 0) {
													// Other types use the length field as size when it
													// is non-zero.
													column.setDataTypeParameter(
															SIZE,
															String.valueOf(colSize));
												}

												// NUMBER(10,2) gives precision 10 and scale 2 and
												// clears any size set from the length field. A scale
												// with no precision, such as precision "" and scale
												// "0", gives precision "*" with scale "0". A NUM
												// type with neither just has its size cleared.
												if (pres != null
														&& !pres.isEmpty()) {
													column.setDataTypeParameter(PRECISION,
															String.valueOf(colPrecision));
													if (scale != null
															&& !scale
																	.isEmpty()) {
														column.setDataTypeParameter(SCALE,
																String.valueOf(colScale));
													}
													column.setDataTypeSize(null);
													// only set if precision set
													// Precision can be zero (no
													// Scale) so look for a scale
												} else if (scale != null
														&& !scale.isEmpty()) {
													// TODO See if this
													// condition ever occurs
													setParameter(column,
															PRECISION, "*");
													setParameter(column, SCALE,
															scale);
													column.setDataTypeSize(null);
												} else if (colDatatype
														.startsWith("NUM")) {
													column.setDataTypeSize(null);
												}
											}
											// Marks the owning table as having LOB columns.
											if (colDatatype.equals("BLOB")
													|| colDatatype
															.equals("CLOB")
													|| colDatatype
															.equals("NCLOB")) {
												dbo.hasLOBs = true;
											}

											// For logical types the stored native type is
											// regenerated from the column's own datatype string
											// for this RDBMS, not taken from the dictionary.
											nativeType = column
													.getDatatypeString(storageDesign
															.getRDBMSType()
															.getName());
										} else if (th.strDT) {
											// A REF to a structured type gets use code 3 and the
											// reference flag; XMLTYPE is treated as a logical
											// type; any other structured type gets use code 3 and
											// marks the table as having LOBs.
											if ("REF"
													.equalsIgnoreCase(ref)) {
												column.setUse((short) 3);
												column.setReference(true);
												column.setStructuredType(th.strdt);
											} else if (colDatatype
													.equalsIgnoreCase("XMLTYPE")) {
												column.setUse((short) 1);
												column.setLogicalDatatype(getDesign()
														.getLogicalDatatypeSet()
														.getLogTypeByName(
																"XMLTYPE"));
												hasXMLTypeColumns = true;
											} else {
												column.setUse((short) 3);
												column.setStructuredType(th.strdt);
												dbo.hasLOBs = true;
											}
										} else if (th.colDT) {
											// Collection-typed columns get use code 4 and also
											// mark the table as having LOBs.
											column.setUse((short) 4);
											column.setCollectionType(th.coldt);
											dbo.hasLOBs = true;
										} else {
											// Unclassified types are stored with the UNKNOWN
											// logical type.
											column.setUse((short) 1);
											column.setLogicalDatatype(th.ukndt);
										}
										column.setNativeDataType(nativeType);
										// Only "Y" allows nulls; any other value, including an
										// empty field, makes the column mandatory.
										column.setNullsAllowed("Y"
												.equalsIgnoreCase(allowNull));
										// Invisibility is recorded only when the column's proxy is
										// a 12c proxy.
										if (hiddenColumn.equals("YES")) {
											ColumnProxyOracle columnProxy = getColumnProxy(column);
											if (columnProxy instanceof ColumnProxyOraclev12c) {
												((ColumnProxyOraclev12c) columnProxy)
														.setInvisible("YES");
											}
										}
										// Identity columns take priority, and their default text
										// is not read. The options are filled in later by
										// initIdentityColumn.
										if (identityColumn.equals("YES")) {
											hasIdentityColumn = true;
											column.setAutoIncrementColumn(true);
											column.setIdentityColumn(true);
											ColumnProxyOracle columnProxy = getColumnProxy(column);
											if (columnProxy != null) {
												columnProxy.setAutoIncrementDDL("IDENTITY_CLAUSE");
											}
										} else if (colDefault != null) {
											boolean identCol = false;
											colDefault = colDefault.trim();
											// For a virtual column the default field holds the
											// expression, which becomes the formula of a derived
											// column.
											if ("YES"
													.equalsIgnoreCase(virtualCol)) {
												column.setComputed(true);
												column.setFormulaDesc(colDefault);
												column.setSourceType("Derived");
											} else {
												// Detects a sequence default such as
												// HR.EMP_SEQ.NEXTVAL by its ".NEXTVAL" suffix, in
												// any case. The name from Token.getFirstName may be
												// at most four characters shorter than the text;
												// otherwise the value stays a plain default.
												int lastDotIndex = colDefault
														.lastIndexOf('.');
												if (lastDotIndex > -1
														&& colDefault
																.substring(
																		lastDotIndex)
																.equalsIgnoreCase(
																		".NEXTVAL")) {
													String unquotedName = Token
															.getFirstName(
																	colDefault,
																	'"', '"');
													if (unquotedName
															.length() >= colDefault
															.length() - 4) {
														ColumnProxyOracle columnProxy = getColumnProxy(column);
														if (columnProxy instanceof ColumnProxyOraclev12c) {
															column.setAutoIncrementColumn(true);
															column.setSourceType("System");
															columnProxy
																	.setAutoIncrementDDL("DEFAULT_CLAUSE");
															// Dropping the last 8 characters removes ".NEXTVAL":
															// HR.EMP_SEQ.NEXTVAL gives HR.EMP_SEQ, which is
															// split at the last dot into user HR and sequence
															// EMP_SEQ.
															String seqName = unquotedName
																	.substring(
																			0,
																			unquotedName
																					.length()
																					- 8);
															String seqUser = "";
															int dotIndex = seqName
																	.lastIndexOf('.');
															if (dotIndex > -1) {
																seqUser = seqName
																		.substring(
																				0,
																				dotIndex);
																seqName = seqName
																		.substring(dotIndex + 1);
															}
															column.setAutoIncrementSequenceName(seqName);
															if (!seqUser
																	.isEmpty()) {
																// The sequence owner is looked up among the storage
																// design's users and created there when absent, so
																// the proxy always receives a user object.
																UserOracle user = (UserOracle) ((StorageDesignOracle) storageDesign)
																		.getUserSet()
																		.getByName(
																				seqUser);
																if (user == null) {
																	user = ((StorageDesignOracle) storageDesign)
																			.getUserSet()
																			.createUser();
																	user.setName(seqUser);
																}
																columnProxy
																		.setAutoIncrementUser(user);
															}
														}
													}
												}
												// The default text is stored for every non-virtual
												// column that has one, including sequence defaults.
												if (!identCol) {
													column.setDefaultValue(colDefault);
												}
											}
										}
										// Recorded on the column, and on the proxy only when it is
										// a 12c proxy.
										if (defaultOnNull.equals("YES")) {
											column.setDefaultOnNull(true);
											ColumnProxyOracle columnProxy = getColumnProxy(column);
											if (columnProxy instanceof ColumnProxyOraclev12c) {
												((ColumnProxyOraclev12c) columnProxy)
														.setDefaultOnNull("YES");
											}
										}
										// Only an 11g-capable proxy receives encryption settings.
										// Dictionary descriptions map to short names, for example
										// "AES 256 bits key" to AES256; an unlisted description
										// leaves the algorithm unset while encryption is still
										// switched on.
										if (encryptionAlg != null
												&& !encryptionAlg.isEmpty()) {
											ColumnProxyOracle columnProxy = getColumnProxy(column);
											if (columnProxy instanceof ColumnProxyOraclev11g) {
												ColumnProxyOraclev11g columnProxy11g = (ColumnProxyOraclev11g) columnProxy;
												columnProxy11g
														.setEncrypt("YES");
												if (encryptionAlg
														.equalsIgnoreCase("AES 192 bits key")) {
													columnProxy11g
															.setEncryptionAlgorithm("AES192");
												} else if (encryptionAlg
														.equalsIgnoreCase("AES 128 bits key")) {
													columnProxy11g
															.setEncryptionAlgorithm("AES128");
												} else if (encryptionAlg
														.equalsIgnoreCase("AES 256 bits key")) {
													columnProxy11g
															.setEncryptionAlgorithm("AES256");
												} else if (encryptionAlg
														.equalsIgnoreCase("3 Key Triple DES 168 bits key")) {
													columnProxy11g
															.setEncryptionAlgorithm("3DES168");
												}
												// Only SHA-1 and NOMAC are copied; integrityAlg is
												// null unless the design is 12c with encryption, so
												// nothing is set otherwise.
												if ("SHA-1".equalsIgnoreCase(integrityAlg)) {
													columnProxy11g.setIntegrityAlgorithm("SHA-1");
												} else if ("NOMAC"
														.equalsIgnoreCase(integrityAlg)) {
													columnProxy11g.setIntegrityAlgorithm("NOMAC");
												}
												if (salt != null && !salt.isEmpty()) {
													columnProxy11g.setUseSalt(salt);
												}
											}
										}
										// For index-organized tables each column's object ID is
										// recorded by position, under a key such as
										// "HR:COUNTRIES:1".
										if (tableProxy != null && tableProxy.getOrganization().equals("INDEX")) {
											if (colMap == null) {
												colMap = new TreeMap<String, String>();
											}
											String colMapKey = dbo.getSchema()+":"+dbo.getName()+":"+Integer.toString(columnSeqNo);
											colMap.put(colMapKey,column.getObjectID());
										}
									}

								}
							}
							// The follow-up queries run only after every table's columns exist,
							// because they find columns by name.
							rs.close();
								for (DBObject dbo : dbos) {
									// Do any other queries for this table
									if (hasXMLTypeColumns && dbo != null) {
									// After the columns are all done, find and create the XML columns
									initXMLTypeColumns(sqlConnection, dbo);
									}
									if (hasIdentityColumn && dbo != null) {
									// Similarly for identity columns
									initIdentityColumn(sqlConnection, dbo);
									}
								}
						}
					} catch(Exception e) {
					    LOGGER.error("MOHTableOraclev9i.initColumns():", e);
					}
				} 
			finally {
				// Closes any statements prepared by the follow-up methods, whether or not parsing
				// succeeded.
				Closeables.close(xmlTypeCols_st, identityCols_st);
							}
	}

	private AbstractDBMExtractionHandler getDbmeHandler() {
		return handler;
	}

	private StorageDesign getStorageDesign() {
		return sd;
	}

	private Design getDesign() {
		// Datatype sets (structured, collection and logical) are looked up in this design.
		return sd.getDesign();
	}

	/**
	 * Classification of one column type. Exactly one flag is set, and the field of matching kind
	 * holds the type: ldt for logical, strdt for structured, coldt for collection, ukndt for
	 * unknown.
	 */
	class TypeHolder {
		boolean logicalDT = false;
		boolean strDT = false;
		boolean colDT = false;
		boolean unknownDT = false;
		LogicalDatatype ldt;
		LogicalDatatype ukndt;
		StructuredType strdt;
		CollectionType coldt;
	}

	/**
	 * Chooses the relational design whose import stamp applies: the storage design's physical
	 * design by default, the object's own design part when that is a relational design, or the
	 * physical design of a storage object's storage design. The source fields are set only when
	 * stamps exist and the current index is non-negative; a null schema is recorded as an empty
	 * string.
	 */
	public void stampModelObject(ModelObject obj, String schemaName,
			String objectName) {
		// If the modelObject has a relational design, get the import connection
		// stamp.
		RelationalDesign rel = getRelationalDesign();
		if (obj instanceof DesignObject) {
			if (((DesignObject) obj).getDesignPart() instanceof RelationalDesign)
				rel = (RelationalDesign) ((DesignObject) obj).getDesignPart();
		} else if (obj instanceof StorageObject) {
			rel = ((StorageObject) obj).getStorageDesign().getPhysicalDesign();
		}

		if (!rel.getImportConnectionStamps().isEmpty()
				&& rel.getImportConnectionStampIndex() > -1) {
			// Set the source connection name and object name
			int index = rel.getImportConnectionStampIndex();
			DBConnectionStamp importConnStamp = rel
					.getImportConnectionStamp(index);
			obj.setSourceConnName(importConnStamp.getConnName());
			obj.setSourceObjSchema(schemaName != null ? schemaName : "");
			obj.setSourceObjName(objectName);
		}
	}

	/**
	 * Overridable hook that writes the character sizes and the precision/scale fallback; other
	 * parameters go to the column directly.
	 */
	protected void setParameter(Column column, String param, String value) {
		column.setDataTypeParameter(param, value);
	}

	private RelationalDesign getRelationalDesign() {
		// Returns null when no storage design was supplied.
		if (sd != null) {
			return sd.getPhysicalDesign();
		}
		return null;
	}

	private ColumnProxyOracle getColumnProxy(Column column) {
		// Proxies are found by column object ID; callers check the result with instanceof or for
		// null before using it.
		return (ColumnProxyOracle) getStorageDesign().getColumnProxySet()
				.getProxy(column.getObjectID());
	}

	/**
	 * Drops only the first parenthesised group at each level and processes the text after its
	 * closing bracket recursively. An opening bracket at index 0 is not treated as one, and a
	 * group that closes at the last character leaves just the prefix, so "NUMBER(5)" gives
	 * "NUMBER".
	 */
	protected String removeBrackets(String input) {
		int length = input.length();
		int ind = input.indexOf('(');
		String result;
		if (ind > 0) {
			// found
			result = input.substring(0, ind);
			int close_ind = input.indexOf(')');
			if (close_ind > 0 && close_ind < length - 1) {
				String rest = input.substring(close_ind + 1, length);
				result = result.trim() + " "
						+ removeBrackets(rest).trim();
			}
		} else {
			// not found
			result = input;
		}
		return result;
	}
	
	/**
	 * Builds one statement whose WITH clause declares the PL/SQL function mf1. For a given schema
	 * and table, mf1 loops over the column view ordered by INTERNAL_COLUMN_ID and appends each
	 * column's fields, separated by "|||" and ended by "|||&&&&" plus CRLF, to one CLOB. The outer
	 * select calls mf1 for each name produced by a UNION of one-row selects from dual, giving one
	 * row per distinct table: schema, name and CLOB.
	 */
	String getSQL(boolean dbaUser, boolean includeEncription, List<DBObject> dbos) {
	    String sql = "with\r\n" + 
	    		"function mf1(schema in varchar2, name in varchar2) return clob is\r\n" + 
	    		"cl1 clob;\r\n" +
	    		"crlf  VARCHAR2(2) := chr(13)||chr(10); \r\n" + 
	    		"c varchar2(3) := '|||';\r\n" + 
	    		" cursor ss(sh varchar2, n varchar2) is\r\n" +
	    		" SELECT\r\n" +
	    		"    A.OWNER,\r\n" +
	    		"    A.TABLE_NAME,\r\n" +
	    		"    A.COLUMN_NAME,\r\n" +
	    		"    DATA_TYPE,\r\n" +
	    		"    DATA_TYPE_MOD,\r\n" +
	    		"    DATA_TYPE_OWNER,\r\n" +
	    		"    DATA_LENGTH,\r\n" +
	    		"    DATA_PRECISION,\r\n" +
	    		"    DATA_SCALE,\r\n" +
	    		"    CHAR_USED,\r\n" +
	    		"    CHAR_LENGTH,\r\n" +
	    		"    NULLABLE,\r\n" +
	    		"    COLUMN_ID,\r\n" +
	    		"    VIRTUAL_COLUMN,\r\n" +
	    		"    HIDDEN_COLUMN,\r\n" +
	    		"    USER_GENERATED,\r\n" +
	    		"    DEFAULT_ON_NULL,\r\n" +
	    		"    IDENTITY_COLUMN,\r\n" +
				(includeEncription ? "    ENCRYPTION_ALG,\r\n    SALT,\r\n" : "")+
	    		(includeEncription ? "    INTEGRITY_ALG,\r\n" : "")+
	    		"    INTERNAL_COLUMN_ID,\r\n" +
	    		"    DATA_DEFAULT\r\n" +
	    		"FROM\r\n" + (dbaUser ? "DBA_TAB_COLS" : "ALL_TAB_COLS") + " A"+
	    		(includeEncription ? "," + (dbaUser ? "DBA_ENCRYPTED_COLUMNS C" : "ALL_ENCRYPTED_COLUMNS C") : "")+"\r\n" +
	    		"WHERE\r\n" +
	    		"        A.OWNER = sh\r\n" +
	    		"    AND A.TABLE_NAME = n\r\n";
	    		// The outer joins keep unencrypted columns in the result, with empty encryption
	    		// fields.
	    		if (includeEncription) {  
		    		sql = sql + "    AND A.OWNER = C.OWNER (+)\r\n" + 
		    	    		"    AND A.TABLE_NAME = C.TABLE_NAME (+)\r\n" + 
		    	    		"    AND A.COLUMN_NAME = C.COLUMN_NAME (+)\r\n";
	    		}
	    		// The lines starting with "--" are SQL comments. The one inside the concatenation
	    		// comments out the owner and table name, so each record starts with COLUMN_NAME.
	    		sql = sql + "ORDER BY\r\n" + 
	    		"    INTERNAL_COLUMN_ID;\r\n" + 
	    		"--  select TEXT  from dba_source \r\n" + 
	    		"--   where owner = sh and ORIGIN_CON_ID = c and type = t and name = n order by line;\r\n" + 
	    		"--ssrec  ss%ROWTYPE;\r\n" + 
	    		"begin\r\n" + 
	    		" cl1 :='';\r\n" + 
	    		" for sr in ss(schema,name)\r\n" + 
	    		"  loop\r\n" + 
	    		"   cl1 := cl1 --|| c || sr.OWNER || c || sr.TABLE_NAME || c \r\n" + 
	    		"   || sr.COLUMN_NAME || c || sr.DATA_TYPE || c || sr.DATA_TYPE_MOD || c || sr.DATA_TYPE_OWNER || c || sr.DATA_LENGTH || c || sr.DATA_PRECISION \r\n" + 
	    		"|| c || sr.DATA_SCALE || c || sr.CHAR_USED || c || sr.CHAR_LENGTH || c || sr.NULLABLE || c || sr.COLUMN_ID || c || sr.VIRTUAL_COLUMN \r\n" + 
	    		"|| c || sr.HIDDEN_COLUMN || c || sr.USER_GENERATED || c || sr.DEFAULT_ON_NULL || c || sr.IDENTITY_COLUMN  ";
	    		// The three encryption fields come before the internal id, shifting it and the
	    		// default by three positions.
	    		if (includeEncription) {
	    			sql = sql + "|| c || sr.ENCRYPTION_ALG || c || sr.SALT || c || sr.INTEGRITY_ALG \r\n";
	    		}
	    		sql = sql + "|| c  || sr.INTERNAL_COLUMN_ID || c || sr.DATA_DEFAULT || c|| '&&&&'|| crlf;\r\n" + 
	    	    		"  end loop;\r\n" + 
	    	    		" return cl1;\r\n" + 
	    	    		"end;\r\n" + 
	    	    		"select ?, name, mf1(?,name) from (";
	    		// The first table yields "select ? as name from dual" and each further table
	    		// appends "UNION select ? from dual"; UNION also removes duplicate names. Objects
	    		// without a table add no placeholder, matching the binding loop.
	    		String s = "";
	    				for (DBObject dbo : dbos) {
	    					if (dbo.getTable() == null)
	    						continue;
	    					if (s.isEmpty()) {
	    						s = 		    	    		"select ? as name from dual ";
	    					continue;
	    					}
	    				
	s = s +"\nUNION \n" + 
		    		"select ? from dual ";
	    				}
	sql = sql +s+    		")"; 
	    return sql;
	}
	
	/**
	 * Reads the XML storage details of one table and applies them to the column proxies created by
	 * the main pass. The SQL is fixed when the statement is first prepared, and ANYSCHEMA and
	 * NONSCHEMA are selected only for 11g designs. A failure while binding or executing is logged
	 * and leaves the table unchanged.
	 */
	protected void initXMLTypeColumns(Connection sqlConnection, DBObject dbo)
			throws Exception {
		boolean oraclev11g = getStorageDesign() instanceof StorageDesignOraclev11g;
		Table table = dbo.getTable();
		// SQL Statement
		if (xmlTypeCols_st == null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("COLUMN_NAME").append(',');
			buffer.append("XMLSCHEMA").append(',');
			buffer.append("ELEMENT_NAME").append(',');
			buffer.append("STORAGE_TYPE");
			// 11g?
			if (oraclev11g) {
				buffer.append(',');
				buffer.append("ANYSCHEMA").append(',');
				buffer.append("NONSCHEMA");
			}
			buffer.append(' ');
			buffer.append("FROM").append(' ');
			buffer.append(dbaUser ? "dba_xml_tab_cols" : "all_xml_tab_cols")
					.append(' ');
			buffer.append("WHERE").append(' ');
			buffer.append("OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ');
			buffer.append("TABLE_NAME").append('=').append('?');
			String sql = buffer.toString();
			xmlTypeCols_st = sqlConnection.prepareStatement(sql);
		}

		// Execute query
		ResultSet rs = null;
		try {
			xmlTypeCols_st.setString(1, dbo.getSchema());
			xmlTypeCols_st.setString(2, table.getName());
			rs = xmlTypeCols_st.executeQuery();
		} catch(Exception e) {
		    LOGGER.error("MOHTableOraclev9i.initXMLTypeColumns():", e);
		}
		if (rs != null) {
			// Create the XMLTYPE columns
			TableProxyOracle tableProxy = (TableProxyOracle) getStorageDesign()
					.getTableProxySet().getProxy(table.getObjectID());
			while (rs.next()) {
				String colName = rs.getString("COLUMN_NAME");
				String xmlSchema = rs.getString("XMLSCHEMA");
				String xmlElementName = rs.getString("ELEMENT_NAME");
				String xmlStorageType = rs.getString("STORAGE_TYPE");
				String anySchema = null;
				String nonSchema = null;
				if (oraclev11g) {
					anySchema = rs.getString("ANYSCHEMA");
					nonSchema = rs.getString("NONSCHEMA");
				}
				ColumnProxyOraclev9i columnProxy = (ColumnProxyOraclev9i) tableProxy
						.getColumnProxyByName(colName);
				// Rows for columns without a proxy in the table proxy are ignored.
				if (columnProxy != null) {
					if (xmlSchema != null)
						columnProxy.setXmlSchemaUrl(xmlSchema);
					if (xmlElementName != null)
						columnProxy.setXmlSchemaElement(xmlElementName);
					// Dictionary storage names are rewritten: BINARY becomes "BINARY XML" and
					// OBJECT-RELATIONAL becomes "OBJECT RELATIONAL"; any other value is stored
					// unchanged.
					if (xmlStorageType != null) {
						if (xmlStorageType.equals("BINARY"))
							xmlStorageType = "BINARY XML";
						else if (xmlStorageType.equals("OBJECT-RELATIONAL"))
							xmlStorageType = "OBJECT RELATIONAL";
						columnProxy.setStoreAs(xmlStorageType);
					}
					// 11g
					if (anySchema != null)
						((ColumnProxyOraclev11g) columnProxy)
								.setAllowAnySchema(anySchema);
					// These values are non-null only on 11g designs, and only then is the proxy
					// cast to the 11g type.
					if (nonSchema != null)
						((ColumnProxyOraclev11g) columnProxy)
								.setAllowNonSchema(nonSchema);
				}
			}
			// Close the result set.
			rs.close();
		} 
	}

	/**
	 * Reads the identity settings of one table's columns, preparing the statement on first use and
	 * reusing it like the XML query. IDENTITY_OPTIONS is a comma-separated list of "name: value"
	 * pairs, each split at its first colon, so "START WITH: 1" gives name "START WITH" and value
	 * "1". A failure while binding or executing is logged and the table is skipped.
	 */
	protected void initIdentityColumn(Connection sqlConnection, DBObject dbo)
			throws Exception {
		Table table = dbo.getTable();
		// SQL Statement
		if (identityCols_st == null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("COLUMN_NAME").append(',');
			buffer.append("GENERATION_TYPE").append(',');
			buffer.append("IDENTITY_OPTIONS").append(' ');
			buffer.append("FROM").append(' ');
			buffer.append(
					dbaUser ? "dba_tab_identity_cols" : "all_tab_identity_cols")
					.append(' ');
			buffer.append("WHERE").append(' ');
			buffer.append("OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ');
			buffer.append("TABLE_NAME").append('=').append('?');
			String sql = buffer.toString();
			identityCols_st = sqlConnection.prepareStatement(sql);
		}

		// Execute query
		ResultSet rs = null;
		try {
			identityCols_st.setString(1, dbo.getSchema());
			identityCols_st.setString(2,  table.getName());
			rs = identityCols_st.executeQuery();
		} catch(Exception e) {
		    LOGGER.error("MOHTableOraclev9i.initIdentityColumn():", e);
		}
		if (rs != null) {
			while (rs.next()) {
				String colName = rs.getString("COLUMN_NAME");
				Column column = (Column) table.getElementByName(colName);
				if (column != null) {
					String generationType = rs.getString("GENERATION_TYPE");
					// ALWAYS sets generate-always; any other generation type clears it.
					column.setAutoIncrementGenerateAlways(generationType
							.equals("ALWAYS"));
					String identityOptions = rs.getString("IDENTITY_OPTIONS");
					StringTokenizer tok = new StringTokenizer(identityOptions,
							",");
					while (tok.hasMoreElements()) {
						String option = tok.nextToken();
						int colonIndex = option.indexOf(':');
						if (colonIndex > -1) {
							String optName = option.substring(0, colonIndex)
									.trim();
							String optValue = option.substring(colonIndex + 1)
									.trim();
							// A non-numeric INCREMENT BY or CACHE_SIZE value throws
							// NumberFormatException, which skips only that option.
							try {
								if (optName.equals("START WITH")) {
									column.setAutoIncrementStartWith(optValue);
								} else if (optName.equals("INCREMENT BY")) {
									column.setAutoIncrementIncrementBy(Integer
											.parseInt(optValue));
								} else if (optName.equals("MAX_VALUE")) {
									// Default limits are not stored: a maximum of 28 nines with a
									// positive increment, a minimum of 1 with a positive
									// increment, or the negative default with a negative
									// increment. These tests read the increment, so they rely on
									// INCREMENT BY appearing earlier in the list; continue moves
									// on to the next option.
									if (optValue
											.equals("9999999999999999999999999999")
											&& column
													.getAutoIncrementIncrementBy()
													.intValue() > 0) {
										continue;
									} else {
										column.setAutoIncrementMaxValue(optValue);
									}
								} else if (optName.equals("MIN_VALUE")) {
									if (optValue.equals("1")
											&& column
													.getAutoIncrementIncrementBy()
													.intValue() > 0
											|| (optValue
													.equals("-999999999999999999999999999") && column
													.getAutoIncrementIncrementBy()
													.intValue() < 0)) {
										continue;
									} else {
										column.setAutoIncrementMinValue(optValue);
									}
								} else if (optName.equals("CYCLE_FLAG")) {
									column.setAutoIncrementCycle(optValue
											.equals("Y"));
								} else if (optName.equals("CACHE_SIZE")) {
									// A cache size of 0 also sets disable-cache.
									int cacheSize = Integer.parseInt(optValue);
									column.setAutoIncrementCache(cacheSize);
									column.setAutoIncrementDisableCache(cacheSize == 0);
								} else if (optName.equals("ORDER_FLAG")) {
									column.setAutoIncrementOrder(optValue
											.equals("Y"));
								}
							} catch (NumberFormatException e) {
							}
						}
					}
				}
			}
			// Close the result set.
			rs.close();
		} 
	}

	public static void main(String[] args) {
	}
}
