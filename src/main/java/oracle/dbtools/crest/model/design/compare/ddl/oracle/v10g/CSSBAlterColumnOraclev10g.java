/*
 * Generates Oracle ALTER DDL for one column taken from a model comparison and appends it to the
 * script buffer. doAppend sets the sourceColumn, sourceTable and storageDesign fields that the
 * helpers then read. It sends a column that exists only on the source side to appendAddColumn and
 * any other column to appendModifyColumn. For a modified column, the selected source-side property
 * values are gathered into a map keyed by property name, and each kind of change becomes its own
 * statement in a fixed order: rename, comment, data type, nullability and NOT NULL state, default,
 * check constraint, identity, and auto-increment trigger or sequence. The auto-increment helpers
 * are created on first use and kept for later calls on the same instance.
 */
package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.exports.ddl.oracle.SSBAutoIncrementColumnOracle;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.compare.ColumnComparator;
import oracle.dbtools.crest.model.design.compare.CompareObjectSelection;
import oracle.dbtools.crest.model.design.compare.PropertiesComparator;
import oracle.dbtools.crest.model.design.compare.TableComparator;
import oracle.dbtools.crest.model.design.compare.storage.oracle.ColumnComparatorOracle;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.engineering.EngPropertiesComparator;
import oracle.dbtools.crest.model.design.engineering.EngPropertyHolder;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RelationalObjectProxy;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.ColumnProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.ColumnProxyOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.ColumnProxyOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Builds SQL for alter Column DDL.
 * 
 */
public class CSSBAlterColumnOraclev10g extends AbstractCSSBOraclev10g {
	/**
	 * Set by every doAppend call from the selected source column. appendModifyColumn and its
	 * helpers read this field for NOT NULL constraint names, default values and check constraints,
	 * so it must be assigned before any of them runs.
	 */
	private Column sourceColumn;
	/**
	 * The container of sourceColumn, cast to Table; when it is null, doAppend writes nothing for
	 * the column.
	 */
	private Table sourceTable;
    /**
     * Auto-increment helper bound to the target column's storage design. It is created only when
     * an auto-increment removal, or a sequence or trigger rename, needs the target's object names.
     * appendDropTrigger reads it without a null check, so each caller creates it first.
     */
    private SSBAutoIncrementColumnOracle targetSSBAutoIncCol = null;

	/** Append the SQL of alter Column to the String Buffer
	 * @param  oldbuffer		current sql of the script
	 * @param  object		Compare object 	
	 * @param prettyPrint  whether formatting options are to be handled for pretty DDL
	 */
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		// The selection passed in is the source side; its correspondent node is the target column
		// it is compared with, used only when the column is modified.
		CompareObjectSelection <Column> obj = (CompareObjectSelection<Column>)object;
		CompareObjectSelection <Column> tobj = obj.getCorrespondentNode();
		
		sourceColumn = obj.getObject();
		// A container that is not a Table throws ClassCastException here.
		sourceTable = (Table) sourceColumn.getContainer();
		
		if (sourceTable != null) {
			Design design = sourceTable.getDesign();
			RDBMSSite site = sourceTable.getSelectedRDBMSSite();
			// storageDesign is the inherited field every helper uses to format names and look up
			// proxies, so it is reset here for the table's selected RDBMS site before any
			// statement is built.
			storageDesign = (StorageDesignOraclev10g) design.getStorageDesign(site, sourceTable);
			
			// canBeCreate marks a column with nothing to alter, so a full ADD column is written;
			// every other column is diffed against tobj.
			if (obj.canBeCreate()) {
				appendAddColumn(oldbuffer, obj, sourceColumn, sourceTable, prettyPrint);
			} else {			
				appendModifyColumn(oldbuffer, obj, tobj, prettyPrint);
			}
		}		
	}	
	
	/**
	 * This method checks if an object table column propertise need to be set up. 
	 * @param tp      proxy of the table owning the column
	 * @param propMap changed properties of the column
	 * @return false for an object table with changes other than name, data type, computed or formula
	 */
	public static boolean isNotSkipColumnFromObjectTable(TableProxy tp,  Map propMap) {
        // Tables whose isBST() is false always pass. For the others, the count of changed keys
        // among name, data type, computed and formula is compared with the map size, so any other
        // key makes the result false. appendModifyColumn then writes nothing for the column except
        // the physical properties call. Example: a map holding NAME and COMMENT_IN_RDBMS has size
        // 2 against a count of 1, so false is returned.
        Table table = (Table)tp.getObject();
        if(table.isBST()){
            int count = 0;
            if(propMap.containsKey(PropertiesComparator.NAME)){
                count++;
            }
            if(propMap.containsKey(PropertiesComparator.DATA_TYPE)){
                count++;
            }
            if(propMap.containsKey(PropertiesComparator.COMPUTED)){
                count++;
            }
            if(propMap.containsKey(PropertiesComparator.FORMULA_DESC)){
                count++;
            }
            if(propMap.size() > count){
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the NOT NULL constraint when its deferrable state changed, as Oracle cannot change
     * the deferrable state of an existing constraint. Three steps run in order: the column is made
     * nullable, addNNC writes NOT NULL again with the merged constraint state, and on a 12c target
     * a DEFAULT ON NULL default is restored. ora12 is true when the target proxy's storage design
     * is a StorageDesignOraclev12c.
     */
    private void dropAndAddNNC(StringBuffer oldbuffer, String tableName, Column sourceColumn, ColumnProxyOracle columnProxy, Column targetColumn, ColumnProxyOracle targetColumnProxy, boolean prettyPrint, Map propMap){
        boolean ora12 = targetColumnProxy.getStorageDesign() instanceof StorageDesignOraclev12c;
		storageDesign.getFormatedName(targetColumn.getNotNullConstraintName());
        String cname = storageDesign.getFormatedName(targetColumn);
        StringBuffer buffer = new StringBuffer ();
        // def starts as the target's default; further down it is replaced by the source value only
        // when DEFAULT_VALUE changed.
        String def = targetColumn.getDefaultValue();
        // On a 12c target whose column has DEFAULT ON NULL and a non-empty default, the first
        // statement re-declares a plain DEFAULT with the value returned by addQuotesToDefault
        // instead of MODIFY ... NULL. Any other case makes the column nullable directly.
        if (ora12 && targetColumn.isDefaultOnNull() && def != null && !def.isEmpty()) {
            String dt = targetColumn.getDatatypeString(storageDesign.getRDBMSType().getName());
            String df = addQuotesToDefault(dt, def);
            appendStringWithSpace (buffer, "ALTER TABLE " + tableName + " MODIFY " + cname + " DEFAULT " + df); 
        } else {
            appendStringWithSpace (buffer, "ALTER TABLE " + tableName + " MODIFY " + cname + " NULL");
        }
        appendToBuffer (oldbuffer, buffer, buffer.toString());
        appendLineFinisher(buffer, prettyPrint);
        appendToBuffer (oldbuffer, buffer, buffer.toString());
        appendNewLine(oldbuffer, prettyPrint, 0);
        // Each statement written here is counted as one ALTER TABLE in the status.
        getStatus().incrementAlterTable();
        // addNNC gets both proxies and the change map, so each part of the constraint state is
        // taken from the source when it changed and from the target otherwise.
        addNNC(oldbuffer,tableName, sourceColumn,columnProxy, targetColumn, targetColumnProxy, prettyPrint, propMap);
        // The restore uses the source's DEFAULT ON NULL flag and default value when those
        // properties changed, and the target's otherwise. Example: the target has ON NULL and the
        // source turned ON NULL off, so donnull becomes false and no DEFAULT ON NULL statement
        // follows.
        boolean udefon = propMap.containsKey(ColumnComparator.DEFAULT_ON_NULL);
        boolean donnull = targetColumn.isDefaultOnNull();
        if (udefon) {
            donnull = sourceColumn.isDefaultOnNull();
        }
        boolean udef = propMap.containsKey(PropertiesComparator.DEFAULT_VALUE);
        if (udef) {
            def = sourceColumn.getDefaultValue();
        }
        // Only a 12c target with a non-empty default gets the DEFAULT ON NULL statement back;
        // older targets end after addNNC.
        if (ora12 && donnull && def != null && !def.isEmpty()) {
            String dt = targetColumn.getDatatypeString(storageDesign.getRDBMSType().getName());
            String df = addQuotesToDefault(dt, def);
            appendStringWithSpace (buffer, "ALTER TABLE " + tableName + " MODIFY " + cname + " DEFAULT ON NULL " + df);
            appendLineFinisher(buffer, prettyPrint);
            appendToBuffer (oldbuffer, buffer, buffer.toString());
            appendNewLine(oldbuffer, prettyPrint, 0);
            getStatus().incrementAlterTable();
        }
    }
    
    /**
     * Writes ALTER TABLE t MODIFY c followed by the source column's nullability. A source that
     * disallows nulls gets an optional CONSTRAINT name, NOT NULL and the merged constraint state.
     * A nullable source gets the MANDATORY entry of propMap, which getPropertiesMap stores as the
     * text NULL or NOT NULL. The column name is formatted from the source proxy.
     */
    private void addNNC(StringBuffer oldbuffer, String tableName, Column sourceColumn, ColumnProxyOracle columnProxy, Column targetColumn, ColumnProxyOracle targetColumnProxy, boolean prettyPrint, Map propMap) {
        storageDesign.getFormatedName(sourceColumn.getNotNullConstraintName());
        StringBuffer buffer = new StringBuffer ();
        appendStringWithSpace(buffer, "ALTER");
        appendStringWithSpace(buffer, "TABLE");
        appendStringWithSpace(buffer, tableName);
        appendNewLine (buffer, prettyPrint, 1);
        appendStringWithSpace(buffer, "MODIFY");
        appendStringWithSpace(buffer, storageDesign.getFormatedName(columnProxy));
        
        if (!sourceColumn.getNullsAllowed())
        {
            String snnc = sourceColumn.getNotNullConstraintName();
            // The CONSTRAINT clause needs a non-empty name; without one, the NOT NULL constraint
            // is left for the database to name.
            if (snnc != null && !snnc.isEmpty()){
                appendString(buffer, ' ');
                appendStringWithSpace(buffer, "CONSTRAINT");
                appendStringWithSpace(buffer, snnc);
            } 
            appendString(buffer, ' ');
            appendStringWithSpace(buffer, "NOT NULL");
            appendNNCStatusOptions(buffer, columnProxy, targetColumnProxy, propMap);
        } else {
            appendStringWithSpace(buffer, propMap.get(PropertiesComparator.MANDATORY));
        }
                
        appendNewLine(buffer, prettyPrint, 0);
        appendLineFinisher(buffer, prettyPrint);
        appendToBuffer(oldbuffer, buffer, buffer.toString());
        getStatus().incrementAlterTable();
    }
	/** Append the SQL of modify table to the String Buffer
	 * @param  oldbuffer		current sql of the script
	 * @param sobj  single column source CompareObjectSelection 	
	 * @param tobj  single column target CompareObjectSelection 	
	 * @param prettyPrint whether to make reading easier with new lines and indentations
	 */
	private void appendModifyColumn(StringBuffer oldbuffer, CompareObjectSelection sobj, CompareObjectSelection<Column> tobj, boolean prettyPrint) {
		// The table proxy is found by the source table's object id. When it is null, nothing is
		// written for the column, not even the physical properties call at the end.
		TableProxyOraclev10g tableProxy = (TableProxyOraclev10g)storageDesign.getTableProxySet().getProxy(sourceTable.getObjectID());

		// The map holds the source-side values of the selected properties only. The five NNC
		// physical properties are merged into it next, so a change to the constraint state alone
		// still makes the map non-empty.
		Map propMap = getPropertiesMap(sobj);
        boolean sdwCompare = false;
		addPhysicalPropertiesNNC(sobj,propMap);
		// An empty map, or an isBST() table with changes beyond those
		// isNotSkipColumnFromObjectTable allows, skips every statement below.
		if (tableProxy != null && !propMap.isEmpty() &&  isNotSkipColumnFromObjectTable(tableProxy, propMap)){
			String tableName = this.getTableName (sobj);
			Column col = (Column)sobj.getObject();
            // An SDW compare suppresses the auto-increment and sequence or trigger changes further
            // down.
            sdwCompare = col.getRelationalModel().isSDWCompare();

			StringBuffer buffer = new StringBuffer ();
			ColumnProxyOraclev10g columnProxy = (ColumnProxyOraclev10g) sobj.getProxy();
			Column targetColumn = tobj.getObject();
			ColumnProxyOracle targetColumnProxy = (ColumnProxyOracle) tobj.getProxy();
			// A rename is written only for tables whose isBST() is false. It renames the target's
			// name to the source's name and comes after the before-alter script.
			if (propMap.containsKey(PropertiesComparator.NAME) && !sourceTable.isBST()) {
				// if renamed is only valid for base tables
				if (targetColumn.getTable().isOnPrebuiltTable()) { 
					CompareObjectSelection tableSel = ((CompareObjectSelection<Column>)tobj.getParent()).getParent();
					PropertiesComparator propsComp = tableSel.getPropertiesComparator();
					if (propsComp instanceof TableComparator) {
						appendNewLine (buffer, prettyPrint, 0);
						appendStringWithSpace (buffer, "--  ERROR: Only base table columns may be renamed");
						getStatus().incrementErrors();
						if (!((TableComparator) propsComp).isSnapshotDropped()){
							((TableComparator) propsComp).setSnapshotDropped (true);
						}
					}
				}
				
				appendBeforeAlterScript(oldbuffer, prettyPrint, (ContainerObject)tableProxy.getObject());
				appendRenameColumn(oldbuffer, sobj, tobj, prettyPrint);
			}	
			// A comment statement needs both a changed COMMENT_IN_RDBMS property and the design
			// setting that generates comments in the RDBMS.
			if (propMap.containsKey(PropertiesComparator.COMMENT_IN_RDBMS) && storageDesign.getDesign().getSettings().isGenerateCommentsInRDBMS())
			{
				appendCommentOnColumn(oldbuffer, tableName, sobj, columnProxy, prettyPrint);
			} 				
			//check all property need to do alter table modify[data type, mandatory, default values]?
			boolean updateVirtualColDef = columnProxy.isVirtual() && (propMap.containsKey(PropertiesComparator.FORMULA_DESC) || propMap.containsKey(PropertiesComparator.COMPUTED));
			boolean udt = propMap.containsKey(PropertiesComparator.DATA_TYPE);
			boolean umand = propMap.containsKey(PropertiesComparator.MANDATORY);
			boolean unnc = propMap.containsKey(PropertiesComparator.NNC_NAME);
			boolean udef = propMap.containsKey(PropertiesComparator.DEFAULT_VALUE);
			boolean udefon = propMap.containsKey(ColumnComparator.DEFAULT_ON_NULL);
            boolean renamed = false;
            boolean nncStatus =  hasColumnNNCCStatushanges(propMap);
            boolean nncdefer = propMap.containsKey(ColumnComparatorOracle.NOT_NULL_DEFERRABLE);
            String tnnc = targetColumn.getNotNullConstraintName();
			sourceColumn.getNotNullConstraintName();
            // check if not null is PK element

			if (targetColumn.isPKElement() && sourceColumn.isPKElement() && (tnnc==null || tnnc.isEmpty())) {
				umand = false;
			}
			if (nncStatus && !umand && !col.isMandatory()) {
			    // column already nullable add NNC but can't change status
			    nncStatus = false;
			}
            // Any IDENTITY_COLUMN change, true or false, turns off the nullability change; the
            // identity branch near the end handles the column instead.
            Boolean ident = (Boolean) propMap.get(PropertiesComparator.IDENTITY_COLUMN);
            if (ident != null) {
                umand = false;
            }
            // When nullability changes, the deferrable state goes into the same MODIFY through
            // appendNNCStatusOptions, so no drop-and-add is needed.
            if (umand) {
                nncdefer = false;
            }
			// A deferrable change without a nullability change rebuilds the constraint through
			// dropAndAddNNC, which also covers its name, status and DEFAULT ON NULL. Those flags
			// are cleared so the MODIFY below does not write them a second time.
			if (nncdefer) {
			    unnc = false;
                dropAndAddNNC(oldbuffer, tableName, col, columnProxy, targetColumn, targetColumnProxy, prettyPrint, propMap);
			    umand = false;
			    udefon = false;
			    nncStatus =false;
			}
			// Set when a DEFAULT ON NULL change is written for a target that had it, so the NOT
			// NULL clause is written again through addNNC after the MODIFY.
			boolean nncdropped = false;
			// Data type changes count here only for tables whose isBST() is false; any of the
			// listed changes first runs the before-alter script.
			if (updateVirtualColDef || (udt && !sourceTable.isBST())  || umand|| unnc ||  nncStatus || udef || udefon)
			{
			    // the alter statements may need something to happen before
			    // subclass may just append disabling constraint.
				appendBeforeAlterScript(oldbuffer, prettyPrint, (ContainerObject)tableProxy.getObject());
				// When only the NNC name changed and both columns stay mandatory, a RENAME
				// CONSTRAINT from the target's name to the source's name is written. Both names
				// must be non-empty; otherwise nothing is written and renamed stays false.
				if (unnc && !umand && sourceColumn.isMandatory() && targetColumn.isMandatory()) {
				    // only the NNC name changed: rename the constraint
				    String nnc = targetColumn.getNotNullConstraintName();
				    String snnc = sourceColumn.getNotNullConstraintName();
                    if (nnc != null && !"".equals(nnc) && snnc != null && !"".equals(snnc)) {
                        renamed = true;
                        appendStringWithSpace(buffer, "ALTER");
                        appendStringWithSpace(buffer, "TABLE");
                        appendStringWithSpace(buffer, tableName);
                        // The short form of the statement, passed as the third argument to
                        // appendToBuffer; with prettyPrint the statement itself is split over
                        // lines.
                        String addvancedComment = buffer.toString()  +  "RENAME CONSTRAINT " + storageDesign.getFormatedName(nnc);
                        appendNewLine (buffer, prettyPrint, 1);
                        appendStringWithSpace(buffer, "RENAME");
                        appendStringWithSpace(buffer, "CONSTRAINT");
                        appendStringWithSpace(buffer,  storageDesign.getFormatedName(nnc) + " TO " + storageDesign.getFormatedName(snnc));
                        appendToBuffer(oldbuffer, buffer, addvancedComment);
                        appendNewLine(buffer, prettyPrint, 0);
                        appendLineFinisher(buffer, prettyPrint);
                        appendNewLine(buffer, prettyPrint, 0);
                        appendToBuffer(oldbuffer, buffer, addvancedComment);
                        getStatus().incrementAlterTable();
                    }
				}
				
				// A single MODIFY ( ... ) statement carries the data type, virtual definition,
				// default, NOT NULL and constraint state together. Default changes alone do not
				// open it for an identity column or an IDENTITY_CLAUSE auto-increment column.
				// Example: a change of data type only, to VARCHAR2(20), gives ALTER TABLE t MODIFY
				// ( c VARCHAR2(20) ).
				if (udt || updateVirtualColDef || umand || nncStatus  || ((udef || udefon) && !col.isIdentityColumn() && !columnProxy.getDDLTypeForAutoIncCol().equalsIgnoreCase("IDENTITY_CLAUSE") )){
					appendStringWithSpace(buffer, "ALTER");
					appendStringWithSpace(buffer, "TABLE");
					appendStringWithSpace(buffer, tableName);
					String addvancedComment = buffer.toString()  +  "MODIFY " + storageDesign.getFormatedName(columnProxy);
					appendNewLine (buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, "MODIFY");
					appendStringWithSpace(buffer, '(');
					
					appendStringWithSpace(buffer, storageDesign.getFormatedName(columnProxy));

					// The new data type is the source's left value from the map and is never
					// written for an isBST() table.
					if (propMap.get(PropertiesComparator.DATA_TYPE) != null && !sourceTable.isBST())
					{
						appendStringWithSpace(buffer,  propMap.get(PropertiesComparator.DATA_TYPE));
					}					
					// A virtual column writes its definition instead of a default; the column
					// proxy must then be a ColumnProxyOraclev11g, or the cast throws
					// ClassCastException.
					if (updateVirtualColDef) {
						appendVirtualColumnDefinition (buffer, tableProxy, (ColumnProxyOraclev11g) columnProxy, prettyPrint);
					}
					else {
						// A changed default is written when its map value is not null or when
						// DEFAULT ON NULL changed. A blank source default reaches here as the text
						// NULL, set by getPropertiesMap.
						if ((udef&& propMap.get(PropertiesComparator.DEFAULT_VALUE) != null) || udefon) {
							if (!col.isIdentityColumn() && !columnProxy.getDDLTypeForAutoIncCol().equalsIgnoreCase("IDENTITY_CLAUSE"))
							{
								appendWithDefaultDefinition (buffer,columnProxy);
								// Only the target's flag decides here: a source that turns ON NULL
								// on does not set nncdropped.
								if (udefon && targetColumn.isDefaultOnNull()) {
								    nncdropped = true;
								}
							}
						}
					}
					// Nullability is written only without an identity change. A NOT NULL source
					// gets its constraint name only when that name changed too, then NOT NULL and
					// the full constraint state; a nullable source gets NULL from the map.
					if (umand) {
					    if (ident == null) {
	                        if (!sourceColumn.getNullsAllowed()) {
	                            String snnc = sourceColumn.getNotNullConstraintName();
	                            if (unnc && snnc != null && !snnc.isEmpty()){
	                                appendStringWithSpace(buffer, "CONSTRAINT");
	                                appendStringWithSpace(buffer, snnc);
	                            }
	                            appendString(buffer, ' ');
	                            appendStringWithSpace(buffer,"NOT NULL");
	                            appendNNCStatusOptions(buffer, columnProxy, targetColumnProxy, propMap);
	                            // The state was just written with NOT NULL, so clearing nncStatus
	                            // keeps the later block from appending it twice.
	                            nncStatus = false;
	                        } else {
	                            appendStringWithSpace(buffer, propMap.get(PropertiesComparator.MANDATORY));
	                        }
					    }
					} else {
					    if (!renamed && propMap.get(PropertiesComparator.NNC_NAME) != null) {
					    }
					}
                    // nncStatus is still set here only when nullability did not change, so the
                    // constraint state is written on its own inside MODIFY ( ... ).
                    if (nncStatus) {
                        appendNNCStatusOptions(buffer, columnProxy, targetColumnProxy, propMap);
                    }					
					appendStringWithSpace(buffer, ')');
					appendToBuffer(oldbuffer, buffer, addvancedComment);
					appendNewLine (buffer, prettyPrint, 0);
					appendLineFinisher(buffer, prettyPrint);
					appendNewLine (buffer, prettyPrint, 0);
					appendToBuffer(oldbuffer, buffer, addvancedComment);
        			getStatus().incrementAlterTable();
        			// addNNC builds a separate ALTER TABLE for the NOT NULL clause after the
        			// MODIFY statement.
        			if (nncdropped) {
        			    addNNC(oldbuffer, tableName, col, columnProxy, targetColumn, targetColumnProxy, prettyPrint, propMap);
        			}
				}
			}

			// Check constraint add, drop or rename runs for every column that passed the guard
			// above, whether or not a MODIFY was written.
			appendColumnConstraint (oldbuffer, sourceColumn, targetColumn, tableName, columnProxy, sobj, prettyPrint);
			
			//identity column
			if (propMap.containsKey(PropertiesComparator.IDENTITY_COLUMN)){
				if ((Boolean)propMap.get(PropertiesComparator.IDENTITY_COLUMN)){
					appendNewLine(oldbuffer, prettyPrint, 0);
					if (targetColumnProxy != null) {
						appendStringWithSpace(oldbuffer, "--ERROR non identity column " + targetColumnProxy.getLongName() +" cannot be set to identity column");
					} else {
						appendStringWithSpace(oldbuffer, "--ERROR non identity column  cannot be set to identity column");
					}
				} else {
					appendStringWithSpace(buffer, "ALTER");
					appendStringWithSpace(buffer, "TABLE");
					appendStringWithSpace(buffer, tableName);
					appendStringWithSpace(buffer, "MODIFY");
					appendStringWithSpace(buffer, '(');
					appendStringWithSpace(buffer, storageDesign.getFormatedName(columnProxy));
					appendStringWithSpace(buffer, "DROP");
					appendStringWithSpace(buffer, "IDENTITY");
					appendStringWithSpace(buffer, ')');
					String advancedComment = buffer.toString();
					appendToBuffer(oldbuffer, buffer, advancedComment);
					appendNewLine(buffer, prettyPrint, 0);
					appendLineFinisher(buffer, prettyPrint);
					appendNewLine (buffer, prettyPrint, 0);
					appendToBuffer (oldbuffer, buffer, advancedComment);
        			getStatus().incrementAlterTable();
				}
			} else {
				//alter identity column
				if (hasIdentityColumnChanges(buffer, columnProxy, targetColumnProxy, propMap)){
					appendIdentityColumnChanges(buffer, columnProxy, targetColumnProxy, propMap, tableName, prettyPrint);
					appendToBuffer(oldbuffer, buffer, "alter identity colum");
	    			getStatus().incrementAlterTable();
				} else {
					// auto increment changes are not applied for SDW compares
					if (!(sdwCompare) && propMap.containsKey(PropertiesComparator.AUTO_INCREMENT)) {
						// Turning auto-increment on writes the sequence and trigger through the
						// shared ssbAutoIncCol helper, created once with this generator's DDL
						// generator.
						if ((Boolean)propMap.get(PropertiesComparator.AUTO_INCREMENT)){
							if (ssbAutoIncCol == null) {
								ssbAutoIncCol = new SSBAutoIncrementColumnOracle(storageDesign);
	                            ssbAutoIncCol.setDDLGenerator(getDDLGenerator());
							}
							ssbAutoIncCol.appendAutoIncrementSequenceAndTrigger(oldbuffer, sourceColumn, prettyPrint);
						} else {
							// Turning it off undoes whatever the target used: TRIGGER drops the
							// trigger, DEFAULT_CLAUSE resets the default to NULL, and
							// IDENTITY_CLAUSE drops the identity. Any other value, or no target
							// proxy, writes nothing.
							if (targetColumnProxy != null){
								StorageDesignOracle targetStorageDesign = (StorageDesignOracle)targetColumnProxy.getStorageDesign();
								if (targetSSBAutoIncCol == null) {
									targetSSBAutoIncCol = new SSBAutoIncrementColumnOracle(targetStorageDesign);
								}
	
								String targetAutoIncDDL = targetColumnProxy.getDDLTypeForAutoIncCol();
								if (targetAutoIncDDL.equals("TRIGGER")){
									appendDropTrigger(oldbuffer, targetColumn, prettyPrint);
								}
								else if (targetAutoIncDDL.equals("DEFAULT_CLAUSE")){
									appendStringWithSpace(buffer, "ALTER");
									appendStringWithSpace(buffer, "TABLE");
									appendStringWithSpace(buffer, tableName);
									appendStringWithSpace(buffer, "MODIFY");
									appendStringWithSpace(buffer, '(');
									appendStringWithSpace(buffer, storageDesign.getFormatedName(columnProxy));								
									appendStringWithSpace(buffer,"DEFAULT");
									appendStringWithSpace(buffer,"NULL");
			
									
									appendStringWithSpace(buffer, ')');
									String advancedComment = buffer.toString(); 
									appendToBuffer(oldbuffer, buffer, advancedComment);
									appendNewLine(buffer, prettyPrint, 0);
									appendLineFinisher(buffer, prettyPrint);
									appendNewLine (buffer, prettyPrint, 0);
									appendToBuffer (oldbuffer, buffer, advancedComment);
		        					getStatus().incrementAlterTable();
								}
								else if (targetAutoIncDDL.equals("IDENTITY_CLAUSE"))
								{
									appendStringWithSpace(buffer, "ALTER");
									appendStringWithSpace(buffer, "TABLE");
									appendStringWithSpace(buffer, tableName);
									appendStringWithSpace(buffer, "MODIFY");
									appendStringWithSpace(buffer, '(');
									appendStringWithSpace(buffer, storageDesign.getFormatedName(columnProxy));								
									appendStringWithSpace(buffer,"DROP");
									appendStringWithSpace(buffer,"IDENTITY");
									appendStringWithSpace(buffer, ')');
									String advancedComment = buffer.toString(); 
									appendToBuffer(oldbuffer, buffer, advancedComment);
									appendNewLine(buffer, prettyPrint, 0);
									appendLineFinisher(buffer, prettyPrint);
									appendNewLine (buffer, prettyPrint, 0);
									appendToBuffer (oldbuffer, buffer, advancedComment);
		        					getStatus().incrementAlterTable();
								}
							}
						}
					} else { 
						// On a non-SDW compare, a sequence or trigger name change recomputes both
						// names for each side, drops the old trigger when its name changed, and
						// writes a new trigger.
						if (!(sdwCompare) && (propMap.containsKey(PropertiesComparator.SEQUENCE_NAME) || propMap.containsKey(PropertiesComparator.TRIGGER_NAME))  ) {
							if (ssbAutoIncCol == null) {
								ssbAutoIncCol = new SSBAutoIncrementColumnOracle(storageDesign);
	                            ssbAutoIncCol.setDDLGenerator(getDDLGenerator());
							}
							
							if (targetColumnProxy != null){
								StorageDesignOracle targetStorageDesign = (StorageDesignOracle)targetColumnProxy.getStorageDesign();
								if (targetSSBAutoIncCol == null) {
									targetSSBAutoIncCol = new SSBAutoIncrementColumnOracle(targetStorageDesign);
	                                targetSSBAutoIncCol.setDDLGenerator(getDDLGenerator());
								}
								
								// The source sequence name is first computed without a buffer. For
								// TRIGGER or DEFAULT_CLAUSE sources whose name differs, ignoring
								// case, from the target's, generateSequenceName is called again
								// with the script buffer and prettyPrint.
								String newSequenceName = ssbAutoIncCol.generateSequenceName(null, sourceColumn, false);
								String sourceAutoIncDDL = columnProxy.getDDLTypeForAutoIncCol();
								if (sourceAutoIncDDL.equals("TRIGGER") || sourceAutoIncDDL.equals("DEFAULT_CLAUSE")){
									String oldSequenceName = targetSSBAutoIncCol.generateSequenceName(null, targetColumn, false);
									if (!newSequenceName.equalsIgnoreCase(oldSequenceName)){
										newSequenceName = ssbAutoIncCol.generateSequenceName(oldbuffer, sourceColumn, prettyPrint);
									}
								}
								Settings  settings = storageDesign.getDesign().getSettings(); 
								// The new trigger name starts from the trigger name chosen in the
								// comparison, and the old one from the target column's stored
								// name. Both fall back on the design's default trigger name
								// setting with the TRG argument.
								String newTriggerName = ssbAutoIncCol.generateAutoIncrementObjectName((String)sobj.getChoosedPropertyValue(PropertiesComparator.TRIGGER_NAME),settings.getDefaultOracleTriggerName(), "TRG", sourceColumn);
								String oldTriggerName = targetSSBAutoIncCol.generateAutoIncrementObjectName(targetColumn.getAutoIncrementTriggerName(), settings.getDefaultOracleTriggerName(), "TRG", targetColumn);
								// Names are compared ignoring case, and the old trigger is dropped
								// only when the target used a TRIGGER.
								if (!newTriggerName.equalsIgnoreCase(oldTriggerName))
								{
									String targetAutoIncDDL = targetColumnProxy.getDDLTypeForAutoIncCol();
									if (targetAutoIncDDL.equals("TRIGGER"))
									{
										appendDropTrigger(oldbuffer, targetColumn, prettyPrint);
									}
								}
								
								// A new trigger is written only for a TRIGGER source whose column
								// is set to generate it; DEFAULT_CLAUSE sources get no trigger
								// here.
								if (sourceAutoIncDDL.equals("TRIGGER") && sourceColumn.isAutoIncrementGenerateTrigger())
								{
									ssbAutoIncCol.appendAutoIncrementTrigger(newTriggerName, newSequenceName, sourceColumn, oldbuffer, prettyPrint);
								}
							}
						}
					}
				}
			}
		}
		// Runs for any column whose table proxy exists, even when the map was empty or the guard
		// skipped every statement.
		if (tableProxy!= null)
			processPhysicalproperties(oldbuffer,sobj,tableProxy, prettyPrint);
	}

    /**
     * Checks whether identity options of the column have changed.
     * @param buffer
     * @param scolumnProxy source column proxy
     * @param tcolumnProxy target column proxy
     * @param propMap changed properties of the column
     */
    private boolean hasIdentityColumnChanges(StringBuffer buffer, ColumnProxyOracle scolumnProxy, ColumnProxyOracle tcolumnProxy, Map propMap) {
        // Returns false unless at least one side is an identity column. A CACHE change without
        // NOCACHE counts only while the target keeps its cache enabled; otherwise any change among
        // the listed identity options or DEFAULT_ON_NULL counts. Example: only CACHE changed and
        // the target's cache is disabled, so the first test fails, CACHE is not in the list, and
        // false is returned.
        Column col = tcolumnProxy.getColumn();
        if (!(col.isIdentityColumn() || scolumnProxy.getColumn().isIdentityColumn())) {
            return false;
        }
        if (propMap.containsKey(ColumnComparator.CACHE) && !(propMap.containsKey(ColumnComparator.NOCACHE))&& !col.isAutoIncrementDisableCache()) {
            return true;
        }
        if (!(propMap.containsKey(ColumnComparator.START_WITH) || propMap.containsKey(ColumnComparator.INCREMENT_BY) || propMap.containsKey(ColumnComparator.MIN_VALUE) || propMap.containsKey(ColumnComparator.MAX_VALUE)
                || propMap.containsKey(ColumnComparator.CYCLE) || propMap.containsKey(ColumnComparator.NOCACHE) || propMap.containsKey(ColumnComparator.ORDER) || propMap.containsKey(ColumnComparator.IDENTITY_GENERATION) || propMap.containsKey(ColumnComparator.DEFAULT_ON_NULL))){
            return false;
        }
        return true;
    }

    /**
     * True when any of the five NNC state properties (validate, enable, deferrable, initially,
     * constraint name) is in the map, as merged by addPhysicalPropertiesNNC.
     */
    private boolean hasColumnNNCCStatushanges( Map propMap){
        if (!(propMap.containsKey(ColumnComparatorOracle.NOT_NULL_VALIDATE) || 
                propMap.containsKey(ColumnComparatorOracle.NOT_NULL_ENABLE) || 
                propMap.containsKey(ColumnComparatorOracle.NOT_NULL_DEFERRABLE) || 
                propMap.containsKey(ColumnComparatorOracle.NOT_NULL_INITIALLY) || 
                propMap.containsKey(ColumnComparatorOracle.NOT_NULL_CONSTRAINT_NAME))){
            return false;
        }
        return true;
    }
    
    
    /**
     * Writes the NOT NULL constraint state from one proxy only. With default settings included in
     * DDL every part is spelled out; otherwise only parts that differ from the defaults appear.
     * Example without defaults: deferrable NO, enable YES and validate NO give just NOVALIDATE;
     * enable NO and validate NO give DISABLE NOVALIDATE.
     */
    private void appendNotNullConstraintState(StringBuffer buffer, ColumnProxyOracle columnProxy) {
    	
        if(!("NO".equalsIgnoreCase(columnProxy.getNncDeferrable()))){
            appendStringWithSpace(buffer, "DEFERRABLE");
            // A deferrable constraint writes INITIALLY DEFERRED for a DEFERRED value; INITIALLY
            // IMMEDIATE appears only when default settings are included.
            if (("DEFERRED".equalsIgnoreCase(columnProxy.getNncInitially()))){
                appendStringWithSpace(buffer, "INITIALLY");   

                appendStringWithSpace(buffer, "DEFERRED");

            } else {
                if (storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()) {
                    appendStringWithSpace(buffer, "INITIALLY");   
                    appendStringWithSpace(buffer, "IMMEDIATE");
                }
            }
        } else {
            if (storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()) {
                appendStringWithSpace(buffer, "NOT");
                appendStringWithSpace(buffer, "DEFERRABLE");
            }
        }
        if (storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()) {
            if(("YES".equalsIgnoreCase(columnProxy.getNncEnable()))){
                appendStringWithSpace(buffer, "ENABLE");
            } else {
                appendStringWithSpace(buffer, "DISABLE");
            }
            if (("YES".equalsIgnoreCase(columnProxy.getNncValidate())))
            {
                appendStringWithSpace(buffer, "VALIDATE");
            } else {
                appendStringWithSpace(buffer, "NOVALIDATE");
            }       
        } else {
            // Without default settings, a disabled and validated constraint gets DISABLE VALIDATE,
            // and any constraint whose validate value is not YES gets NOVALIDATE.
            if (!("YES".equalsIgnoreCase(columnProxy.getNncEnable()))) {
                appendStringWithSpace(buffer, "DISABLE");
                if((("YES".equalsIgnoreCase(columnProxy.getNncValidate())))){
                    appendStringWithSpace(buffer, "VALIDATE");
                }
            }
            if ((!("YES".equalsIgnoreCase(columnProxy.getNncValidate()))))
            {
                appendStringWithSpace(buffer, "NOVALIDATE");
            } 

        }       
    }
    
    /**
     * @param buffer
     * @param columnProxy
     * @param targetColProxy
     * @param propMap 
     */
    protected void appendNNCStatusOptions(StringBuffer buffer, ColumnProxyOracle columnProxy, ColumnProxyOracle targetColProxy, Map propMap){
           // Every part of the not null state is written in full. Each part takes the source proxy
           // value when that property changed and the target value otherwise. For a deferrable
           // constraint DEFERRABLE and the INITIALLY clause are written; any value other than IMMEDIATE,
           // including null, gives DEFERRED.
           if(propMap.containsKey(ColumnComparatorOracle.NOT_NULL_DEFERRABLE)){
               // Deferrability comes from the source proxy when NOT_NULL_DEFERRABLE changed and
               // from the target proxy otherwise; the INITIALLY part follows the
               // NOT_NULL_INITIALLY key the same way. Example: deferrable changed to YES and
               // initially unchanged, with the target at IMMEDIATE, gives DEFERRABLE INITIALLY
               // IMMEDIATE.
               if(("YES".equalsIgnoreCase(columnProxy.getNncDeferrable()))){
                   appendStringWithSpace(buffer, "DEFERRABLE");
                   if(propMap.containsKey(ColumnComparatorOracle.NOT_NULL_INITIALLY)){
                       if (("IMMEDIATE".equalsIgnoreCase(columnProxy.getNncInitially()))){
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "IMMEDIATE");
                       } else {
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "DEFERRED");
                       }
                   } else {
                       if (("IMMEDIATE".equalsIgnoreCase(targetColProxy.getNncInitially()))){
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "IMMEDIATE");
                       } else {
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "DEFERRED");
                       }
                   }
               } else {//as DEFERRABLE is undefined as per properties window
                   // Any deferrable value other than YES, including null, writes NOT DEFERRABLE.
                   appendStringWithSpace(buffer, "NOT");
                   appendStringWithSpace(buffer, "DEFERRABLE");
               }
           } else {
               if(("YES".equalsIgnoreCase(targetColProxy.getNncDeferrable()))){
                   appendStringWithSpace(buffer, "DEFERRABLE");
                   if(propMap.containsKey(ColumnComparatorOracle.NOT_NULL_INITIALLY)){
                       if (("IMMEDIATE".equalsIgnoreCase(columnProxy.getNncInitially()))){
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "IMMEDIATE");
                       } else {
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "DEFERRED");
                       }
                   } else {
                       if (("IMMEDIATE".equalsIgnoreCase(targetColProxy.getNncInitially()))){
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "IMMEDIATE");
                       } else {
                           appendStringWithSpace(buffer, "INITIALLY");   
                           appendStringWithSpace(buffer, "DEFERRED");
                       }
                   }
               } else {//as DEFERRABLE is undefined as per properties window
                   appendStringWithSpace(buffer, "NOT");
                   appendStringWithSpace(buffer, "DEFERRABLE");
               }
               
           }
           // Unlike appendNotNullConstraintState, ENABLE or DISABLE and VALIDATE or NOVALIDATE are
           // always written, each from the source when changed and from the target otherwise. A
           // value other than YES gives DISABLE or NOVALIDATE. Example output: DEFERRABLE
           // INITIALLY DEFERRED ENABLE NOVALIDATE.
           if (propMap.containsKey(ColumnComparatorOracle.NOT_NULL_ENABLE)){
               if (("YES".equalsIgnoreCase(columnProxy.getNncEnable()))){
                   appendStringWithSpace(buffer, "ENABLE");
               } else {
                   appendStringWithSpace(buffer, "DISABLE");
               }
           } else {
               if (("YES".equalsIgnoreCase(targetColProxy.getNncEnable()))){
                   appendStringWithSpace(buffer, "ENABLE");
               } else {
                   appendStringWithSpace(buffer, "DISABLE");
               }
           }
           if (propMap.containsKey(ColumnComparatorOracle.NOT_NULL_VALIDATE)){
               if (("YES".equalsIgnoreCase(columnProxy.getNncValidate()))){
                   appendStringWithSpace(buffer, "VALIDATE");
               } else {
                   appendStringWithSpace(buffer, "NOVALIDATE");
               }
           } else {
               if (("YES".equalsIgnoreCase(targetColProxy.getNncValidate()))){
                   appendStringWithSpace(buffer, "VALIDATE");
               } else {
                   appendStringWithSpace(buffer, "NOVALIDATE");
               }
           }
       
   }
    
    
	/** Append the identity property change to the String Buffer
	 * @param  buffer		current line buffer
	 * @param scolumnProxy source column proxy
	 * @param tcolumnProxy target column proxy
	 * @param propMap changed properties of the column
	 * @param formattedTableName  formatted table name
	 * @param prettyPrint whether to insert new line and indentations to improve readability	 			   	 
	 */
	private void appendIdentityColumnChanges(StringBuffer buffer, ColumnProxyOracle scolumnProxy, ColumnProxyOracle tcolumnProxy,  Map propMap, String formattedTableName, boolean prettyPrint) {
		// Nothing is written unless at least one side is an identity column.
		Column tcol = tcolumnProxy.getColumn();
		Column scol = scolumnProxy.getColumn();
		if (!(tcol.isIdentityColumn() || scol.isIdentityColumn())) {
			return;
		}
		/*
		 * ALTER TABLE identity_tab1 MODIFY (col1 GENERATED BY DEFAULT ON NULL AS IDENTITY (SMALLINT) );
		 */
		String res = null;

		// A statement is built only when an identity option changed and the source column is an
		// identity column; its text goes into the caller's buffer.
		if ((propMap.containsKey(ColumnComparator.START_WITH) || 
				propMap.containsKey(ColumnComparator.INCREMENT_BY) || 
				propMap.containsKey(ColumnComparator.MIN_VALUE) || 
				propMap.containsKey(ColumnComparator.MAX_VALUE) || 
				propMap.containsKey(ColumnComparator.CYCLE) || 
				propMap.containsKey(ColumnComparator.NOCACHE) || 
				propMap.containsKey(ColumnComparator.CACHE) || 
				propMap.containsKey(ColumnComparator.ORDER) || 
				propMap.containsKey(ColumnComparator.CACHE) || 
				propMap.containsKey(ColumnComparator.IDENTITY_GENERATION) || 
				propMap.containsKey(ColumnComparator.DEFAULT_ON_NULL)) && scol.isIdentityColumn()){
				// Only a source table whose isBST() is false, with an IDENTITY_CLAUSE
				// auto-increment, gets GENERATED ... AS IDENTITY. A data type string containing
				// CHAR, in any case, writes an error comment instead. Example: VARCHAR2(10) gives
				// the error line, NUMBER gives the statement.
				if (!scol.getTable().isBST() && scolumnProxy.getDDLTypeForAutoIncCol().equalsIgnoreCase("IDENTITY_CLAUSE") ) {
					String dt = scol.getDatatypeString(storageDesign.getRDBMSType().getName());
					if (dt.toUpperCase().indexOf("CHAR") == -1) {
		    			appendStringWithSpace(buffer, "ALTER");
				        appendStringWithSpace(buffer, "TABLE");
				        appendStringWithSpace(buffer, formattedTableName);
				        appendNewLine (buffer, prettyPrint, 1);
						appendStringWithSpace(buffer, "MODIFY");
						appendStringWithSpace(buffer, '(');
						appendStringWithSpace(buffer, storageDesign.getFormatedName(tcolumnProxy));
						appendStringWithSpace(buffer, "GENERATED");
						// A changed generation kind takes ALWAYS or BY DEFAULT from the source
						// column; otherwise the target's kind is kept. ON NULL follows the source
						// proxy when DEFAULT_ON_NULL changed and the target proxy otherwise. On
						// the BY DEFAULT path both proxies must be ColumnProxyOraclev12c, or the
						// cast throws ClassCastException.
						Object value = propMap.get(ColumnComparator.IDENTITY_GENERATION);
						if (value != null) {
							if (scol.isAutoIncrementGenerateAlways()) {
								appendStringWithSpace(buffer, "ALWAYS");
							} else {
								appendStringWithSpace(buffer, "BY");
								appendStringWithSpace(buffer, "DEFAULT");

								if (propMap.containsKey(ColumnComparator.DEFAULT_ON_NULL)) {
									if (((ColumnProxyOraclev12c) scolumnProxy).getDefaultOnNull().equalsIgnoreCase("YES")) {
										appendStringWithSpace(buffer, "ON");
										appendStringWithSpace(buffer, "NULL");
									}
								} else {
									if (((ColumnProxyOraclev12c) tcolumnProxy).getDefaultOnNull().equalsIgnoreCase("YES")) {
										appendStringWithSpace(buffer, "ON");
										appendStringWithSpace(buffer, "NULL");
									}
								}
							}
							appendStringWithSpace(buffer, "AS");
							appendStringWithSpace(buffer, "IDENTITY");
						} else {
							// don't override
							if (tcol.isAutoIncrementGenerateAlways()) {
								appendStringWithSpace(buffer, "ALWAYS");
							} else {
								appendStringWithSpace(buffer, "BY");
								appendStringWithSpace(buffer, "DEFAULT");

								if (propMap.containsKey(ColumnComparator.DEFAULT_ON_NULL)) {
									if (((ColumnProxyOraclev12c) scolumnProxy).getDefaultOnNull().equalsIgnoreCase("YES")) {
										appendStringWithSpace(buffer, "ON");
										appendStringWithSpace(buffer, "NULL");
									}
								} else {
									if (((ColumnProxyOraclev12c) tcolumnProxy).getDefaultOnNull().equalsIgnoreCase("YES")) {
										appendStringWithSpace(buffer, "ON");
										appendStringWithSpace(buffer, "NULL");
									}
								}

								
							}
							
							appendStringWithSpace(buffer, "AS");
							appendStringWithSpace(buffer, "IDENTITY");
						}
						// The identity options come from the source column and cover only the
						// changed keys.
						appendIdentityOptions(buffer, scol, propMap);
						appendStringWithSpace(buffer, ')');
						appendNewLine (buffer, prettyPrint, 0);
	    				appendLineFinisher(buffer, prettyPrint);
					} else {
			    		appendNewLine(buffer, prettyPrint, 0);
						appendStringWithSpace(buffer, "--ERROR : Identity column has to be of type NUMBER");
					}
				}
		}
	}

	/*
	 * 
		{ [ START WITH limit_value ] | [ INCREMENT BY increment_value ] |
		{ MAXVALUE maximum_value | NOMAXVALUE } |
		{ MINVALUE minimum_value | NOMINVALUE } |
		{ CYCLE | NOCYCLE } | { CACHE cache_value | NOCACHE } |
		{ ORDER | NOORDER } }
	 */
	
    protected void appendIdentityOptions(StringBuffer buffer, Column column, Map propMap) {
        if(propMap.containsKey(ColumnComparator.START_WITH) || 
                propMap.containsKey(ColumnComparator.INCREMENT_BY) || 
                propMap.containsKey(ColumnComparator.MIN_VALUE) || 
                propMap.containsKey(ColumnComparator.MAX_VALUE) || 
                propMap.containsKey(ColumnComparator.CYCLE) || 
                propMap.containsKey(ColumnComparator.NOCACHE) || 
                propMap.containsKey(ColumnComparator.CACHE) || 
                propMap.containsKey(ColumnComparator.ORDER) || 
                propMap.containsKey(ColumnComparator.CACHE) || 
                propMap.containsKey(ColumnComparator.IDENTITY_GENERATION) || 
                propMap.containsKey(ColumnComparator.DEFAULT_ON_NULL)){
            
        }
		// Each option is written only when its key is in the map, with values read from the given
		// column.
		if (propMap.containsKey(ColumnComparator.START_WITH) && !"".equals(column.getAutoIncrementStartWith())){
			appendStringWithSpace(buffer, "START");
			appendStringWithSpace(buffer,  "WITH");
			appendStringWithSpace(buffer,  column.getAutoIncrementStartWith());
		}
		// incr holds the increment, 0 when unset, and decides whether an empty maximum or minimum
		// becomes NOMAXVALUE or NOMINVALUE.
		int incr = 0;
		Integer incrementBy = column.getAutoIncrementIncrementBy();
		if (incrementBy != null) {
			incr = incrementBy.intValue();
		}
		if (propMap.containsKey(ColumnComparator.INCREMENT_BY)){
			// Only an increment below 0 or above 1 is written as is; 0, 1 or null gives INCREMENT
			// BY 1. Example: -2 gives INCREMENT BY -2, while 0 gives INCREMENT BY 1.
			if ( incrementBy != null && (incrementBy.intValue() < 0 || incrementBy.intValue() > 1) ) {
				appendStringWithSpace(buffer, "INCREMENT");
				appendStringWithSpace(buffer, "BY");		
				appendStringWithSpace(buffer,  incrementBy);
			} else {
				appendStringWithSpace(buffer, "INCREMENT");
				appendStringWithSpace(buffer, "BY");		
				appendStringWithSpace(buffer,  "1");
			}
		}
		// An empty maximum writes NOMAXVALUE only for a positive increment. Example: an incr of -1
		// with an empty maximum writes nothing.
		if (propMap.containsKey(ColumnComparator.MAX_VALUE)) {
			String maxValue = column.getAutoIncrementMaxValue();
			if (maxValue == null || maxValue.equals("")) {
				if (incr > 0) {
					appendStringWithSpace(buffer, "NOMAXVALUE");
				}
			} else {
				appendStringWithSpace(buffer, "MAXVALUE");		
				appendStringWithSpace(buffer,  maxValue);
			}
		}
		// An empty minimum writes NOMINVALUE only for a negative increment, so an increment of 0
		// or 1 with an empty minimum writes nothing.
		if (propMap.containsKey(ColumnComparator.MIN_VALUE)) {
			String minValue = column.getAutoIncrementMinValue();
			if (minValue == null || minValue.equals("")) {
				if (incr < 0) {
					appendStringWithSpace(buffer, "NOMINVALUE");
				}
			} else {
				appendStringWithSpace(buffer, "MINVALUE");		
				appendStringWithSpace(buffer,  minValue);
			}
		}
		if (propMap.containsKey(ColumnComparator.CYCLE)) {
			if (column.isAutoIncrementCycle()) {
				appendStringWithSpace(buffer, "CYCLE");
			} else {
				appendStringWithSpace(buffer, "NOCYCLE");
			}
		}
		// A disabled cache writes NOCACHE only when the NOCACHE key changed. An enabled cache
		// writes CACHE n for n above 0, and nothing for null or 0.
		if (propMap.containsKey(ColumnComparator.NOCACHE) || propMap.containsKey(ColumnComparator.CACHE)) {
			Integer cacheInteger = column.getAutoIncrementCache();
			if (column.isAutoIncrementDisableCache()) {
				if (propMap.containsKey(ColumnComparator.NOCACHE)) {
					appendStringWithSpace(buffer, "NOCACHE");
				}
			} else  if (cacheInteger != null && cacheInteger.intValue() > 0) {
				appendStringWithSpace(buffer, "CACHE");		
				appendStringWithSpace(buffer,  cacheInteger);
			}
		}
		// ORDER or NOORDER is written only when the key changed.
		if (propMap.containsKey(ColumnComparator.ORDER)) {
			if (column.isAutoIncrementOrder()) {
				appendStringWithSpace(buffer, "ORDER");		
			} else {
				appendStringWithSpace(buffer, "NOORDER");
			}
		} else {
			//can be on RAC to ensure numbers are in predictable sequence but has impact on performance
		}
	}

	/**
	 * Drop a trigger which auto increments a column.
	 *			
	 * @param oldbuffer
	 * @param targetColumn
	 * @param prettyPrint
	 */
	private void appendDropTrigger(StringBuffer oldbuffer, Column targetColumn, boolean prettyPrint) {
		// Only a target column set to generate its trigger gets a DROP TRIGGER. The name comes
		// from targetSSBAutoIncCol. When the settings leave the schema out of DDL, everything up
		// to the first dot is removed, so SCH.C_TRG becomes C_TRG.
		if (targetColumn.isAutoIncrementGenerateTrigger()) {
			Settings settings = targetColumn.getDesign().getSettings();
			String triggerName = targetSSBAutoIncCol.generateAutoIncrementObjectName(targetColumn.getAutoIncrementTriggerName(), settings.getDefaultOracleTriggerName(), "TRG", targetColumn);
			if (!settings.isIncludeSchemaInDDL()) {
				int dotIndex = triggerName.indexOf('.');
				if (dotIndex > -1) {
					triggerName = triggerName.substring(dotIndex+1);
				}
			}
			StringBuffer buffer = new StringBuffer ();
	        appendStringWithSpace(buffer,"DROP");
	        appendStringWithSpace(buffer,"TRIGGER");
	        appendStringWithSpace(buffer,storageDesign.getFormatedName(triggerName));
	        String advancedComment = buffer.toString();
	        appendToBuffer(oldbuffer, buffer, advancedComment);
	        appendNewLine(buffer, prettyPrint, 0);
			appendLineFinisher(buffer, prettyPrint);
	        appendNewLine (buffer, prettyPrint, 0);
	        appendToBuffer(oldbuffer, buffer, advancedComment);
			// Counted as a dropped trigger, not as an ALTER TABLE.
			getStatus().incrementDropTrigger();
		}
	}

	
	/**
	 * Append the SQL of comment on column to the String Buffer.
	 * 
	 * @param oldbuffer          current sql of the script
	 * @param formattedTableName name of the table who owns the column with expected format
	 * @param columnObj          the compare object for the column if there is one
	 * @param columnProxy        the proxy for the column object to compare
	 * @param prettyPrint        to make reading easier with new lines and indentations
	 */
	private void appendCommentOnColumn(StringBuffer oldbuffer, String formattedTableName, CompareObjectSelection columnObj, ColumnProxyOracle columnProxy, boolean prettyPrint) {
		// The text comes from the proxy when its comment changed there, and from the value chosen
		// in the comparison otherwise. It must not be null, since trim() is called on it.
		String commentOn;
		if (columnProxy.isCommentInRDBMSChanged()) {
			commentOn = columnProxy.getCommentInRDBMS();
		}
		else {
			commentOn = (String)columnObj.getChoosedPropertyValue(PropertiesComparator.COMMENT_IN_RDBMS);
		}
		// A non-blank comment is always written. A blank one is written only for a modified
		// selection whose status is not 2, which gives IS '' and so removes the column comment.
		if (commentOn.trim().length() > 0 || (columnObj.isModified() && columnObj.getStatus()!=2)) {
			if (!commentOn.isEmpty()){
				commentOn = commentOn.trim();
			}
			StringBuffer buffer = new StringBuffer ();
			appendNewLine (buffer, prettyPrint, 0);
			appendStringWithSpace(buffer,"COMMENT ON");
			appendStringWithSpace(buffer, "COLUMN");
			appendStringWithSpace(buffer,formattedTableName + "." + getFormattedSelectedName(columnObj,storageDesign));
			String advancedComment  = buffer.toString();
			appendStringWithSpace(buffer,"IS");
			appendString(buffer,'\'');
			// The text goes through replaceSingleQuote before it is wrapped in single quotes.
			appendString(buffer,replaceSingleQuote(commentOn));
			appendString(buffer,'\'');
			appendToBuffer(oldbuffer, buffer, advancedComment);
			appendNewLine(buffer, prettyPrint, 0);
			appendLineFinisher(buffer, prettyPrint);
	        appendToBuffer(oldbuffer, buffer, advancedComment);
		}

	}
	
	
	/** Append the SQL of alter constraint of a column to the String Buffer
	 * @param  oldbuffer		current sql of the script
	 * @param sourceColumn  the source column which owns the contraint
	 * @param targetColumn  the target column which was of the comparison
	 * @param tableName  formated table name
	 * @param columnProxy oracle column proxy
	 * @param obj compare comparison object 	
	 * @param prettyPrint whether to make reading easier with new lines and indentations		
	 */
	private void appendColumnConstraint (StringBuffer oldbuffer, Column sourceColumn, Column targetColumn, String tableName, ColumnProxyOracle columnProxy, CompareObjectSelection obj, boolean prettyPrint) {
	    // Whether to add comes from isApplyColumnConstraint. A rename is considered only when
	    // nothing is added and the source's constraint name is non-empty and does not start with
	    // SYS_.
	    boolean add = CSSBCreateRenameTableOraclev10g.isApplyColumnConstraint (obj);
	    boolean rename = false;
	    if (!add ) {
	        rename = CSSBCreateRenameTableOraclev10g.isRenameCheckConstraint(obj);
	        String newconstr = sourceColumn.getConstraintName();
	        if (newconstr == null || newconstr.isEmpty() || newconstr.startsWith("SYS_")) {
	            // no name or a system generated name: nothing to rename
	            rename = false;
	        }
        }
		if (add && sourceColumn.isGenerateConstraintInDDL()){
			// Before adding, a target constraint with a non-empty name is dropped in its own
			// statement.
			if (!"".equals(targetColumn.getConstraintName())){
				String constr =  storageDesign.getFormatedName(targetColumn.getConstraintName());
				StringBuffer buffer = new StringBuffer ();
		        appendStringWithSpace(buffer, "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constr);
		        appendToBuffer(oldbuffer, buffer, buffer.toString());
				appendLineFinisher(buffer, prettyPrint);
		        appendToBuffer(oldbuffer, buffer, buffer.toString());
				appendNewLine(oldbuffer, prettyPrint, 0);
	        	getStatus().incrementAlterTable();
			}
				
			StringBuffer buffer = new StringBuffer ();
			appendStringWithSpace(buffer, "ALTER");
			appendStringWithSpace(buffer, "TABLE");
			appendStringWithSpace(buffer, tableName);
			appendNewLine (buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "ADD ");
			// len marks the buffer size before the constraints. If appendColumnConstraints adds
			// nothing, the local buffer is never written and nothing is counted.
			int len = buffer.length();
	        CSSBCreateRenameTableOraclev10g.appendColumnConstraints
			          (buffer, sourceColumn, columnProxy, prettyPrint, obj);
			if (len < buffer.length()) {
			    // We must have generated something to write out.
		        appendToBuffer(oldbuffer, buffer, buffer.toString());
				appendLineFinisher(buffer, prettyPrint);
		        appendToBuffer(oldbuffer, buffer, buffer.toString());
				appendNewLine(oldbuffer, prettyPrint, 0);
	        	getStatus().incrementAlterTable();
			}
		}
		else if (rename && sourceColumn.isGenerateConstraintInDDL()){
			String constr =  storageDesign.getFormatedName(targetColumn.getConstraintName());
			StringBuffer buffer = new StringBuffer ();
	        appendStringWithSpace(buffer, "ALTER TABLE " + tableName);
	        appendNewLine(buffer,prettyPrint,1);
	        appendStringWithSpace(buffer, "RENAME CONSTRAINT " + constr);
	        String newconstr =  storageDesign.getFormatedName(sourceColumn.getConstraintName());
	        appendStringWithSpace(buffer, "TO "+ newconstr);
			appendNewLine(buffer,prettyPrint,0);
			appendLineFinisher(buffer, prettyPrint);
	        appendToBuffer(oldbuffer, buffer, buffer.toString());
	        appendToBuffer(oldbuffer, buffer, buffer.toString());
			appendNewLine(oldbuffer, prettyPrint, 0);
        	getStatus().incrementAlterTable();
			}
	}

	
	/**
	 * get the valid properties map, which need to apped update sql ddl 
	 * 
	 * @param obj
	 * @return
	 */
	private Map getPropertiesMap(CompareObjectSelection obj){
		// Collects the selected property holders into a TreeMap keyed by property name, each with
		// its left (source) value. Most values are stored as read, but MANDATORY becomes the text
		// NOT NULL or NULL, a blank DEFAULT_VALUE becomes NULL, and AUTO_INCREMENT and
		// IDENTITY_COLUMN become Boolean. A later holder with the same name replaces an earlier
		// one.
		Map propMap = new TreeMap();
		Iterator it = obj.getPropertiesComparator().getPropertiesList().iterator();
		while (it.hasNext())
		{
			EngPropertyHolder ph = (EngPropertyHolder) it.next();
			if (ph.isSelected())
			{
				if (ph.getName().equals(PropertiesComparator.NAME)){
					propMap.put(PropertiesComparator.NAME, ph.getLeftValue());
				} else 
				if (ph.getName().equals(PropertiesComparator.DATA_TYPE)){
					propMap.put(PropertiesComparator.DATA_TYPE, ph.getLeftValue());
				} else 
				if (ph.getName().equals(PropertiesComparator.MANDATORY)){
					// Boolean.parseBoolean is true only for "true" ignoring case, so null or any
					// other text maps to NULL. Example: "false" gives NULL.
					if ( !(Boolean.parseBoolean(ph.getLeftValue())) ) {
						propMap.put(PropertiesComparator.MANDATORY, "NULL");
					} else {
						propMap.put(PropertiesComparator.MANDATORY, "NOT NULL");
					}
				} else if (ph.getName().equals(PropertiesComparator.NNC_NAME)) {
	                propMap.put(PropertiesComparator.NNC_NAME, ph.getLeftValue());
	            } else
				if (ph.getName().equals(PropertiesComparator.DEFAULT_VALUE)){
					String def = ph.getLeftValue();
					// A default that is empty after trim is stored as the text NULL; the left
					// value must not be null, since trim() is called on it.
					if ("".equals(def.trim())){
						def = "NULL";
						propMap.put(PropertiesComparator.DEFAULT_VALUE, def);
					} else {
						propMap.put(PropertiesComparator.DEFAULT_VALUE, def);
					}
				} else 
				if (ph.getName().equals(PropertiesComparator.COMMENT_IN_RDBMS)){
					propMap.put(PropertiesComparator.COMMENT_IN_RDBMS, ph.getLeftValue());
				} else 
				if (ph.getName().equals(EngPropertiesComparator.CHECK_CONSTRAINT_NAME)){
					propMap.put(EngPropertiesComparator.CHECK_CONSTRAINT_NAME, ph.getLeftValue());
				} else			
				if (ph.getName().equals(EngPropertiesComparator.CHECK_CONSTRAINT)){
					propMap.put(EngPropertiesComparator.CHECK_CONSTRAINT, ph.getLeftValue());			
				}else
				if (ph.getName().equals(EngPropertiesComparator.RANGE_CONSTRAINT)){
					propMap.put(EngPropertiesComparator.RANGE_CONSTRAINT, ph.getLeftValue());
				} else 
				if (ph.getName().equals(EngPropertiesComparator.LOV_CONSTRAINT)){
					propMap.put(EngPropertiesComparator.LOV_CONSTRAINT, ph.getLeftValue());
				} else 
				if (ph.getName().equals(PropertiesComparator.COMPUTED)) {
					propMap.put(PropertiesComparator.COMPUTED, ph.getLeftValue());
				}else 
				if (ph.getName().equals(PropertiesComparator.FORMULA_DESC)) {
					propMap.put(PropertiesComparator.FORMULA_DESC, ph.getLeftValue());
				}else 	
				if (ph.getName().equals(PropertiesComparator.AUTO_INCREMENT)) {
					propMap.put(PropertiesComparator.AUTO_INCREMENT, Boolean.valueOf(ph.getLeftValue()));
				} else
				if (ph.getName().equals(PropertiesComparator.IDENTITY_COLUMN)){
					propMap.put(PropertiesComparator.IDENTITY_COLUMN, Boolean.valueOf(ph.getLeftValue()));
				} else
				if (ph.getName().equals(ColumnComparator.IDENTITY_GENERATION)){
					propMap.put(ColumnComparator.IDENTITY_GENERATION, ph.getLeftValue());
				} else
				if (ph.getName().equals(PropertiesComparator.SEQUENCE_NAME)) {
					propMap.put(PropertiesComparator.SEQUENCE_NAME, ph.getLeftValue());
				} else
				if (ph.getName().equals(PropertiesComparator.TRIGGER_NAME)) {
					propMap.put(PropertiesComparator.TRIGGER_NAME, ph.getLeftValue());
				} else	{			
					propMap.put(ph.getName(), ph.getLeftValue());
            }		
		}
	}
		return propMap;	
}
	/**
	 * Adds only the five NNC state properties from the selected physical properties to the map,
	 * under the same keys; other physical properties are left out here.
	 */
	public void addPhysicalPropertiesNNC(CompareObjectSelection obj, Map map) {
		Iterator it = obj.getPropertiesComparator().getPhysicalPropertiesList().iterator();
		while (it.hasNext())
		{
			EngPropertyHolder ph = (EngPropertyHolder) it.next();
			if (ph.isSelected())
			{
                if (ph.getName().equals(ColumnComparatorOracle.NOT_NULL_VALIDATE)){
                    map.put(ColumnComparatorOracle.NOT_NULL_VALIDATE, ph.getLeftValue());            
                } else 
                if (ph.getName().equals(ColumnComparatorOracle.NOT_NULL_ENABLE)){
                    map.put(ColumnComparatorOracle.NOT_NULL_ENABLE, ph.getLeftValue());
                } else 
                if (ph.getName().equals(ColumnComparatorOracle.NOT_NULL_DEFERRABLE)){
                    map.put(ColumnComparatorOracle.NOT_NULL_DEFERRABLE, ph.getLeftValue());

                } else 
                if (ph.getName().equals(ColumnComparatorOracle.NOT_NULL_INITIALLY)){
                    map.put(ColumnComparatorOracle.NOT_NULL_INITIALLY, ph.getLeftValue());

                } else 
                if (ph.getName().equals(ColumnComparatorOracle.NOT_NULL_CONSTRAINT_NAME)){
                    map.put(ColumnComparatorOracle.NOT_NULL_CONSTRAINT_NAME, ph.getLeftValue()); 
                    
                } 
            }		
	    }
	}
	
	
	/** Append the SQL of Renaming column to the String Buffer
	 * @param  oldbuffer		current sql of the script
	 * @param sobj  single column source CompareObjectSelection 	
	 * @param tobj  single column target CompareObjectSelection 	
	 * @param prettyPrint whether to make reading easier with new lines and indentations
	 */	
	private void appendRenameColumn(StringBuffer oldbuffer, CompareObjectSelection sobj, CompareObjectSelection tobj, boolean prettyPrint) {
		// Example: target column OLD_C and source column NEW_C give ALTER TABLE t RENAME COLUMN
		// OLD_C TO NEW_C, with names formatted by storageDesign.
		StringBuffer buffer = new StringBuffer ();
		appendStringWithSpace(buffer, "ALTER");
		appendStringWithSpace(buffer, "TABLE");
		
		String formattedTableName = this.getTableName (sobj);
		appendStringWithSpace(buffer, formattedTableName);
		appendNewLine (buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "RENAME");
		appendStringWithSpace(buffer, "COLUMN");
		appendStringWithSpace(buffer, storageDesign.getFormatedName(tobj.getObject()));
		appendStringWithSpace(buffer, "TO");
		appendStringWithSpace(buffer, storageDesign.getFormatedName(sobj.getObject()));
        appendToBuffer(oldbuffer, buffer, buffer.toString());
		appendLineFinisher(buffer, prettyPrint);
        appendToBuffer(oldbuffer, buffer, buffer.toString());
		appendNewLine(oldbuffer, prettyPrint, 0);
        getStatus().incrementAlterTable();
	}
	
	/** 
	 *  Do full column definition here inline.
	 *  
	 * @param oldbuffer  current sql of the script
	 * @param obj        Compare object
	 * @param column     new column
	 * @param table      table to be diffed
	 */
	private void appendAddColumn(StringBuffer oldbuffer, CompareObjectSelection obj, Column column, Table table, boolean prettyPrint) {
		// The steps run in order: sequence for an auto-increment column, before-alter script, the
		// ADD ( ... ) statement, an out-of-line check constraint, after-alter script, comment,
		// then sequence and trigger. Nothing is written when the table proxy is null.
		TableProxyOraclev10g tableProxy = (TableProxyOraclev10g)storageDesign.getTableProxySet().getProxy(table.getObjectID());
		if (tableProxy!= null) {
			ColumnProxyOraclev10g columnProxy = (ColumnProxyOraclev10g)tableProxy.getColumnProxy(column.getObjectID());
			// Append the sequence for autoincrement columns
			if (column.isAutoIncrementColumn()) {
				// The sequence is written before the ADD statement that creates the column.
				appendAutoIncrementSequence(oldbuffer, column, prettyPrint);
			}
			appendBeforeAlterScript(oldbuffer, prettyPrint, table);
			// Now the column generation.
			StringBuffer buffer = new StringBuffer ();
			appendStringWithSpace(buffer, "ALTER");
			appendStringWithSpace(buffer, "TABLE");
			String formattedTableName = this.getTableName (obj);
			appendStringWithSpace(buffer, formattedTableName);
			appendStringWithSpace(buffer,"ADD");
			String advancedComment = buffer.toString()  +  storageDesign.getFormatedName(columnProxy);
			appendNewLine (buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, '(');
			appendNewLine(buffer, prettyPrint, 1);
			appendSpace(buffer);
			appendStringWithSpace(buffer, storageDesign.getFormatedName(columnProxy));
			String datatypeString = "";
			Datatype datatype = column.getDataType();
			// Object and collection types use the formatted long name of their proxy, with REF in
			// front for a reference to a structured type. A missing proxy falls back on the plain
			// datatype string below.
			if (datatype instanceof StructuredType || datatype instanceof CollectionType) {
				RelationalObjectProxy proxy = storageDesign.getProxy(datatype);
				if (proxy != null) {
					datatypeString = storageDesign.getFormatedLongNameDDL(proxy);
		
					if (column.isReference() && datatype instanceof StructuredType) {
						datatypeString = "REF " + datatypeString;
					}
				} 
			}
			if (datatypeString.equals("")) {
				// Example: UROWID becomes UROWID (4000) only when default settings are included in
				// DDL.
				datatypeString = column.getDatatypeString("Oracle Database 10g");
	
				// add the field size for UROWID when default settings are included in the DDL
				if (datatypeString.equals("UROWID")) {
					if (storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()) {
						datatypeString = datatypeString + " (4000)";
					} 
				}
			}
	
			appendDatatype (buffer, datatypeString, columnProxy, prettyPrint);
	
			if (tableProxy!= null) {
				appendColumnOptions (buffer, tableProxy, column, columnProxy, prettyPrint);
                appendInlineRefConstraint(buffer, column, columnProxy, prettyPrint);
                // Inline constraints are added with the flag true. LOB storage is looked up by the
                // column proxy's name and written only when it exists.
                CSSBCreateTableOraclev10g.appendColumnConstraints(buffer, column, columnProxy, true, prettyPrint);
         
				LobStorageOracle ls = tableProxy.getLobStorageForColumn(columnProxy.getName());
				if (ls != null) {
					CSSBCreateTableOraclev10g.appendLobStorage (buffer, ls, tableProxy, prettyPrint);
				}
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ')');
	
			// Type-specific clauses come after the closing parenthesis: XMLTYPE properties, VARRAY
			// or nested table properties for collections, and the substitutable clause for
			// structured types.
			if (datatype.toString().equals("XMLTYPE"))
			{
				appendXMLTypeColumnProps (buffer, columnProxy, prettyPrint);
			} 
			else if (datatype instanceof CollectionType) {
				CollectionType cdatatype = (CollectionType)datatype;
				if (cdatatype.isArrayType()) {
					// VARYING ARRAY
					appendVarrayColumnProp (buffer, columnProxy, prettyPrint);
				}
				else {
					//NESTED TABLE
					appendNestedTableColumnProp (buffer, columnProxy, prettyPrint);
				}
			} 
			else if (datatype instanceof StructuredType) {
				appendSubstitutableColumnClause (buffer, columnProxy, prettyPrint, true);
			}
			appendToBuffer(oldbuffer, buffer, advancedComment);
			appendNewLine(buffer, prettyPrint, 0);
			appendLineFinisher(buffer, prettyPrint);
			appendNewLine (buffer, prettyPrint, 0);
			appendToBuffer(oldbuffer, buffer, advancedComment);
	        getStatus().incrementAlterTable();
	        // An out-of-line check constraint refers to the column, so it follows the ADD
	        // statement.
	        appendOutOfLineConstraint (oldbuffer, column, columnProxy, formattedTableName, prettyPrint);
			appendAfterAlterScript(oldbuffer, prettyPrint, table);
			if (storageDesign.getDesign().getSettings().isGenerateCommentsInRDBMS()) 
			{
				appendCommentOnColumn(oldbuffer, formattedTableName, obj, columnProxy, prettyPrint);
			}  
			// Auto-increment columns get their sequence and trigger from the shared ssbAutoIncCol
			// helper, created on first use.
			if (column.isAutoIncrementColumn()) {
				// Append the sequence plus trigger for autoincrement columns
				if (ssbAutoIncCol == null) {
					ssbAutoIncCol = new SSBAutoIncrementColumnOracle(storageDesign);
					ssbAutoIncCol.setDDLGenerator(this.getDDLGenerator());
				}
				ssbAutoIncCol.appendAutoIncrementSequenceAndTrigger(oldbuffer, column, prettyPrint);
			}
		}
	}
	
	/** Append the out of line SQL of add constraints to the String Buffer
	 * @param  oldbuffer		current sql of the script
	 * @param  column			Column object 	
	 * @param columnProxy oracle version column proxy
	 * @param formattedTableName formatted table name
	 * @param prettyPrint whether to make reading easier with new lines and indentations	
	 */

	private void appendOutOfLineConstraint (StringBuffer oldbuffer, Column column,
		ColumnProxyOracle columnProxy, String formattedTableName, boolean prettyPrint){
		// Written only when the column generates its constraint in DDL and the design does not put
		// check constraints inline; an empty constraint text writes nothing.
		if (column.isGenerateConstraintInDDL() &&
				!column.getDesign().getSettings().isGenerateInlineColumnCC()) {
			String text = column.getConstraintsText(columnProxy.getStorageDesign().getFormatedName(columnProxy));
			if  (!"".equals(text))
			{
				StringBuffer buffer = new StringBuffer();
				appendNewLine (oldbuffer, prettyPrint, 0);
				appendStringWithSpace(buffer, "ALTER");
				appendStringWithSpace(buffer, "TABLE");
				appendStringWithSpace(buffer, formattedTableName);
				appendNewLine (buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "ADD");
				String cname = column.getConstraintName();
				// A name longer than the proxy's maximum, or starting with SYS_ in any case, is
				// dropped so the constraint is added unnamed. Example: a 31-character name with a
				// maximum of 30 gives CHECK ( ... ) without CONSTRAINT.
				if (cname.length() > columnProxy.getMaxNameLength() || cname.toUpperCase().startsWith("SYS_")) {
					// we can't write constraint names which are too long or are system generated
					cname = "";
				}
				if (cname.length() > 0) { 
					// don't output system generated constraint names
					appendNewLine (buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "CONSTRAINT");
					appendStringWithSpace(buffer, columnProxy.getStorageDesign().getFormatedName(cname));
				}
				appendStringWithSpace(buffer, "CHECK");
				appendString (buffer, '(');
				appendString(buffer, text);
				appendStringWithSpace(buffer, ')');
				
				CSSBCreateTableOraclev10g.appendConstraintState (buffer, columnProxy, prettyPrint);
				String advancedComments = "Alter Table " + formattedTableName + " Add Constraint "  + cname;
				appendToBuffer(oldbuffer, buffer, advancedComments);
				appendNewLine (buffer, prettyPrint, 0);
				// The statement ends with a literal semicolon instead of appendLineFinisher.
				buffer.append (';');
				appendNewLine (buffer, prettyPrint, 0);
				appendToBuffer(oldbuffer, buffer, "");
   		        getStatus().incrementAlterTable();
			}
		}
	}

	/** Append the SQL of virtual column definitions to the String Buffer
	 * @param  buffer		current sql of the line buffer
	 * @param tableProxy oracle version table proxy 	
	 * @param columnProxy oracle version column proxy
	 * @param prettyPrint whether to make reading easier with new lines and indentations	
	 */
	protected void appendVirtualColumnDefinition (StringBuffer buffer, TableProxyOraclev10g tableProxy, ColumnProxyOraclev11g columnProxy, boolean prettyPrint) {
		// no op
	}

	/**
	 * True only for a selection whose object is a Column; an argument that is not a
	 * CompareObjectSelection throws ClassCastException.
	 */
	public boolean canHandle(Object object) {
		if (((CompareObjectSelection)object).getObject() instanceof Column) {
			return true;
		}
		else {
			return false;
		}
	}
	
    /** get the table name
     * @param  column		CompareObjectSelection 	
     * @return String name of the table who own of the column
     */	
	public String getTableName(CompareObjectSelection column) {
		// Returns an empty string when the selection has no table node.
		CompareObjectSelection table = column.getTableNode();
		if (table != null) {
	    	return getFormattedTableName(table, storageDesign);
		}
		return "";
	}

    /**
     * Writes nothing in this class; appendModifyColumn calls it last for each column whose table
     * proxy exists.
     */
    public void processPhysicalproperties(StringBuffer oldbuffer,Object object, TableProxyOraclev10g tp, boolean prettyPrint) {
     // no op
    }
}
