/*
 * Generates Oracle CREATE INDEX statements as text from relational Index objects and their v10g
 * storage proxies, and from a JSON description. doAppend finds the index and its
 * IndexProxyOraclev10g, whichever of the two it is given, and stores the proxy's storage design in
 * the storageDesign field. It then writes, in order, CREATE [UNIQUE|BITMAP] INDEX name ON table, a
 * column or expression list, a spatial or domain INDEXTYPE clause, LOCAL or GLOBAL partition
 * clauses and physical attributes. Nearly every helper formats names and reads settings through
 * that shared field, so it must be set first, either by doAppend, by appendIndexForConstraint or
 * by setStorageDesign. Problems are written as SQL comment lines and counted through
 * incrementErrors.
 */
package oracle.dbtools.crest.exports.ddl.oracle.v10g;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.oracle.AbstractSSBOracle;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.IndexProxy;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.AbstractStorageObjectOracle;
import oracle.dbtools.crest.model.design.storage.oracle.FKProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LocalIndexProperties;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.HashPartitionOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexGlobalPartitionOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexGlobalPartitionsListOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexHashPartitionLobItemOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexHashPartitionLobItemSetOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexHashPartitionOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.ListPartitionOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.ListStorageTemplatePartitionOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.PartitionListOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.PartitionOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.PartitionSetOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.SegmentOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableSpaceOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.metadata.JSONToObjectTransformer;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Index DDL writer for the v10g storage model. The text helpers (appendStringWithSpace,
 * appendNewLine, appendToBuffer) and the error and create counters come from AbstractSSBOracle.
 */
public class SSBIndexOraclev10g extends AbstractSSBOracle {
	
	/**
	 * Design used for name formatting, settings lookups and local-index-property lookups. doAppend
	 * and appendIndexForConstraint overwrite it with each proxy's own design. getNewIndexDDL uses
	 * whatever design was set last.
	 */
	protected StorageDesignOraclev10g storageDesign;

	public SSBIndexOraclev10g(){
		
	}

	/**
	 * Accepts an Index or an IndexProxyOracle only when its generate flag is set. Every other
	 * object, including null (instanceof is false for null), returns false.
	 */
	@Override
	public boolean canHandle(Object object) {
		// Both checks are tried in turn, so the result does not depend on which of the two kinds
		// of object is passed.
		if (object instanceof Index) {
			Index index = (Index) object;
			if (index.isMarkedGenerate()){
				return true;
			}
		}
		if (object instanceof IndexProxyOracle) {
			IndexProxyOracle indexProxy = (IndexProxyOracle) object;
			if (indexProxy.isMarkedGenerate()) {
				return true;
			}
		}
		
		return false;
	} 

	/**
	 * Writes the full CREATE INDEX statement for one generated index. Comments, prompts and error
	 * lines go straight into oldbuffer. The statement itself is built in a scratch buffer and
	 * flushed through appendToBuffer.
	 */
	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		
		// Separate buffer for the statement, so its opening text can be captured as
		// advancedComment before the rest is appended.
		StringBuffer buffer = new StringBuffer();
		
		String advancedComment = "";
		
		// Both start as null. Which one gets filled first depends on whether the caller passed the
		// index or its proxy.
		Index index = null;
		IndexProxyOraclev10g indexProxy = null;		

		if(object instanceof Index){
			index = (Index)object;
			// This local storageDesign hides the field. It is used only to look up the proxy by
			// the index's object ID. The field is assigned later, from the proxy itself.
			StorageDesignOraclev10g storageDesign = (StorageDesignOraclev10g) getStorageDesign(object);
			indexProxy = (IndexProxyOraclev10g) storageDesign.getIndexProxySet().getProxy(index.getObjectID());
		}else if (object instanceof IndexProxyOraclev10g) {
			// When a proxy is passed, the index comes from the proxy's wrapped object.
			indexProxy = (IndexProxyOraclev10g)object;
			index = (Index) indexProxy.getObject();	
		}	
		
		// A null index, an OID key index, or an index with no proxy produces no text and changes
		// no counter.
		if (index == null) {
			
		}else if(index.isOidKey()){
			
		} else if (indexProxy != null) {
			// Set before any helper runs, because every helper below reads this field rather than
			// taking the design as a parameter.
			this.storageDesign = (StorageDesignOraclev10g) indexProxy.getStorageDesign();

			// An index needs at least one element or an index expression. With neither, an error
			// comment is written, the error count goes up, and no CREATE statement is produced.
			if (index.getElements().length <= 0 && !index.hasIndexExpression()) {
				//Error
				appendNewLine(oldbuffer, prettyPrint, 0);
				oldbuffer.append("-- Error - Index ");
				oldbuffer.append(storageDesign.getFormatedName(index));
				oldbuffer.append(" has no columns");
				appendNewLine(oldbuffer, prettyPrint, 0);
				incrementErrors();
				
			} else 	if (indexProxy.isMarkedGenerate()) {
				// The proxy's comment is used only when it was changed on the proxy. Otherwise the
				// index's own comment is written.
				if (indexProxy.isCommentChanged()) {
					appendComment(oldbuffer, indexProxy);
				} else {
					appendComment(oldbuffer, index);
				}

				// The name length check only reports a problem. The statement is still generated
				// with the over-long name, and one error is counted.
				String indName = indexProxy.getName();
				//Check if name is over maximum name length
				if (indName.length() > indexProxy.getMaxNameLength()) {
					// The error text goes to oldbuffer ahead of the statement, so it appears as a
					// comment line above the CREATE.
					appendNewLine(oldbuffer, prettyPrint, 0);
					appendStringWithSpace(oldbuffer, "--  ERROR: Index name length exceeds maximum allowed length(" + indexProxy.getMaxNameLength() + ")");
					appendNewLine(oldbuffer, prettyPrint, 0);
					incrementErrors();
				}

				//	append prompt
				appendNewLine(buffer, prettyPrint, 0);
				// The prompt is written into the scratch buffer, so it is flushed together with
				// the statement.
				appendPrompt(buffer, indexProxy, "INDEX");

				// UNIQUE is tested before BITMAP. A proxy with both flags set gets only UNIQUE.
				appendStringWithSpace(buffer, "CREATE");
				// Unique
				if (indexProxy.isUnique()){
					// Only the proxy's flag matters here, not any unique flag on the Index.
					appendStringWithSpace(buffer, "UNIQUE");
				}else if(indexProxy.getBitmapIndex()){
					appendStringWithSpace(buffer, "BITMAP");
				}
				
				appendStringWithSpace(buffer, "INDEX");
				
				appendStringWithSpace(buffer,storageDesign.getFormatedLongNameDDL( indexProxy));

				// Snapshot of "CREATE ... INDEX name" taken before the ON clause. Both
				// appendToBuffer calls below receive this same text.
				advancedComment = buffer.toString();

				//Append Table related information
				appendTable(buffer, indexProxy);

				//Append list 
				appendElementList(buffer, index, indexProxy, true);
				
				//If the table storage has Global or Local Partitions, than add them here for this index
				appendGlobalOrLocal(buffer,indexProxy,prettyPrint);

				// Storage and physical attributes are written only for a plain index: one that is
				// not spatial and has no index type. For example, a proxy with index type
				// CTXSYS.CONTEXT gets INDEXTYPE and PARAMETERS but no TABLESPACE or STORAGE.
				if (!index.isSpatialIndex() && indexProxy.getIndexType().equals("")) {
					appendIndexAttributes(buffer,indexProxy,prettyPrint);			
				}
				
				// The body is flushed first. The terminating newline and line finisher are then
				// appended and flushed in a second call, with the same advancedComment.
				appendToBuffer(oldbuffer, buffer, advancedComment);

				// Terminator step. appendLineFinisher decides the statement terminator for the
				// chosen print mode.
				appendNewLine(buffer, prettyPrint, 0);
				appendLineFinisher(buffer, prettyPrint);				
				appendToBuffer(oldbuffer, buffer, advancedComment);

				// Counted only on this successful path. Error and skip paths never increment the
				// create count.
				incrementCreateIndex();

			}
		}
		
	}
	
	/**
	 * Writes "ON" followed by the table proxy's formatted long DDL name, using the storageDesign
	 * field.
	 */
	private void appendTable(StringBuffer buffer,IndexProxy indexProxy){

		TableProxy tableProxy = indexProxy.getTableProxy();
		
		appendStringWithSpace(buffer, "ON");
		
		appendStringWithSpace(buffer,storageDesign.getFormatedLongNameDDL(tableProxy));
		
		
	}
	
	/**
	 * Writes either a parenthesised index expression or the column list. doAppend always passes
	 * true for prettyPrint, so the list is laid out on separate lines whatever the caller's
	 * setting.
	 */
	private void appendElementList(StringBuffer buffer,Index index,IndexProxyOraclev10g indexProxy,boolean prettyPrint){

		// for function based indices
		if (index.hasIndexExpression()) {
			// An expression takes precedence. It is written verbatim between parentheses and no
			// columns are emitted.
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, '(');
			appendNewLine(buffer, prettyPrint, 1);
			appendString(buffer, ' ');
			appendString(buffer, index.getIndexExpression());
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ')');
		}else {
		
		// Reused for each column in the loop below.
		ColumnProxy column = null;
	
		// Columns come from the proxy, not from the index elements. The proxy can therefore have
		// none even when doAppend's element check passed.
		ColumnProxy columns[] = indexProxy.getColumnProxies();
		
		appendNewLine(buffer, prettyPrint, 1);
		
		// With zero column proxies, a "-- No Columns" comment line is written. The parentheses
		// still follow, so the output is an empty "( )".
		if (columns.length < 1){
			appendStringWithSpace(buffer, "-- No Columns");
			appendNewLine(buffer, prettyPrint, 1);
		}
		appendStringWithSpace(buffer, '(');
		for (int i = 0; i < columns.length; i++) {
			// A comma goes before every column except the first. Columns A and B give "( A , B )",
			// spread over lines.
			if(i != 0){
				appendStringWithSpace(buffer, ',');
			}
			
			column = columns[i];
			appendNewLine(buffer, prettyPrint, 1);
			appendString(buffer, ' ');
			// The formatted name may gain a ".attribute" suffix below for spatial indexes.
			String columnName = this.storageDesign.getFormatedName(column);
			//for a spatial index on a structured type column, append the attribute of type SDO_GEOMETRY
			if(index.isSpatialIndex()){
				// Declared type of the column, checked below against StructuredType.
				Datatype colType = column.getDataType();
				// The SDO_GEOMETRY structured type is looked up by name only once and cached in
				// sType. Later columns, and later calls on this instance, reuse that same object.
				if(sType==null){
					sType = column.getDesign().getDataTypesDesign().getStructuredTypeSet().getByName("SDO_GEOMETRY");
				}
				// Only structured-type columns are expanded. A column whose type is not a
				// StructuredType keeps its plain name.
				if(colType instanceof StructuredType){
					StructuredType st = (StructuredType)colType;
					Iterator attrIt = st.getAllElements().iterator();
					while(attrIt.hasNext()){
						TypeElement te = (TypeElement)attrIt.next();
						// Identity comparison. Only an attribute whose type is the exact cached
						// object matches.
						if(te.getType() == sType){
							// The first matching attribute wins. A column LOC with an SDO_GEOMETRY
							// attribute GEOM becomes LOC.GEOM, with each part formatted
							// separately.
							columnName = columnName.concat(".").concat(this.storageDesign.getFormatedName(te));
							break;
						}
					}
				}
			}
			appendStringWithSpace(buffer, columnName);
			
			// Sort order (as reported by the index for this column) is written only for
			// non-spatial indexes without an index type. Spatial and domain columns carry no
			// ASC/DESC token.
			if (!index.isSpatialIndex()) {
				// An empty index type means a plain index. Any non-empty type suppresses the sort
				// order.
				if (indexProxy.getIndexType().equals("")){
					appendStringWithSpace(buffer, index.getColumnSortOrder(column));
				}
			}
		}
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, ')');
	
	}
		
	//Add Indexes types
		if (indexProxy != null) {
			// Spatial indexes get the MDSYS.SPATIAL_INDEX clause. Every other index goes to the
			// domain path, which writes nothing when the proxy has no index type.
			if (index.isSpatialIndex()) {
				appendSpatialIndex(buffer, index, indexProxy,prettyPrint);
			} else{
				appendDomainIndexProps(buffer, index ,indexProxy, prettyPrint);	
			}
		}
	}

	/**
	 * Writes "INDEXTYPE IS type" and an optional PARAMETERS('...') clause for a non-spatial index
	 * whose proxy has an index type. An empty type writes nothing.
	 */
	private void appendDomainIndexProps(StringBuffer buffer,Index index, IndexProxyOracle indexProxy,boolean prettyPrint) {
		// if not a spatial index
		if (!index.isSpatialIndex()) {
			// The index type string is expected non-null. An empty string marks a plain index.
			String type = indexProxy.getIndexType();
			//If Index has a type and not xmltype
			if (!type.equals("")) {
				// XMLINDEX and XDB.XMLINDEX (any case) are written exactly as stored. All other
				// type names go through getFormatedName.
				if (!(type.equalsIgnoreCase("XMLINDEX") || type.equalsIgnoreCase("XDB.XMLINDEX"))) {
					type = storageDesign.getFormatedName(type);
				}
				//Set Index Type
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "INDEXTYPE");
				appendStringWithSpace(buffer, "IS");
				appendStringWithSpace(buffer, type);
					// OO Index Parameters
				String params = indexProxy.getIndexDomainParameters();
				// An empty parameter string omits the PARAMETERS clause entirely.
				if (!params.equals("")) {
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, "PARAMETERS");
					appendString(buffer, '(');
					appendString(buffer, '\'');
					// Parameters are inserted verbatim between single quotes. For example, "sync
					// (on commit)" becomes PARAMETERS('sync (on commit)').
					appendString(buffer, params);
					appendString(buffer, '\'');
					appendStringWithSpace(buffer, ')');
				}
			}
		}
	}

	/**
	* Appends the INDEXTYPE and PARAMETERS clauses for a domain index type given by name.
	* @param buffer
	* @param domainType
	* @param params
	* @param prettyPrint
	*/
	private void appendDomainIndexProps(StringBuffer buffer, String domainType, String params, boolean prettyPrint) {
		
		// String variant used by getNewIndexDDL. The type name is written exactly as given for
		// every value, with no name formatting. Both arguments must be non-null, and an empty
		// string omits the matching clause.
		if (!domainType.equals("")) {
			if (!(domainType.equalsIgnoreCase("XMLINDEX") || domainType.equalsIgnoreCase("XDB.XMLINDEX"))) {
				
			}
			//Set Index Type
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "INDEXTYPE");
			appendStringWithSpace(buffer, "IS");
			appendStringWithSpace(buffer, domainType);
				// OO Index Parameters
			if (!params.equals("")) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "PARAMETERS");
				appendString(buffer, '(');
				appendString(buffer, '\'');
				appendString(buffer, params);
				appendString(buffer, '\'');
				appendStringWithSpace(buffer, ')');
			}
		}
	}

	/**
	 * Writes INDEXTYPE IS MDSYS.SPATIAL_INDEX, then a PARAMETERS list only when some setting
	 * differs from the tested defaults, then any LOCAL spatial partitions.
	 */
	private void appendSpatialIndex(StringBuffer buffer, Index index, IndexProxyOraclev10g indexProxy,boolean prettyPrint) {
		// Guards against a non-spatial index being passed. In that case nothing at all is written,
		// including partitions.
		if (index.isSpatialIndex()) {
			appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "INDEXTYPE");
				appendStringWithSpace(buffer, "IS");
				appendStringWithSpace(buffer, "MDSYS.SPATIAL_INDEX");

				// PARAMETERS is skipped only when every value is at its default: geodetic "YES",
				// no layer type, 2 dimensions, non-leaf not "YES", no tablespace, batch size 1000,
				// and no work tablespace. Changing any one of them, for example 3 dimensions,
				// makes the whole clause appear.
				if (!(index.getGeodetic().equals("YES") && (index.getLayerType() == null || ((index.getLayerType() != null) && (index.getLayerType().equals("")))) &&
					(index.getDimensionsNumber() == 2) && !indexProxy.getNonLeaf().equalsIgnoreCase("YES") && indexProxy.getTableSpace() == null &&
					(indexProxy.getBatchSize() == 1000) && indexProxy.getWorkTablespace() == null)) {
					//If Paramaters Are Set
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, "PARAMETERS");
					appendString(buffer, '(');
					appendString(buffer, '\'');
					
					// Geodetic is written only when not "YES". It is the one item with no
					// preceding appendSpace call, since it is first in the list.
					if (!index.getGeodetic().equals("YES")) {
						appendString(buffer, "geodetic");
						appendString(buffer, '=');
						appendString(buffer,Boolean.FALSE);
					}
					
					// A null or empty layer type is left out. Otherwise layer_gtype carries the
					// stored value unchanged.
					if((index.getLayerType() != null) && !(index.getLayerType().equals(""))) {
						appendSpace(buffer);
						appendString(buffer,"layer_gtype");
						appendString(buffer,'=');
						appendString(buffer,index.getLayerType());
					}
					
					// Example: dimensions 3 with all other defaults produces just the
					// sdo_indx_dims=3 item, preceded by the separator that appendSpace writes.
					if ( !(index.getDimensionsNumber() == 2)) {
						appendSpace(buffer);
						appendString(buffer,"sdo_indx_dims");
						appendString(buffer,'=');
						appendString(buffer,index.getDimensionsNumber());
					}
					
					// The batch size appears only when it differs from 1000, so 500 adds
					// sdo_dml_batch_size=500.
					if ( !(indexProxy.getBatchSize() == 1000)) {
						appendSpace(buffer);
						appendString(buffer,"sdo_dml_batch_size=");
						appendString(buffer,indexProxy.getBatchSize());
					}
					
					// The index-level tablespace goes inside the parameter string here, not as a
					// TABLESPACE clause. appendIndexAttributes is not reached for spatial indexes.
					if (indexProxy.getTableSpace() != null) {
						appendSpace(buffer);
						appendString(buffer,"tablespace=");
						appendStringWithSpace(buffer,storageDesign.getFormatedName(indexProxy.getTableSpace()));
					}
					
					// The work tablespace is formatted through the same name formatter as the
					// tablespace.
					if (indexProxy.getWorkTablespace() != null) {
						appendSpace(buffer);
						appendString(buffer,"work_tablespace=");
						appendStringWithSpace(buffer,storageDesign.getFormatedName(indexProxy.getWorkTablespace()));
					}
					
					// The non-leaf flag is compared case-insensitively, so "yes" also enables
					// sdo_non_leaf_tbl=TRUE.
					if (indexProxy.getNonLeaf().equalsIgnoreCase("YES")) {
						appendSpace(buffer);
						appendString(buffer,"sdo_non_leaf_tbl=TRUE");
					}
					
					// The quote and parenthesis close the single quoted parameter string opened
					// above.
					appendString(buffer, '\'');	
					appendStringWithSpace(buffer, ')');
				}
				// Runs whether or not PARAMETERS was written.
				appendSpatialIndexPartitions(buffer,indexProxy,prettyPrint);
			}
	}
	
	/**
	 * Spatial indexes write their own LOCAL clause, because their partitions need PARAMETERS
	 * strings instead of storage clauses. appendGlobalOrLocal returns early for them for this
	 * reason.
	 */
	private void appendSpatialIndexPartitions(StringBuffer buffer,IndexProxyOraclev10g indexProxy,boolean prettyPrint) {	
		
		
		// Only the "LOCAL" partitioning value (any case) triggers output. Global settings are
		// ignored for spatial indexes.
		if("LOCAL".equalsIgnoreCase(indexProxy.getIndexPartitioned())){			
			
			appendNewLine(buffer,prettyPrint,1);
			appendStringWithSpace(buffer,"LOCAL");
			
			// The table proxy is expected to be a v10g proxy, and the cast fails otherwise.
			TableProxyOraclev10g tableProxy = (TableProxyOraclev10g)indexProxy.getTableProxy();
			PartitionListOraclev10g partitionList = (PartitionListOraclev10g)tableProxy.getPartitionList();
			// A table without a partition list gets a bare LOCAL keyword.
			if(partitionList != null){
				appendSpatialPartitions(buffer,indexProxy,partitionList,prettyPrint);
			}
		}
		
	}
	
	/**
	 * Writes one PARTITION entry with a PARAMETERS string for each design partition that belongs
	 * to this table's partition list, in position order. Per-index overrides come from
	 * LocalIndexProperties.
	 */
	private void appendSpatialPartitions(StringBuffer buffer,IndexProxyOraclev10g indexProxy,PartitionListOraclev10g partitionList,boolean prettyPrint){
		// Candidates are taken from the whole design's partition set, not from the table. They are
		// narrowed to this table's list further down.
		PartitionSetOraclev10g partitionSet = ((StorageDesignOraclev10g)partitionList.getStorageDesign()).getPartitionSet();

		//Have to filter out so right one is added now.			
		PartitionOraclev10g partition = null;
		// Snapshot copied to an array so it can be sorted without touching the set.
		Object[] partitionsList = partitionSet.toArray();
		// Orders by position. Arrays.sort on objects is stable, so entries the comparator treats
		// as equal keep their set order.
		Arrays.sort(partitionsList,new PossitionComparator());
		
		// Copied into a list only to iterate the sorted order.
		List sortedList = new ArrayList();
		for(int i = 0; i < partitionsList.length; i++){
			sortedList.add(partitionsList[i]);
		}
		
		Iterator setIt = sortedList.iterator();
		boolean first = true;
		while(setIt.hasNext()){
			partition = (PartitionOraclev10g) setIt.next();
			// A partition matches when its owning list has the same object ID as the table's list,
			// compared ignoring case. Partitions with no list are skipped.
			if ((partition.getPartitionList() != null) && (partition.getPartitionList().getObjectID().equalsIgnoreCase(partitionList.getObjectID()))){
				// The opening parenthesis is written on the first match only. With no matches,
				// neither parenthesis is written.
				if(first){
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, '(');
					first = false;
				}else{
					buffer.append(',');
				}
				// Entries after the first are preceded by the bare comma added above.
				appendNewLine(buffer, prettyPrint, 2);
				appendStringWithSpace(buffer,"PARTITION");			
				String pName = partition.getName();
				String formattedPName = storageDesign.getFormatedName(partition);
								
				// A null result means no per-index overrides for this partition. The table
				// partition's own name is then used, and the parameter string holds only the
				// non-leaf flag at most.
				LocalIndexProperties lip = getPropsForIndex(indexProxy, partition);
				if (lip != null) {
					String lipPName = lip.getPartitionName();
					// A non-empty override name that differs from the partition name replaces it,
					// both for output and for the SYS_ check below.
					if (!("".equals(lipPName)) && !(pName.equals(lipPName))) {
						pName = lipPName;
						formattedPName = storageDesign.getFormatedName(lipPName);
					}
				}
				// Names starting with SYS_ (any case) are left out unless settings include system
				// names. "sys_p12" becomes SYS_P12 when upper-cased and is skipped, leaving just
				// the PARTITION keyword.
				if(!pName.toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()) {
					appendStringWithSpace(buffer,formattedPName);
				}
				
				appendNewLine(buffer, prettyPrint, 2);
				appendStringWithSpace(buffer,"PARAMETERS");
				
				// Unlike the index-level spatial case, every partition gets a PARAMETERS('...')
				// string, even an empty one.
				appendString(buffer,'(');
				appendString(buffer,'\'');
				// Tablespace, segment, work tablespace and layer type come only from the local
				// properties. Without them, only sdo_non_leaf_tbl can appear.
				if (lip != null) {
					if (lip.getTableSpace() != null) {
						appendString(buffer, "tablespace=");
						appendStringWithSpace(buffer,storageDesign.getFormatedName(lip.getTableSpace()));
					}
					
					SegmentOraclev10g indexSegment = (SegmentOraclev10g) lip.getSegment();
					// The segment contributes only when marked for generation. sdo_rdr_pctfree is
					// then always written, and initial and next only when positive.
					if ((indexSegment != null) && indexSegment.isMarkedGenerate()) {
						appendSpace(buffer);
						appendString(buffer,"sdo_rdr_pctfree=");
						appendString(buffer,(String.valueOf(indexSegment.getPCTFree())).trim());

						// Example: initial extent 65536 and next 0 gives initial=65536 with no
						// next item.
						if (indexSegment.getSCInitialExtent() > 0) {
							appendSpace(buffer);
							appendString(buffer,"initial=");
							appendString(buffer,String.valueOf(indexSegment.getSCInitialExtent()).trim());
						}
						if (indexSegment.getSCNextExtent() > 0) {
							appendSpace(buffer);
							appendString(buffer,"next=");
							appendString(buffer,String.valueOf(indexSegment.getSCNextExtent()).trim());
						}
						// pctincrease, minextents and maxextents are written for every generated
						// segment, with no default check.
						appendSpace(buffer);
						appendString(buffer,"pctincrease=");
						appendString(buffer,indexSegment.getSCPctIncrease());
						appendSpace(buffer);
						appendString(buffer,"minextents=");
						appendString(buffer,indexSegment.getSCMinExtents());
						appendSpace(buffer);
						appendString(buffer,"maxextents=");
						appendString(buffer,indexSegment.getSCMaxExtents());

					}

					// Written after the segment values, so it sits later in the same quoted
					// string.
					if (lip.getWorkTablespace() != null) {
						appendSpace(buffer);
						appendString(buffer,"work_tablespace=");
						appendStringWithSpace(buffer,storageDesign.getFormatedName(lip.getWorkTablespace()));
					}
					// The partition's layer type follows the same null-or-empty rule as at index
					// level.
					if ((lip.getLayerType() != null) && !(lip.getLayerType().equals(""))) {
						appendSpace(buffer);
						appendString(buffer,"layer_gtype=");
						appendString(buffer,lip.getLayerType());
					}
				}
				
				// The non-leaf flag is index-wide, so it is repeated in every partition's
				// parameter string.
				if (indexProxy.getNonLeaf().equalsIgnoreCase("YES")) {
					appendSpace(buffer);
					appendString(buffer,"sdo_non_leaf_tbl=TRUE");
				}	
				
				appendString(buffer,'\'');			
				appendString(buffer,')');
			}
		}
		// Closes the list only if at least one partition matched and opened it.
		if (!first){
			appendNewLine(buffer, prettyPrint, 1);
			appendString(buffer, ')');
		}
	}
	
	/**
	 * Chooses between LOCAL partitioning, which follows the table's partitions, and GLOBAL RANGE
	 * or HASH partitioning, which uses the index's own global partition list.
	 */
	private void appendGlobalOrLocal(StringBuffer buffer, IndexProxyOraclev10g indexProxy, boolean prettyPrint) {
		// May be null or any string. Only the exact values tested below, ignoring case, produce
		// output.
		String partitionType = indexProxy.getIndexPartitioned();
		// A null value fails this test and falls to the global branch, where it matches nothing
		// and returns.
		if ("LOCAL".equalsIgnoreCase(partitionType)) {
			// Spatial indexes already wrote LOCAL and their partitions with the INDEXTYPE clause.
			if (((Index) indexProxy.getObject()).isSpatialIndex()) {
				// Returning here keeps LOCAL from being written twice for spatial indexes.
				return;
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"LOCAL");
			// The table proxy is cast to the v10g type, so the table must be one for this path.
			appendPartitionList(buffer, indexProxy, (TableProxyOraclev10g)indexProxy.getTableProxy(),prettyPrint);
		} else {
			// Without a global partition list, a non-LOCAL index gets no partition clause at all.
			IndexGlobalPartitionsListOraclev10g globalPartitionList = (IndexGlobalPartitionsListOraclev10g)indexProxy.getIndexGlobalPartitionsList();
			// The list must exist even for a type string that then matches nothing.
			if (globalPartitionList != null) {
				String rangeOrHash = "";
				// "GLOBAL BY RANGE" maps to RANGE. Both hash variants map to HASH. Any other value
				// returns without writing anything.
				if ("GLOBAL BY RANGE".equalsIgnoreCase(partitionType)) {
					rangeOrHash="RANGE";
				} else if ("GLOBAL HASH PARTITIONED BY QUANTITY".equalsIgnoreCase(partitionType) ||
						"GLOBAL HASH PARTITIONED BY LIST".equalsIgnoreCase(partitionType)) {
					// Quantity and list hash forms share the HASH keyword but differ in how
					// partitions are listed below.
					rangeOrHash="HASH";
				} else {
					// Unrecognised partitioning values end here, before any text is written.
					return;
				}
				// The index is taken from the proxy, because only the proxy is passed in.
				Index index = (Index) indexProxy.getObject();
				// Same plain-index rule as for physical attributes: spatial and domain indexes get
				// no GLOBAL clause.
				if (!index.isSpatialIndex() && indexProxy.getIndexType().equals("")) {
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer,"GLOBAL");
					appendStringWithSpace(buffer,"PARTITION");
					appendStringWithSpace(buffer,"BY");
					appendStringWithSpace(buffer,rangeOrHash);
					appendStringWithSpace(buffer,'(');
					// Partition key columns are stored as IDs and resolved to formatted names by
					// the design.
					appendStringWithSpace(buffer,this.storageDesign.getFormatedColumnNamesFromIDs(globalPartitionList.getGlobalPartColumns()));
					appendStringWithSpace(buffer,')');
					
					// The partition type string is tested again to choose how the partitions
					// themselves are listed.
					if ("GLOBAL BY RANGE".equalsIgnoreCase(partitionType)) {
						appendGlobalRangePartitions(buffer, indexProxy, prettyPrint);
					} else if ("GLOBAL HASH PARTITIONED BY QUANTITY".equalsIgnoreCase(partitionType)) {
						
						// The quantity form names no partitions. It writes a count, plus optional
						// tablespace lists.
						appendNewLine(buffer, prettyPrint, 2);
					
						appendStringWithSpace(buffer,"PARTITIONS");
						// Example: quantity 4 writes PARTITIONS 4.
						appendStringWithSpace(buffer,globalPartitionList.getHashPQuantity());
						
						// An empty ID string means no STORE IN clause. Otherwise the IDs are
						// turned into formatted tablespace names.
						if (!"".equals(globalPartitionList.getHashPTableSpaces())) {
							
							appendNewLine(buffer, prettyPrint, 2);
							appendStringWithSpace(buffer,"STORE IN");
							appendStringWithSpace(buffer,'(');
	              			appendStringWithSpace(buffer,this.storageDesign.getFormatedTablespaceNamesFromIDs(globalPartitionList.getHashPTableSpaces()));
	              			appendStringWithSpace(buffer, ')');
						}

						// The overflow tablespace list follows the same empty-string rule.
						if (!"".equals(globalPartitionList.getIOTOverflowHashPTS())) {
							
							appendNewLine(buffer, prettyPrint, 2);
							appendStringWithSpace(buffer,"OVERFLOW");
							appendStringWithSpace(buffer,"STORE IN");
							appendStringWithSpace(buffer,'(');
							appendStringWithSpace(buffer,this.storageDesign.getFormatedTablespaceNamesFromIDs(globalPartitionList.getIOTOverflowHashPTS()));
	              			appendStringWithSpace(buffer, ')');
						}
					} else if ("GLOBAL HASH PARTITIONED BY LIST".equalsIgnoreCase(partitionType)) {
						appendGlobalHashPartitions(buffer, indexProxy, prettyPrint);
					}
				}
			}
		}		
	}
	
	/**
	 * Writes the range partitions of a global index as PARTITION name VALUES LESS THAN (...) with
	 * tablespace, segment and logging, sorted with SSBTableOraclev10g's global comparator.
	 */
	private void appendGlobalRangePartitions(StringBuffer buffer, IndexProxyOraclev10g indexProxy, boolean prettyPrint) {
		StorageObjectCollection globalPartitions = indexProxy.getGlobalPartitions();
		// Snapshot array used both for the type check and for sorting.
		Object[] partitionsArray = globalPartitions.toArray();

		// All or nothing. If any entry is not a global range partition, the method returns before
		// writing anything, so no parentheses appear.
		for (int i = 0; i < partitionsArray.length; i++) {
			if (!(partitionsArray[i] instanceof IndexGlobalPartitionOraclev10g)){
				return;
			}
		}

		// Sorting happens only after every entry has passed the type check.
		Arrays.sort(partitionsArray, new SSBTableOraclev10g.GlobalPossitionComparator());
		List sortedList = new ArrayList(partitionsArray.length);
		for (int i = 0; i < partitionsArray.length; i++) {
			sortedList.add(partitionsArray[i]);
		}

		Iterator it = sortedList.iterator();
		// Same first-entry pattern: opening parenthesis once, bare comma before each later entry.
		boolean first = true;
		IndexGlobalPartitionOraclev10g globalPartition;
		while (it.hasNext()) {
			globalPartition = (IndexGlobalPartitionOraclev10g) it.next();
			if (first) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, '(');
				first = false;
			} else {
				buffer.append(',');
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "PARTITION");
			// SYS_ names are dropped unless system names are included, as in the local partition
			// writers.
			if(!globalPartition.getName().toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()) {
				appendStringWithSpace(buffer, storageDesign.getFormatedName(globalPartition));
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "VALUES LESS THAN");
			appendStringWithSpace(buffer, '(');
			// The boundary value list is written verbatim inside the parentheses.
			appendStringWithSpace(buffer,globalPartition.getValueList());
			appendStringWithSpace(buffer, ')');
			// The tablespace needs both a value and the include-tablespace setting.
			if ((globalPartition.getTableSpace() != null) && this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()) {
				appendStringWithSpace(buffer, "TABLESPACE");
				appendStringWithSpace(buffer, storageDesign.getFormatedName(globalPartition.getTableSpace()));
			}
			// The partition's segment goes through appendSegment, which itself writes nothing for
			// a null or non-generated segment.
			SegmentOraclev10g storageSegment = (SegmentOraclev10g) globalPartition.getSegment();
			appendSegment(buffer, storageSegment, prettyPrint, 2);
			// Logging appears only when the design is open and logging is included. Values other
			// than YES/NO write nothing.
			if (storageDesign.isOpen() && this.storageDesign.getDesign().getSettings().isIncludeLoggingInDDL()) {
				if ("YES".equalsIgnoreCase(globalPartition.getLogging())) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "LOGGING");
				} else if ("NO".equalsIgnoreCase(globalPartition.getLogging())) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer, "NOLOGGING");
				}
			}
		}
		if (!first) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ')');
		}
	}
	
	/**
	 * Lists global hash partitions in collection order. Entries that are not hash partitions are
	 * skipped one by one, so the clause can still be written.
	 */
	private void appendGlobalHashPartitions(StringBuffer buffer, IndexProxyOraclev10g indexProxy, boolean prettyPrint) {
		
		// No sorting here, unlike the range writer, so the output follows the collection's own
		// order.
		Iterator it = indexProxy.getGlobalPartitions().iterator();
		boolean first = true;
		Object partition;
		IndexHashPartitionOraclev10g hashPartition;
		while (it.hasNext()){
			partition = it.next();
			// Skipping keeps later hash partitions. Without them, no parentheses are written.
			if (partition instanceof IndexHashPartitionOraclev10g){
				hashPartition = (IndexHashPartitionOraclev10g) partition;
				if (first) {
					appendNewLine(buffer, prettyPrint, 1);
					appendStringWithSpace(buffer, '(');
					first = false;
				} else {
					buffer.append(',');
				}
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, "PARTITION");
				// The SYS_ name rule is the same as in the other partition writers.
				if(!hashPartition.getName().toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()){
					appendStringWithSpace(buffer, storageDesign.getFormatedName(hashPartition));
				}
				// Both the tablespace and the overflow tablespace are gated by the
				// include-tablespace setting.
				if(this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()){
					if (hashPartition.getTableSpace() != null){
						appendStringWithSpace(buffer, "TABLESPACE");
						appendStringWithSpace(buffer, storageDesign.getFormatedName(hashPartition.getTableSpace()));
					}
					if ((hashPartition.getOverflowTableSpace() != null)){
						appendStringWithSpace(buffer, "OVERFLOW");
						appendStringWithSpace(buffer, "TABLESPACE");
						appendStringWithSpace(buffer, storageDesign.getFormatedName(hashPartition.getOverflowTableSpace()));
					}	
				}
				// LOB storage clauses for this partition follow its tablespace clauses.
				appendHashPLobItems(buffer, hashPartition, prettyPrint);
			}
		}
		if (!first) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ')');
		}
	}
	
	/**
	 * Finds every LOB item in the partition's design that points at this hash partition, and
	 * writes a LOB storage clause on its own line for each.
	 */
	private void appendHashPLobItems(StringBuffer buffer, IndexHashPartitionOraclev10g hashPartition, boolean prettyPrint) {

		// The whole design set is scanned for each partition, so the cost grows with both the
		// number of partitions and the number of LOB items.
		IndexHashPartitionLobItemSetOraclev10g hashPLobItemSet = ((StorageDesignOraclev10g) hashPartition.getStorageDesign()).getIndexHashPartitionLobItemSet();

		IndexHashPartitionLobItemOraclev10g hashPLobItem = null;
		Iterator setIt = hashPLobItemSet.iterator();
		while(setIt.hasNext()){
			hashPLobItem = (IndexHashPartitionLobItemOraclev10g) setIt.next();
			// Items are matched by the partition's object ID, ignoring case. Items with no
			// partition are skipped.
			if ((hashPLobItem.getIndexHashPartition() != null) &&
					(hashPLobItem.getIndexHashPartition().getObjectID().equalsIgnoreCase(hashPartition.getObjectID()))){

				appendNewLine(buffer, prettyPrint, 2);
				appendLobPartitioningStorage(buffer, hashPLobItem, hashPLobItem.getLobColumn(), "", hashPLobItem.getTableSpace(),prettyPrint);
			}
		}
	}
	
	/**
	 * Writes LOB ( column ) STORE AS followed by an optional segment name and an optional (
	 * TABLESPACE ts ).
	 */
	private void appendLobPartitioningStorage(StringBuffer buffer, StorageObject lobObject, ColumnProxy columnProxy, String lobSegName, TableSpaceOracle tableSpace, boolean prettyPrint) {
		appendStringWithSpace(buffer, "LOB");
		appendStringWithSpace(buffer, '(');

		// A missing column still produces the clause, with an error comment inside it. One error
		// is counted.
		if (columnProxy != null){
			appendStringWithSpace(buffer,this.storageDesign.getFormatedName(columnProxy));
		} else {
			appendNewLine(buffer, prettyPrint, 0);
			buffer.append("--  ERROR: Lob ");
			buffer.append(lobObject.getName());
			buffer.append(" has no Column specified");
			incrementErrors();
			
		}
		
		appendStringWithSpace(buffer, ')');
		appendStringWithSpace(buffer, "STORE AS");
		// Segment name choice: an explicit lobSegName wins. Otherwise the LOB object's name is
		// used only when there is no tablespace. appendHashPLobItems always passes an empty
		// lobSegName.
		if (!lobSegName.equalsIgnoreCase(""))
			appendStringWithSpace(buffer, this.storageDesign.getFormatedName(lobSegName));
		else if (tableSpace == null){
			appendStringWithSpace(buffer, this.storageDesign.getFormatedName(lobObject));
		}
		// The tablespace block also needs the include-tablespace setting, giving for example STORE
		// AS ( TABLESPACE TS1 ).
		if (tableSpace != null && this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()){
			appendStringWithSpace(buffer, '(');
			appendStringWithSpace(buffer, "TABLESPACE");
			appendStringWithSpace(buffer, this.storageDesign.getFormatedName(tableSpace));
			appendStringWithSpace(buffer, ')');
		}
	}
	
	/**
	 * Writes PCTFREE, INITRANS, MAXTRANS and a STORAGE ( ... ) block for a segment, each part
	 * gated by design settings. The indent applies when pretty printing.
	 */
	protected void appendSegment(StringBuffer buffer, SegmentOraclev10g segment, boolean prettyPrint, int indent){
		// Nothing at all is written for a null segment, a segment not marked for generation, or
		// when storage output is turned off.
		if (segment != null && segment.isMarkedGenerate() && this.storageDesign.getDesign().getSettings().isIncludeStorageInDDL())
		{
			// PCTFREE is written as stored, with no default comparison.
			if (this.storageDesign.getDesign().getSettings().isIncludePctFreeInDDL()){
				appendNewLine(buffer, prettyPrint, indent);
				appendStringWithSpace(buffer, "PCTFREE");
				appendStringWithSpace(buffer, segment.getPCTFree());
			}
			
			if (this.storageDesign.getDesign().getSettings().isIncludeInitransInDDL()){
				// INITRANS above 2 is always written. Otherwise the default value 2 is written
				// only when default settings are included. For example, initrans 1 with defaults
				// off writes nothing.
				if (segment.getInitrans() > 2){
					appendNewLine(buffer, prettyPrint, indent);
					appendStringWithSpace(buffer, "INITRANS");
					appendStringWithSpace(buffer, segment.getInitrans());
				}else if (this.storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()){
					appendNewLine(buffer, prettyPrint, indent);
					appendStringWithSpace(buffer, "INITRANS");
					appendStringWithSpace(buffer, "2");
				}
				
				// MAXTRANS is left out whenever the current design is a v11g design. Otherwise a
				// value above 2 is written, or 255 as the default.
				if ( !(this.storageDesign instanceof StorageDesignOraclev11g)){
					if (segment.getMaxTrans() > 2){
						appendNewLine(buffer, prettyPrint, indent);
						appendStringWithSpace(buffer, "MAXTRANS");
						appendStringWithSpace(buffer, segment.getMaxTrans());
					}else if (this.storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()){
						appendNewLine(buffer, prettyPrint, indent);
						appendStringWithSpace(buffer, "MAXTRANS");
						appendStringWithSpace(buffer, "255");
					}
				}
			}
			
			// STORAGE ( is written before knowing whether any property follows. It is removed
			// again at the end if none did.
			appendNewLine(buffer, prettyPrint, indent);
			appendStringWithSpace(buffer, "STORAGE");
			appendStringWithSpace(buffer, '(');
			appendNewLine(buffer, prettyPrint, indent+1);
			// Becomes true once any storage property is written, and decides whether the block is
			// closed or cut out.
			boolean props = false;
			// INITIAL and NEXT need a positive value and their setting. The remaining properties
			// need only their setting.
			if (segment.getSCInitialExtent() > 0  && this.storageDesign.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
				appendStringWithSpace(buffer, "INITIAL");
				appendStringWithSpace(buffer, segment.getSCInitialExtent());
				appendNewLine(buffer, prettyPrint, indent+1);
				props = true;
			}
			if (segment.getSCNextExtent() > 0  && this.storageDesign.getDesign().getSettings().isIncludeNextExtentInDDL()) {
				appendStringWithSpace(buffer, "NEXT");
				appendStringWithSpace(buffer, segment.getSCNextExtent());
				appendNewLine(buffer, prettyPrint, indent+1);
				props = true;
			}
			// PCTINCREASE, MINEXTENTS and MAXEXTENTS carry no value check. Each is written
			// whenever its setting is on.
			if (this.storageDesign.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
				appendStringWithSpace(buffer, "PCTINCREASE");
				appendStringWithSpace(buffer, segment.getSCPctIncrease());
				appendNewLine(buffer, prettyPrint, indent+1);
				props = true;
			}
			if (this.storageDesign.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
				appendStringWithSpace(buffer, "MINEXTENTS");
				appendStringWithSpace(buffer, segment.getSCMinExtents());
				appendNewLine(buffer, prettyPrint, indent+1);
				props = true;
			}
			if (this.storageDesign.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
				appendStringWithSpace(buffer, "MAXEXTENTS");
				appendStringWithSpace(buffer, segment.getSCMaxExtents());
				appendNewLine(buffer, prettyPrint, indent+1);
				props = true;
			}

			if (this.storageDesign.getDesign().getSettings().isIncludeFreeListsInDDL()) {
				appendStringWithSpace(buffer, "FREELISTS");
				appendStringWithSpace(buffer, segment.getSCFreeLists());
				appendNewLine(buffer, prettyPrint, indent+1);
				props = true;
			}
			if (this.storageDesign.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
				appendStringWithSpace(buffer, "FREELIST");
				appendStringWithSpace(buffer, "GROUPS");
				appendStringWithSpace(buffer, segment.getSCFreelistGroups());
				appendNewLine(buffer, prettyPrint, indent+1);
				props = true;
			}

			// BUFFER_POOL has no trailing newline, so the closing parenthesis follows it directly.
			if (this.storageDesign.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
				appendStringWithSpace(buffer, "BUFFER_POOL");
				appendStringWithSpace(buffer, segment.getSCBufferPool());
				props = true;
			}
			// The block is closed only when at least one property was written.
			if(props){
				appendStringWithSpace(buffer, ')');
			}else{
				// With no properties, everything from the last "STORAGE (" to the end of the
				// buffer is cut, including the newline written after it. PCTFREE, INITRANS and
				// MAXTRANS stay. replace edits the same buffer in place.
				buffer = buffer.replace(buffer.lastIndexOf("STORAGE ("),buffer.length(),"");
			}
		}
	}

	
	/**
	 * Orders partitions by ascending position. Example: positions 3 and 1 compare as 1, so the
	 * position-1 partition sorts first.
	 */
	static class PossitionComparator  implements Comparator{
	   /**
	    * Two PartitionOraclev10g or two ListPartitionOraclev10g are compared by position. Any
	    * mixed or other pairing counts as equal.
	    */
	   public int compare(Object one, Object two) {
	   	//both partitions or both list partitions
	   	if(one instanceof PartitionOraclev10g && two instanceof PartitionOraclev10g){
	    		if (((PartitionOraclev10g)one).getPosition() > ((PartitionOraclev10g)two).getPosition()){
	    			return 1;
	    		}else if (((PartitionOraclev10g)one).getPosition() < ((PartitionOraclev10g)two).getPosition()){
	    			return -1;
	    		}else{
	    			return 0;
	    		}
	    	}else if (one instanceof ListPartitionOraclev10g && two instanceof ListPartitionOraclev10g){
	    		if (((ListPartitionOraclev10g)one).getPosition() > ((ListPartitionOraclev10g)two).getPosition()){
	    			return 1;
	    		}else if (((ListPartitionOraclev10g)one).getPosition() < ((ListPartitionOraclev10g)two).getPosition()){
	    			return -1;
	    		}else{
	    			return 0;
	    		}
	    	}else{
	    		// Returning 0 for mixed types lets the stable sort keep their original relative
	    		// order.
	    		return 0;
	    	} 
	   		
	    }
	}
	
	/**
	 * Writes the physical attributes of a plain index: tablespace, storage, logging, ONLINE,
	 * COMPUTE STATISTICS, compression, sort options, INVISIBLE and parallel. Each starts a new
	 * line with NEWLINE and four spaces, whatever prettyPrint is.
	 */
	private void appendIndexAttributes(StringBuffer buffer,IndexProxyOraclev10g indexProxy, boolean prettyPrint) {
		TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy();
		// The table counts as temporary when its flag is "YES" in any case. Temporary tables get
		// no tablespace, storage, logging or parallel clauses.
		boolean temporaryTable = tableProxy.getTemporary().equalsIgnoreCase("YES") ? true : false;

		
		// TABLESPACE needs both a value and the include-tablespace setting. The segment then
		// follows.
		if (!temporaryTable) {
			if (indexProxy.getTableSpace() != null && this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()) {
				buffer.append(NEWLINE).append("    ");
				appendStringWithSpace(buffer,"TABLESPACE");
				appendStringWithSpace(buffer,storageDesign.getFormatedName(indexProxy.getTableSpace()));
			}

			// appendSegment is called with indent 1 and skips a null or non-generated segment.
			SegmentOraclev10g storageSegment = (SegmentOraclev10g)indexProxy.getSegment();
			appendSegment(buffer, storageSegment, prettyPrint, 1);	
		}
		
		// When the design is not open, only the tablespace and segment parts above can appear.
		if (storageDesign.isOpen()) {
			// Logging follows the same YES/NO rule as elsewhere. Any other value writes nothing.
			if (!temporaryTable && this.storageDesign.getDesign().getSettings().isIncludeLoggingInDDL()) {	
				if ("YES".equalsIgnoreCase(indexProxy.getLogging())) {
					buffer.append(NEWLINE).append("    ");
					appendStringWithSpace(buffer,"LOGGING");
				} else if ("NO".equalsIgnoreCase(indexProxy.getLogging())) {
					buffer.append(NEWLINE).append("    ");
					appendStringWithSpace(buffer,"NOLOGGING");
				}
			}
			// ONLINE and COMPUTE STATISTICS are written only when their values are "YES" (any
			// case). They have no default counterpart.
			if ("YES".equalsIgnoreCase(indexProxy.getOnline())) {
				buffer.append(NEWLINE).append("    ");
				appendStringWithSpace(buffer,"ONLINE");
			}

			// COMPUTE STATISTICS is also written for temporary tables, since it is outside the
			// temporary check.
			if ("YES".equalsIgnoreCase(indexProxy.getComputeStatistics()) ) {
				buffer.append(NEWLINE).append("    ");
				appendStringWithSpace(buffer,"COMPUTE STATISTICS");
			}
			
			// A positive compress value gives COMPRESS n, so 2 gives COMPRESS 2. Zero or less
			// gives NOCOMPRESS, but only when default settings are included.
			if (indexProxy.getCompress() > 0 ) {
				buffer.append(NEWLINE).append("    ");
				appendStringWithSpace(buffer,"COMPRESS");
				appendStringWithSpace(buffer, indexProxy.getCompress());
			} else if (this.storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()) {
				buffer.append(NEWLINE).append("    ");
				appendStringWithSpace(buffer,"NOCOMPRESS");
			}
			
			// Sort options are skipped for bitmap indexes.
			if (indexProxy.getBitmapIndex()==false) {
				// "NO" gives NOSORT. "REVERSE" gives REVERSE, with SORT before it only when
				// defaults are included. Any other value gives SORT only with defaults.
				if ("NO".equalsIgnoreCase(indexProxy.getSortedRows())) {
					buffer.append(NEWLINE).append("    ");
					appendStringWithSpace(buffer, "NOSORT");
				} else if ("REVERSE".equalsIgnoreCase(indexProxy.getSortedRows())) {
					buffer.append(NEWLINE).append("    ");
					if (this.storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL())
						appendStringWithSpace(buffer,"SORT");
					appendStringWithSpace(buffer,"REVERSE");
				} else if (this.storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()) {
					buffer.append(NEWLINE).append("    ");
					appendStringWithSpace(buffer, "SORT");
				}
			}
			// INVISIBLE is written only under a v11g design, on the current line with no newline
			// before it.
			if ((indexProxy.getInvisible().equalsIgnoreCase("YES")) && (storageDesign instanceof StorageDesignOraclev11g)) {
				appendStringWithSpace(buffer, "INVISIBLE");
			}
			
			
			// Parallel options are left out for temporary tables. A "YES" flag writes PARALLEL
			// plus any non-empty degree. Otherwise NOPARALLEL is written, but only with defaults.
			if (!temporaryTable) {
				// The degree string is written as stored, for example PARALLEL 4.
				if ("YES".equalsIgnoreCase(indexProxy.getParallel())) {
					buffer.append(NEWLINE).append("    ");
					appendStringWithSpace(buffer,"PARALLEL");
					// An empty degree leaves a bare PARALLEL keyword.
					if (!"".equalsIgnoreCase(indexProxy.getDegree())) {
						appendStringWithSpace(buffer,indexProxy.getDegree());
					}
				} else if (this.storageDesign.getDesign().getSettings().isIncludeDefaultSettingsInDDL()) {
					buffer.append(NEWLINE).append("    ");
					appendStringWithSpace(buffer, "NOPARALLEL");
				}
			}
			
		}


	}	

	/**
	 * Writes the partition clauses that follow LOCAL, derived from the table's partition list,
	 * with per-index overrides from LocalIndexProperties.
	 */
	public void appendPartitionList(StringBuffer buffer, IndexProxyOracle indexProxy, TableProxyOracle tableProxy, boolean prettyPrint) {

		// The table's list is cast to the v10g list type.
		PartitionListOraclev10g partitionList = (PartitionListOraclev10g)tableProxy.getPartitionList();
		
		// No partition list means nothing follows LOCAL.
		if (partitionList != null) {
			String partitionType = partitionList.getPartitionType();
			String subpartitionType = partitionList.getSubpartitionType();

			// Both type strings must be non-null. Hash by quantity, or any hash subpartitioning,
			// adds STORE IN with the index's subpartition tablespace list when that list is not
			// empty.
			if (partitionType.equalsIgnoreCase("HASH BY QUANTITY") || subpartitionType.equalsIgnoreCase("HASH")) {
				String subPartitionTableSpaceIDs = indexProxy.getHashSubPartitionsTableSpaces();
				if (!("".equals(subPartitionTableSpaceIDs))) {
					appendStringWithSpace(buffer,"STORE IN");
					appendStringWithSpace(buffer,'(');
              		appendStringWithSpace(buffer,this.storageDesign.getFormatedTablespaceNamesFromIDs(subPartitionTableSpaceIDs));
              		appendStringWithSpace(buffer, ')');
              	}
			}

			// Any non-empty subpartition type makes range and composite partitions also list their
			// subpartitions.
			boolean composite = !subpartitionType.equals("");
			// Range and both composite types share one writer. Hash-by-list and list have their
			// own. Any other type writes only the optional STORE IN above.
			if ("RANGE".equalsIgnoreCase(partitionType)
					|| "COMPOSITE BY HASH".equalsIgnoreCase(partitionType)
					|| "COMPOSITE BY LIST".equalsIgnoreCase(partitionType)) {
				appendPartitions(buffer, indexProxy, partitionList, composite, prettyPrint);
			} else if ("HASH BY LIST OF PARTITIONS".equalsIgnoreCase(partitionType)) {
				appendHashPartitions(buffer, partitionList, indexProxy, prettyPrint);
			} else if ("LIST".equalsIgnoreCase(partitionType)) {
				appendListPartitions(buffer, partitionList, indexProxy, prettyPrint);
			}			
		}
	}
	
	/**
	 * Writes one PARTITION entry for each list partition of the table, with segment, tablespace,
	 * logging, key compression and subpartitions taken from that partition's local index
	 * properties.
	 */
	protected void appendListPartitions(StringBuffer buffer, PartitionListOraclev10g partitionList, IndexProxyOracle indexProxy,boolean prettyPrint) {
		TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy();
		// Partitions come from the table proxy, in collection order.
		StorageObjectCollection partitions = tableProxy.getPartitions();
		
		Iterator it = partitions.iterator();
		boolean first = true;
		while(it.hasNext()){
			// Every entry must be a ListPartitionOraclev10g. Any other type stops the loop with a
			// ClassCastException.
			ListPartitionOraclev10g partition = (ListPartitionOraclev10g) it.next();
			if (first) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, '(');
				first = false;
			} else {
				appendStringWithSpace(buffer, ',');
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"PARTITION");
			String pName = partition.getName();
			String formattedPName = storageDesign.getFormatedName(partition);
			// The override rules for name and SYS_ filtering match the other partition writers.
			LocalIndexProperties lip = getPropsForIndex(indexProxy, partition);
			if (lip != null) {
				String lipPName = lip.getPartitionName();
				if (!("".equals(lipPName)) && !(pName.equals(lipPName))) {
					pName = lipPName;
					formattedPName = storageDesign.getFormatedName(lipPName);
				}
			}
			// The SYS_ test uses the override name when one was applied.
			if(!pName.toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()) {
				appendStringWithSpace(buffer,formattedPName);
			}
			
			if (lip != null) {
				// The tablespace is cast to the v10g tablespace type.
				TableSpaceOraclev10g ts = (TableSpaceOraclev10g)lip.getTableSpace();
				String logging = lip.getLogging();
				SegmentOraclev10g indexSegment = (SegmentOraclev10g) lip.getSegment(); 

				// Write the segment
				if (indexSegment != null) {
					// The segment comes before the tablespace here, which is the reverse of the
					// global range writer.
					appendSegment(buffer, indexSegment, prettyPrint, 2);
				}

				// A tablespace on the local properties wins. Otherwise the segment's own
				// tablespace is used, and only when the include-tablespace setting is on.
				if (this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()) {		
					if (ts != null) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"TABLESPACE");
						appendStringWithSpace(buffer, storageDesign.getFormatedName(ts));
					} else {
						// Fallback used only when the local properties have no tablespace.
						if ((indexSegment != null) && (indexSegment.getTableSpace() != null)) {
							appendNewLine(buffer, prettyPrint, 2);
							appendStringWithSpace(buffer,"TABLESPACE");
							appendStringWithSpace(buffer, storageDesign.getFormatedName(indexSegment.getTableSpace()));
						}
					}
				}

				// Logging follows the same YES/NO rule as elsewhere. Any other value writes
				// nothing.
				if (this.storageDesign.getDesign().getSettings().isIncludeLoggingInDDL()) {
					if ("YES".equalsIgnoreCase(logging)) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"LOGGING");
					} else if ("NO".equalsIgnoreCase(logging)) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"NOLOGGING");
					}
				}
				// Key compression per partition is written only when the index itself compresses
				// (value above 0). YES gives COMPRESS and NO gives NOCOMPRESS.
				if (indexProxy.getCompress() > 0) {
					if ("YES".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"COMPRESS");
					} else if ("NO".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"NOCOMPRESS");
					}
				}
			}
			// The subpartition tablespace IDs default to empty when there are no local properties.
			if (!partitionList.getSubpartitionType().equals("")) {
				String tablespaceIDs = "";
				
				if (lip != null) {
					tablespaceIDs = lip.getHashSubPartitionsTableSpaces();
				}
				// appendIndexSubPartitions acts only on PartitionOraclev10g instances and writes
				// nothing for other partition types.
				appendIndexSubPartitions(buffer, indexProxy, partitionList, partition, tablespaceIDs, prettyPrint);
			}
		}
		if (!first){
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,')');
		}
	}
	
	//For Partition
	protected void appendHashPartitions(StringBuffer buffer, PartitionListOraclev10g partitionList, IndexProxyOracle indexProxy,boolean prettyPrint) {
		// Hash partitions get a name, a tablespace and, under v11g only, key compression. There is
		// no segment or logging.
		TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy();
		StorageObjectCollection partitions = tableProxy.getPartitions();
	
		Iterator it = partitions.iterator();
		boolean first = true;
		while(it.hasNext()) {
			// Every table partition must be a HashPartitionOraclev10g for this cast to succeed.
			HashPartitionOraclev10g partition = (HashPartitionOraclev10g) it.next();
			if (first) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, '(');
				first = false;
			} else {
				appendStringWithSpace(buffer, ',');
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"PARTITION");
			String pName = partition.getName();
			String formattedPName = storageDesign.getFormatedName(partition);
			// The local index properties supply the name override, the tablespace and the
			// compression flag.
			LocalIndexProperties lip = getPropsForIndex(indexProxy, partition);
			if (lip != null) {
				String lipPName = lip.getPartitionName();
				if (!("".equals(lipPName)) && !(pName.equals(lipPName))) {
					pName = lipPName;
					formattedPName = storageDesign.getFormatedName(lipPName);
				}
			}
			if(!pName.toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()) {
				appendStringWithSpace(buffer,formattedPName);
			}
			// Without local properties only the PARTITION keyword and the name are written.
			if (lip != null) {
				TableSpaceOraclev10g ts = (TableSpaceOraclev10g)lip.getTableSpace();
				if (ts != null && this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()) {
					appendNewLine(buffer, prettyPrint, 2);
					appendStringWithSpace(buffer,"TABLESPACE");
					appendStringWithSpace(buffer, storageDesign.getFormatedName(ts));
				}
				// Unlike the list and range writers, compression here also requires a v11g design.
				if (indexProxy.getCompress() > 0 && this.storageDesign instanceof StorageDesignOraclev11g) {
					if ("YES".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"COMPRESS");
					} else if ("NO".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"NOCOMPRESS");
					}
				}
			}
		}
		if (!first) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,')');
		}
	}

	/**
	 * Writes range or composite partitions with the same per-partition clauses as the list writer.
	 * When composite is true, subpartitions follow each partition.
	 */
	private void appendPartitions(StringBuffer buffer, IndexProxyOracle indexProxy,PartitionListOraclev10g partitionList,
			boolean composite,boolean prettyPrint) {
		TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy();
		StorageObjectCollection partitions = tableProxy.getPartitions();
		
		Iterator it = partitions.iterator();
		boolean first = true;
		while(it.hasNext()){
			// Every table partition must be a PartitionOraclev10g for this cast to succeed.
			PartitionOraclev10g partition = (PartitionOraclev10g) it.next();
			if (first) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, '(');
				first = false;
			} else {
				buffer.append(',');
			}			
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"PARTITION");
			String pName = partition.getName();
			String formattedPName = storageDesign.getFormatedName(partition);
			// The local index properties supply the name override, tablespace, logging,
			// compression flag and subpartition tablespaces.
			LocalIndexProperties lip = getPropsForIndex(indexProxy, partition);
			if (lip != null) {
				String lipPName = lip.getPartitionName();
				if (!("".equals(lipPName)) && !(pName.equals(lipPName))) {
					pName = lipPName;
					formattedPName = storageDesign.getFormatedName(lipPName);
				}
			}
			if(!pName.toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()) {
				appendStringWithSpace(buffer,formattedPName);
			}
			// Segment first, then tablespace, logging and compression, all from the local
			// properties.
			if (lip != null) {
				TableSpaceOracle ts = lip.getTableSpace();
				String logging = lip.getLogging();
				SegmentOraclev10g indexSegment = (SegmentOraclev10g) lip.getSegment();

				// Write the segment
				if (indexSegment != null) {
					appendSegment(buffer, indexSegment, prettyPrint, 2);
				}

				// A tablespace on the local properties wins. Otherwise the segment's tablespace is
				// used, and only with the include-tablespace setting.
				if (this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()) {		
					if (ts != null) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"TABLESPACE");
						appendStringWithSpace(buffer, storageDesign.getFormatedName(ts));
					} else {
						// Fallback used only when the local properties have no tablespace.
						if ((indexSegment != null) && (indexSegment.getTableSpace() != null)) {
							appendNewLine(buffer, prettyPrint, 2);
							appendStringWithSpace(buffer,"TABLESPACE");
							appendStringWithSpace(buffer, storageDesign.getFormatedName(indexSegment.getTableSpace()));				
						}
					}

				}
				
				if (this.storageDesign.getDesign().getSettings().isIncludeLoggingInDDL()) {
					if ("YES".equalsIgnoreCase(logging)) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"LOGGING");
					} else if ("NO".equalsIgnoreCase(logging)) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"NOLOGGING");
					}
				}
				// Written only when the index compresses. Here no v11g check is made.
				if (indexProxy.getCompress() > 0) {
					if ("YES".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"COMPRESS");
					} else if ("NO".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 2);
						appendStringWithSpace(buffer,"NOCOMPRESS");
					}
				}
			}
			// The subpartition tablespace IDs default to empty when there are no local properties,
			// so no STORE IN fallback is written.
			if (composite) {

				String tablespaceIDs = "";
				if (lip != null) {
					tablespaceIDs = lip.getHashSubPartitionsTableSpaces();
				}
				appendIndexSubPartitions(buffer, indexProxy, partitionList, partition, tablespaceIDs, prettyPrint);
			}
		}
		if (!first){
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,')');
		}
	}
	
	/**
	 * Returns the per-index properties for one partition, or null when none exist. Every caller
	 * treats null as "use the partition's own name and write no extra clauses".
	 */
	protected LocalIndexProperties getPropsForIndex(IndexProxyOracle indexProxy, StorageObject partition) {

		LocalIndexProperties lip;
		// Uses the storageDesign field, so it must already hold the design that owns this
		// partition.
		lip = this.storageDesign.getLocalIndexPropertiesSet().getLocalIndexPropertiesFor(partition, indexProxy);
		
		return lip;
	}	
	
	/**
	 * Writes subpartitions for one partition. HASH lists explicit subpartitions, or falls back to
	 * STORE IN when there are none. LIST lists template list subpartitions. Any other type writes
	 * nothing.
	 */
	protected void appendIndexSubPartitions(StringBuffer buffer, IndexProxyOracle indexProxy,PartitionListOraclev10g partitionList, AbstractStorageObjectOracle partition, String tablespaceIDs, boolean prettyPrint) {
		
		// Compared ignoring case, so "hash" and "HASH" are treated the same.
		String subPartType = partitionList.getSubpartitionType();
		// Non-PartitionOraclev10g partitions are ignored in both branches.
		if (subPartType.equalsIgnoreCase("HASH")){
			if(partition instanceof PartitionOraclev10g){
				PartitionOraclev10g rangePartition = (PartitionOraclev10g) partition;
				// The return value tells whether any subpartition was written. STORE IN is written
				// only when none were.
				if(!appendHashSubPartitions(buffer, indexProxy, rangePartition.getPartitions(),prettyPrint)){
					// Tablespace IDs must be non-null. Blank or whitespace-only IDs write nothing.
					if(!"".equalsIgnoreCase(tablespaceIDs.trim())){
						appendNewLine(buffer, prettyPrint, 1);
						appendStringWithSpace(buffer,"STORE IN");
	              		appendStringWithSpace(buffer,'(');
	              		appendStringWithSpace(buffer,this.storageDesign.getFormatedTablespaceNamesFromIDs(tablespaceIDs));
	              		appendStringWithSpace(buffer, ')');
	              	}
				}			
			}
		}else if(subPartType.equalsIgnoreCase("LIST")){
			// List subpartitions come from the range partition's list partitions.
			if(partition instanceof PartitionOraclev10g){
				// No fallback is used here. An empty collection writes nothing.
				appendListSubPartitions(buffer, indexProxy, ((PartitionOraclev10g)partition).getListPartitions(),prettyPrint);
			}
		}	
	}
	/**
	 * Writes SUBPARTITION entries for list subpartitions, each with an optional tablespace and a
	 * v11g-only compression flag.
	 */
	protected void appendListSubPartitions(StringBuffer buffer, IndexProxyOracle indexProxy, StorageObjectCollection subpartitions, boolean prettyPrint) {

		ListStorageTemplatePartitionOraclev10g listPartition;		
		
		boolean first = true;
		Iterator it = subpartitions.iterator();
		while (it.hasNext()){
			// Every entry must be a ListStorageTemplatePartitionOraclev10g for this cast to
			// succeed.
			listPartition = (ListStorageTemplatePartitionOraclev10g) it.next();
			if (first) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer,'(');
				first = false;
			} else {
				appendStringWithSpace(buffer,',');
			}
			
			appendNewLine(buffer, prettyPrint, 2);
			appendStringWithSpace(buffer,"SUBPARTITION");
			String lpName = listPartition.getName();
			String formattedPName = storageDesign.getFormatedName(listPartition);
			// Name override and SYS_ filtering follow the same rules as for partitions.
			LocalIndexProperties lip = getPropsForIndex(indexProxy, listPartition);
			if (lip != null) {
				String lipPName = lip.getPartitionName();
				if (!("".equals(lipPName)) && !(lpName.equals(lipPName))) {
					lpName = lipPName;
					formattedPName = storageDesign.getFormatedName(lipPName);
				}
			}
			if(!lpName.toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()) {
				appendStringWithSpace(buffer,formattedPName);
			}
			
			if (lip != null) {
				TableSpaceOracle ts = lip.getTableSpace();
				if (ts != null && this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()) {
					appendNewLine(buffer, prettyPrint, 3);
					appendStringWithSpace(buffer,"TABLESPACE");
					appendStringWithSpace(buffer, storageDesign.getFormatedName(ts));
				}

				// Compression needs both index compression and a v11g design.
				if (indexProxy.getCompress() > 0 && this.storageDesign instanceof StorageDesignOraclev11g) {
					if ("YES".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 3);
						appendStringWithSpace(buffer,"COMPRESS");
					} else if ("NO".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 3);
						appendStringWithSpace(buffer,"NOCOMPRESS");
					}
				}
			}
		}
		// The closing parenthesis is written without a preceding newline, unlike the hash
		// subpartition writer.
		if (!first) {			
			appendStringWithSpace(buffer,')');
		}		
	}

	/**
	 * Writes SUBPARTITION entries for hash subpartitions and returns true only if at least one was
	 * written. The caller relies on that to choose the STORE IN fallback.
	 */
	protected boolean appendHashSubPartitions(StringBuffer buffer, IndexProxyOracle indexProxy, StorageObjectCollection subpartitions, boolean prettyPrint) {
		// Stays false for an empty collection, so nothing is written and the caller falls back to
		// STORE IN.
		boolean result = false;	
		boolean first = true;
		Iterator it = subpartitions.iterator();
		while (it.hasNext()){
			HashPartitionOraclev10g hashPartition = (HashPartitionOraclev10g) it.next();
			if (first) {
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer,'(');
				first = false;
				// Set together with the opening parenthesis, so true always means the list was
				// opened.
				result = true;
			} else {
				appendStringWithSpace(buffer,',');
			}
			appendNewLine(buffer, prettyPrint, 2);
			appendStringWithSpace(buffer,"SUBPARTITION");
			String hpName = hashPartition.getName();
			String formattedPName = storageDesign.getFormatedName(hashPartition);
			LocalIndexProperties lip = getPropsForIndex(indexProxy, hashPartition);
			if (lip != null) {
				String lipPName = lip.getPartitionName();
				if (!("".equals(lipPName)) && !(hpName.equals(lipPName))) {
					hpName = lipPName;
					formattedPName = storageDesign.getFormatedName(lipPName);
				}
			}
			if(!hpName.toUpperCase().startsWith("SYS_") || this.storageDesign.getDesign().getSettings().isIncludeSystemNames()) {
				appendStringWithSpace(buffer,formattedPName);
			}
			if (lip != null) {
				TableSpaceOraclev10g ts = (TableSpaceOraclev10g)lip.getTableSpace();
				
				if (ts != null && this.storageDesign.getDesign().getSettings().isIncludeTablespaceInDDL()) {
					appendNewLine(buffer, prettyPrint, 3);
					appendStringWithSpace(buffer,"TABLESPACE");
					appendStringWithSpace(buffer, storageDesign.getFormatedName(ts));
				}

				if (indexProxy.getCompress() > 0 && this.storageDesign instanceof StorageDesignOraclev11g) {
					if ("YES".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 3);
						appendStringWithSpace(buffer,"COMPRESS");
					} else if ("NO".equalsIgnoreCase(lip.getKeyCompress())) {
						appendNewLine(buffer, prettyPrint, 3);
						appendStringWithSpace(buffer,"NOCOMPRESS");
					}
				}				
			}
		}
		if (!first) {
			appendNewLine(buffer, prettyPrint, 1);
			buffer.append(')');			
		}		
		// An empty collection returns false with the buffer unchanged.
		return result;
	}
		
	/**
	 * Column list for constraint-backed indexes. Unlike appendElementList it has no expression or
	 * spatial handling, and it always writes each column's sort order.
	 */
	private void appendConstraintElementList(StringBuffer buffer, Index index, IndexProxy indexProxy,boolean prettyPrint){
		

		ColumnProxy column = null;
	
		// Columns come from the proxy. Zero columns give a "-- No Columns" comment and an empty "(
		// )".
		ColumnProxy columns[] = indexProxy.getColumnProxies();
		
		appendNewLine(buffer, prettyPrint, 1);
		if (columns.length < 1){
			appendStringWithSpace(buffer, "-- No Columns");
			appendNewLine(buffer, prettyPrint, 1);
		}
		appendStringWithSpace(buffer, '(');
		for (int i = 0; i < columns.length; i++) {
			if(i != 0){
				appendStringWithSpace(buffer, ',');
			}
			
			column = columns[i];
			appendNewLine(buffer, prettyPrint, 1);
			appendString(buffer, ' ');
			appendStringWithSpace(buffer, this.storageDesign.getFormatedName(column));
			// Sort order is appended for every column with no index-type check.
			appendStringWithSpace(buffer, index.getColumnSortOrder(column));
		}
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, ')');
	
	}
	
	/**
	 * Writes a CREATE [UNIQUE] INDEX for an index backing a primary key, unique or foreign key
	 * constraint. There is no prompt and no partition or physical clauses. The statement ends with
	 * the same two-step flush as doAppend.
	 */
	public void appendIndexForConstraint(StringBuffer oldbuffer, Index index, boolean prettyPrint) {
		StringBuffer buffer = new StringBuffer();
		String advancedComment = "";
		
		IndexProxy indexProxy = null;
		// This local design hides the field and is used only to find the proxy. The field is
		// assigned further down from the proxy.
		StorageDesignOraclev10g storageDesign = (StorageDesignOraclev10g)getStorageDesign(index);
		//Primary Constraint
		if ("Primary Constraint".equals(index.getIndexState())) {
			// "Primary Constraint" looks in the PK proxy set, "Unique Constraint" in the unique
			// set, and FK indexes in the FK set. Any other index state leaves the proxy null and
			// writes nothing.
			indexProxy = (IndexProxyOracle)storageDesign.getPKProxySet().getProxy(index.getObjectID());
		} else if("Unique Constraint".equals(index.getIndexState())){
			// A unique constraint gets UNIQUE like a primary key.
			indexProxy = (IndexProxyOracle)storageDesign.getUniqueSet().getProxy(index.getObjectID());
		} else if(index.isFK()) {
			// FK proxies are cast to FKProxyOracle. FK indexes never get UNIQUE.
			indexProxy = (FKProxyOracle)storageDesign.getFKProxySet().getProxy(index.getObjectID());
		}
		
		// No proxy, or an OID key, produces no output and no counter change.
		if (indexProxy == null) {
			
		}else if(index.isOidKey()){
			
		} else {
			// Set before the helpers run, because they format through the field.
			this.storageDesign = (StorageDesignOraclev10g) indexProxy.getStorageDesign();

			if (indexProxy.isMarkedGenerate()) {
				
				// Needs at least one element. Expression-only constraint indexes take the error
				// branch.
				if (index.getElements().length > 0) {

					if (indexProxy.isCommentChanged()) {
						appendComment(oldbuffer, indexProxy);
					} else {
						appendComment(oldbuffer, index);
					}

					// The table proxy is needed later for the schema prefix.
					TableProxy tp = indexProxy.getTableProxy();
					String indName = indexProxy.getName();
					// Check if name is over maximum name length
					if (indName.length() > indexProxy.getMaxNameLength()) {
						appendNewLine(oldbuffer, prettyPrint, 0);
						appendStringWithSpace(oldbuffer, "--  ERROR: Index name length exceeds maximum allowed length(" + indexProxy.getMaxNameLength() + ")");
						appendNewLine(oldbuffer, prettyPrint, 0);
						incrementErrors();
					}

					// There is no prompt here, unlike doAppend.
					appendStringWithSpace(buffer, "CREATE");
					// Unique
					if (("Primary Constraint".equals(index.getIndexState())) || ("Unique Constraint".equals(index.getIndexState()))){
						// Applies to both primary and unique constraint states.
						appendStringWithSpace(buffer, "UNIQUE");
					}
					appendStringWithSpace(buffer, "INDEX");

					if (storageDesign.getDesign().getSettings().isIncludeSchemaInDDL()) {
						// The schema prefix comes from the table's implementing schema and is
						// written only when schema output is on and the table has one.
						ModelIDObject tableUser = (ModelIDObject)tp.getSchemaImplementingObject();
						if (tableUser != null) {
							appendString(buffer, storageDesign.getFormatedName(tableUser));
							appendString(buffer, '.');
						}
					}
					
					// The name is built from the proxy name plus an optional schema, not from the
					// long DDL name used in doAppend.
					appendStringWithSpace(buffer, storageDesign.getFormatedName(indName));

					// Snapshot of the text up to the index name, passed to both flushes.
					advancedComment = buffer.toString();						

					// Column layout is always pretty printed, because true is passed.
					appendTable(buffer, indexProxy);
					//Append list 
					appendConstraintElementList(buffer, index, indexProxy, true);
					
					// Body flush, followed by a second flush for the terminator, as in doAppend.
					appendToBuffer(oldbuffer, buffer, advancedComment);

					appendNewLine(buffer, prettyPrint, 0);
					appendLineFinisher(buffer, prettyPrint);
					appendToBuffer(oldbuffer, buffer, advancedComment);

					incrementCreateIndex();
				} else {
					//Error
					appendNewLine(oldbuffer, prettyPrint, 0);
					oldbuffer.append("-- Error - Index ");
					oldbuffer.append(storageDesign.getFormatedName(index));
					oldbuffer.append(" has no columns");
					appendNewLine(oldbuffer, prettyPrint, 0);
					incrementErrors();
				}
			}
		}

	}

	/**
	 * Lets getNewIndexDDL run on an instance that has not gone through doAppend or
	 * appendIndexForConstraint.
	 */
	public void setStorageDesign(StorageDesignOraclev10g storageDesign){
		this.storageDesign = storageDesign;
	}
	/**
	 * Cached SDO_GEOMETRY type set by appendElementList. It is kept for the life of this instance
	 * and compared by identity.
	 */
	private Object sType;

	/**
	 * Builds a standalone CREATE INDEX string from JSON fields: names, schemas, flags, expression
	 * or columns, domain type, parameters and tablespace. It formats through the storageDesign
	 * field and returns the text without touching the counters.
	 */
	public String getNewIndexDDL(JsonObject jdoc) {

		String ddl = "";

		// Always pretty printed. There is no parameter to change it.
		boolean prettyPrint=true;
		String tableSchema = JSONToObjectTransformer.getDecodedString(jdoc, "tableSchema");
		String tableName = JSONToObjectTransformer.getDecodedString(jdoc, "tableName");
		String name = JSONToObjectTransformer.getDecodedString(jdoc, "name");
		String schema = JSONToObjectTransformer.getDecodedString(jdoc, "schema");
		// The bitmap flag is a string, and only "true" in any case enables BITMAP.
		String bitmap = JSONToObjectTransformer.getDecodedString(jdoc, "bitmapIndex");

		String indexState = JSONToObjectTransformer.getDecodedString(jdoc, "indexState");
		String expr = JSONToObjectTransformer.getDecodedString(jdoc, "indexExpression");
		String tblspace = JSONToObjectTransformer.getDecodedString(jdoc, "tableSpace");
		// Columns are read only when indexColumnUsage is a JSON array. For any other value no
		// column list is written.
		JsonValue value = jdoc.get("indexColumnUsage");
		String domainType = JSONToObjectTransformer.getDecodedString(jdoc, "indexType");
		String indexDomainParameters = JSONToObjectTransformer.getDecodedString(jdoc, "indexDomainParameters");
		// Each map supplies a columnName and an optional sortOrder.
		List<Map> columns = null;
		// Elements are converted into maps with those keys.
		if (value instanceof JsonArray) {
			columns = JSONToObjectTransformer.getArrayAsListOfMaps((JsonArray) value);
		}

		StringBuffer buffer = new StringBuffer();
	
		appendNewLine(buffer, prettyPrint, 0);

		appendStringWithSpace(buffer, "CREATE");
		// Unique
		if ("Unique Plain Index".equalsIgnoreCase(indexState)) {
			// UNIQUE is used for the "Unique Plain Index" state and takes precedence over the
			// bitmap flag.
			appendStringWithSpace(buffer, "UNIQUE");
		} else if ("true".equalsIgnoreCase(bitmap)) {
			appendStringWithSpace(buffer, "BITMAP");
		}

		appendStringWithSpace(buffer, "INDEX");

		// A null or empty schema writes the index name without a prefix.
		if (schema != null && !schema.isEmpty()) {
			appendString(buffer, this.storageDesign.getFormatedName(schema));
			appendString(buffer, '.');
		}

		// The index name is written right after any schema prefix and its dot.
		appendStringWithSpace(buffer, this.storageDesign.getFormatedName(name));
		appendStringWithSpace(buffer, "ON");
		if (tableSchema != null && !tableSchema.isEmpty()) {
			appendString(buffer, this.storageDesign.getFormatedName(tableSchema));
			appendString(buffer, '.');
		}
		// The table name, after an optional table schema prefix, which follows the same
		// null-or-empty rule.
		appendStringWithSpace(buffer, this.storageDesign.getFormatedName(tableName));

		// A non-empty expression is written in place of the columns, as in appendElementList.
		if (expr != null && !expr.isEmpty()) {
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, '(');
			appendNewLine(buffer, prettyPrint, 1);
			appendString(buffer, ' ');
			appendString(buffer, expr);
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ')');
		} else if (columns != null) {

			Map cmap = null;

			appendNewLine(buffer, prettyPrint, 1);

			// An empty array gives a "-- No Columns" comment followed by an empty "( )".
			if (columns.size() < 1) {
				appendStringWithSpace(buffer, "-- No Columns");
				appendNewLine(buffer, prettyPrint, 1);
			}
			appendStringWithSpace(buffer, '(');

			for (int i = 0; i < columns.size(); i++) {
				if (i != 0) {
					appendStringWithSpace(buffer, ',');
				}

				cmap = columns.get(i);
				appendNewLine(buffer, prettyPrint, 1);
				appendString(buffer, ' ');

				// A missing columnName becomes an empty string before formatting. Present values
				// are decoded first.
				String cname = (String) cmap.get("columnName");
				if (cname == null) {
					cname="";
				} else {
					// Decoding is applied before name formatting.
					cname = StringUtilities.decodeAttributeValueJSON(cname);
				}
				String columnName = this.storageDesign.getFormatedName(cname);

				appendStringWithSpace(buffer, columnName);
				// Sort order is written verbatim when non-empty, for example DESC.
				String sort = (String) cmap.get("sortOrder");
				// A null or empty sortOrder is skipped.
				if (sort != null && !sort.isEmpty()) {
					appendStringWithSpace(buffer, sort);
				}
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ')');
		}

		// Add Index types
		appendDomainIndexProps(buffer, domainType, indexDomainParameters, prettyPrint);

		// The tablespace is written whenever present, regardless of the include-tablespace setting
		// and even when a domain type was written.
		if (tblspace != null && !tblspace.isEmpty()) {

			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "TABLESPACE");
			appendStringWithSpace(buffer, this.storageDesign.getFormatedName(tblspace));
		}

		// Newline and line finisher close the statement before it is returned.
		appendNewLine(buffer, prettyPrint, 0);
		appendLineFinisher(buffer, prettyPrint);

		// The returned text is the whole statement, starting with a leading newline.
		ddl = buffer.toString();
		return ddl;
	}	
}
