/*
 * Builds a CREATE MATERIALIZED VIEW LOG statement for a MaterializedViewLogOracle and adds it to
 * the caller's buffer. doAppend writes the statement into a local buffer in a fixed order: the
 * prompt and CREATE header, then optional logging, tablespace, segment or storage, cache,
 * parallel, partition, WITH, new-values, purge and refresh clauses. It then passes the local
 * buffer, along with a snapshot of its header, to appendToBuffer. Segment and partition text are
 * produced by the 10g and 12c table exporters. The storageDesign field is set in doAppend and read
 * by appendCreateMaterializedViewLog, so that helper depends on doAppend running first.
 */
package oracle.dbtools.crest.exports.ddl.oracle.v9i;

import oracle.dbtools.crest.exports.ddl.oracle.AbstractSSBOracle;
import oracle.dbtools.crest.exports.ddl.oracle.v10g.SSBTableOraclev10g;
import oracle.dbtools.crest.exports.ddl.oracle.v12c.SSBTableOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.MaterializedViewLogOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.util.options.Settings;

/**
 * @description this class can export to DDL a given {@link MaterializedViewLogOracle} in Oracle Database 9i syntax
 *
 */
public class SSBMaterializedViewLogOraclev9i extends AbstractSSBOracle {
	
	/**
	 * Reassigned on every doAppend call from the log being exported, and then read when the header
	 * builds the log's formatted name.
	 */
	private StorageDesignOracle storageDesign;
	
	public SSBMaterializedViewLogOraclev9i() {
		super();
	}

	/**
	 * Objects of any other type are ignored, so nothing at all is appended for them.
	 */
	public void appendMViewLogDDL(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if (object instanceof MaterializedViewLogOracle) {
			doAppend(oldbuffer, object, prettyPrint);
		}
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		MaterializedViewLogOracle mvLog  = (MaterializedViewLogOracle)object;
		StringBuffer buffer = new StringBuffer();
		storageDesign  = (StorageDesignOracle)mvLog.getStorageDesign();
		Settings settings  = storageDesign.getDesign().getSettings();
		
		appendPrompt(buffer, mvLog, "MATERIALIZED VIEW LOG");
		// The comment goes into oldbuffer directly rather than into the local buffer that holds
		// the statement.
		appendComment(oldbuffer, mvLog);
		appendCreateMaterializedViewLog(buffer, mvLog);
		
		// Captures only the prompt and CREATE header, before any option clause, and is handed to
		// appendToBuffer at the end.
		String advancedComment = buffer.toString();

		// Only the exact values "YES" and "NO" produce a keyword, so a value such as "yes" emits
		// nothing.
		if (mvLog.getLogging() != null && settings.isIncludeLoggingInDDL()) {
			if (mvLog.getLogging().equals("YES")) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "LOGGING");
			} else if (mvLog.getLogging().equals("NO")) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "NOLOGGING");
			}
		}

		// The tablespace is skipped when it is null, empty, or disabled in the settings.
		if (mvLog.getTablespace() != null && settings.isIncludeTablespaceInDDL() && !mvLog.getTablespace().equals("")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "TABLESPACE");
			appendStringWithSpace(buffer, mvLog.getTablespace());
		}
		// When a segment object exists, the 10g table exporter writes its clause, and the
		// PCTFREE/STORAGE block below is skipped entirely.
		if(mvLog.getSegment() != null){
			SSBTableOraclev10g.appendSegment(buffer, mvLog.getSegment(), true, prettyPrint, null, "", mvLog.getStorageDesign());
		} else {
			if (settings.isIncludeStorageInDDL()) {
				if (mvLog.getPercentFree() != null && !mvLog.getPercentFree().equals("")) {
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, "PCTFREE");
					appendStringWithSpace(buffer, mvLog.getPercentFree());
				}

				if (mvLog.getPercentUsed() != null && !mvLog.getPercentUsed().equals("")) {
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, "PCTUSED");
					appendStringWithSpace(buffer, mvLog.getPercentUsed());
				}

				if (mvLog.getInitrans() != null && !mvLog.getInitrans().equals("")) {
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, "INITRANS");
					appendStringWithSpace(buffer, mvLog.getInitrans());
				}

				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "STORAGE");

				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, '(');
				// The extent getters must not return null here, because equals is called on their
				// results with no null check.
				if (!mvLog.getInitialExtent().equals("")) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "INITIAL");
					appendStringWithSpace(buffer, mvLog.getInitialExtent());
				}
				
				if (!mvLog.getNextExtent().equals("")) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "NEXT");
					appendStringWithSpace(buffer, mvLog.getNextExtent());
				}
				
				if (!mvLog.getMinExtent().equals("")) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "MINEXTENTS");
					appendStringWithSpace(buffer, mvLog.getMinExtent());
				}
				
				if (!mvLog.getMaxExtent().equals("")) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "MAXEXTENTS");
					appendStringWithSpace(buffer, mvLog.getMaxExtent());
				}
				
				if (!mvLog.getPercentIncrease().equals("")) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "PCTINCREASE");
					appendStringWithSpace(buffer, mvLog.getPercentIncrease());
				}

				if (!mvLog.getFreelists().equals("")) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "FREELISTS");
					appendStringWithSpace(buffer, mvLog.getFreelists());
				}

				if (!mvLog.getFreelistGroups().equals("")) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "FREELIST GROUPS");
					appendStringWithSpace(buffer, mvLog.getFreelistGroups());
				}
				
				// BUFFER_POOL is always written, with no preceding new line, whenever this storage
				// block runs.
				appendStringWithSpace(buffer, "BUFFER_POOL");
				appendStringWithSpace(buffer, mvLog.getBufferPool());
				
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, ')');
			}
		}

		// The cache and parallel getters must be non-null, and values other than the listed
		// strings emit nothing.
		if (mvLog.getCache().equals("No cache")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "NOCACHE");
		} else if (mvLog.getCache().equals("Cache")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "CACHE");
		}
		if (mvLog.getParallel().equals("NO")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "NOPARALLEL");
		} else if (mvLog.getParallel().equals("YES")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "PARALLEL");
			// For example, parallel "YES" with degree "4" yields "PARALLEL 4", while an empty
			// degree yields a bare PARALLEL.
			if (mvLog.getDegree() != null && !mvLog.getDegree().isEmpty()) {
				appendStringWithSpace(buffer, mvLog.getDegree());
			}
		}
		//Append Partition or subpartition info if any
		TableProxyOracle tp = mvLog.getLogTableProxy();
		// This uses the log table proxy, not getTableProxy, and the new 12c exporter needs the
		// storage design set before it lists the partitions.
		if(tp != null && tp.getPartitionList() != null){
			SSBTableOraclev12c ssb = new SSBTableOraclev12c();
			ssb.setStorageDesign(mvLog.getStorageDesign());
			ssb.appendPartitionList(buffer, tp, prettyPrint);
		}
		
		// The WITH keyword is opened only by primary key, sequence, rowid or a non-empty column
		// string, so an object-id or commit-SCN flag on its own adds nothing.
		if (mvLog.getPkLogged().equals("YES") || mvLog.getSequenceLogged().equals("YES")
				|| (mvLog.getColumns() != null && !mvLog.getColumns().isEmpty())
				|| mvLog.getRowIDLogged().equals("YES")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "WITH");

			// Each item after the first is preceded by a comma; for example, primary key plus
			// rowid gives "WITH PRIMARY KEY, ROWID".
			boolean needsComma = false;
			if (mvLog.getPkLogged().equals("YES")) {
				appendString(buffer, "PRIMARY KEY");
				needsComma = true;
			}
			if (mvLog.getSequenceLogged().equals("YES")) {
				if (needsComma) {
					appendString(buffer, ',');
				} else {
					needsComma = true;
				}
				appendString(buffer, ' ');
				appendString(buffer, "SEQUENCE");
			}
			if (mvLog.getRowIDLogged().equals("YES")) {
				if (needsComma) {
					appendString(buffer, ',');
				} else {
					needsComma = true;
				}
				appendString(buffer, ' ');
				appendStringWithSpace(buffer, "ROWID");
			}

			TableProxyOracle tableProxy = mvLog.getTableProxy();
			// With a table proxy present, OBJECT ID is written only if the proxy is based on a
			// structured type; with no proxy, the flag alone decides.
			if (tableProxy != null && !tableProxy.getBasedOnStructuredType().equals("")) {
				if (mvLog.getObjectIDLogged().equals("YES")) {
					if (needsComma) {
						appendString(buffer, ',');
					} else {
						needsComma = true;
					}
					appendString(buffer, ' ');
					appendStringWithSpace(buffer, "OBJECT ID");
				}
			} else if ((tableProxy == null) && mvLog.getObjectIDLogged().equals("YES")) {
				if (needsComma) {
					appendString(buffer, ',');
				} else {
					needsComma = true;
				}
				appendString(buffer, ' ');
				appendStringWithSpace(buffer, "OBJECT ID");
			}
			
			if(mvLog.isCommitSCN()){
				if (needsComma) {
					appendString(buffer, ',');
				} else {
					needsComma = true;
				}
				appendString(buffer, ' ');
				appendStringWithSpace(buffer, "COMMIT SCN");
			}

			// The column string takes precedence over getColumnNames, and only this branch starts
			// the column list on a new line.
			if (mvLog.getColumns() != null && !mvLog.getColumns().equals("")) {
				appendNewLine(buffer, prettyPrint, 1);
				String colNames = "";
				appendStringWithSpace(buffer, '(');
                colNames = mvLog.getColumns();
				appendStringWithSpace(buffer, colNames);
				appendStringWithSpace(buffer, ')');
			}
			else if ((mvLog.getColumnNames() != null) && (!mvLog.getColumnNames().isEmpty())) {
				String colNames = mvLog.getColumnNames();
				appendStringWithSpace(buffer, '(');
				appendStringWithSpace(buffer, colNames);
				appendStringWithSpace(buffer, ')');
			}
		}

		// Both the YES/NO and the Including/Excluding spellings are accepted, and any other value
		// writes no clause.
		if (mvLog.getNewValues().equals("NO") || mvLog.getNewValues().equals("Excluding")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "EXCLUDING NEW VALUES");
		} else if (mvLog.getNewValues().equals("YES") || mvLog.getNewValues().equals("Including")) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "INCLUDING NEW VALUES");
		}

		// A non-blank purge type always writes PURGE, but DEFERRED adds START WITH only when its
		// expression is present, and it then prefers NEXT over REPEAT INTERVAL.
		if (!mvLog.getPurgeType().trim().isEmpty()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "PURGE");
			if (mvLog.getPurgeType().equals("IMMEDIATE SYNCHRONOUS")) {
				appendStringWithSpace(buffer, "IMMEDIATE SYNCHRONOUS");
			} else if (mvLog.getPurgeType().equals("IMMEDIATE ASYNCHRONOUS")) {
				appendStringWithSpace(buffer, "IMMEDIATE ASYNCHRONOUS");
			} else if (mvLog.getPurgeType().equals("DEFERRED") &&
					(mvLog.getPurgeSWExpression() != null && !mvLog.getPurgeSWExpression().trim().isEmpty())) {
				appendStringWithSpace(buffer, "START WITH");
				appendStringWithSpace(buffer, mvLog.getPurgeSWExpression());
				if (mvLog.getPurgeNextExpression() != null && !mvLog.getPurgeNextExpression().isEmpty()) {
					appendStringWithSpace(buffer, "NEXT");
					appendStringWithSpace(buffer, mvLog.getPurgeNextExpression());
				} else if (mvLog.getPurgeRIExpression() != null && !mvLog.getPurgeRIExpression().isEmpty()) {
					appendStringWithSpace(buffer, "REPEAT INTERVAL");
					appendStringWithSpace(buffer, mvLog.getPurgeRIExpression());
				}
			}
		}
		
		// The new line is written even if no clause follows, for example SYNCHRONOUS with commit
		// SCN set or with an empty staging log name.
		if(!mvLog.getRefreshType().trim().isEmpty()){
			appendNewLine(buffer, prettyPrint, 1);
			if(mvLog.getRefreshType().equals("SYNCHRONOUS") && !mvLog.getRefreshSLName().isEmpty()){
				if(!mvLog.isCommitSCN()){
					appendStringWithSpace(buffer, "FOR SYNCHRONOUS REFRESH USING");
					appendStringWithSpace(buffer, mvLog.getRefreshSLName());
				}
				
			} else if(mvLog.getRefreshType().equals("FAST")){
				appendStringWithSpace(buffer, "FOR FAST REFRESH");
			} 
			
		}

		// The statement is terminated before it is merged into the caller's buffer together with
		// the header snapshot.
		appendLineFinisher(buffer, prettyPrint);
		appendToBuffer(oldbuffer, buffer, advancedComment);
	}

    /**
     * Depends on storageDesign having been set by the current doAppend call.
     */
    private void appendCreateMaterializedViewLog(StringBuffer buffer, MaterializedViewLogOracle mvLog){
    	appendCreate(buffer);
    	appendStringWithSpace(buffer, "MATERIALIZED");
    	appendStringWithSpace(buffer, "VIEW");
    	appendStringWithSpace(buffer, "LOG");
    	appendStringWithSpace(buffer, "ON");
    	appendStringWithSpace(buffer, storageDesign.getFormatedLongNameDDL(mvLog));
    }
    
	@Override
	public boolean canHandle(Object object) {
		// Uses the same type test as appendMViewLogDDL.
		return object instanceof MaterializedViewLogOracle;
	}

}
