package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.SpatialColumnDefObject;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StructuredTypeProxy;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StructuredTypeProxySetOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.SnapshotOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.TableProxyOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Oracle-specific table import. The three statements below are prepared on first use and reused
 * for every later object, so the dba_ or all_ view choice is fixed by the value of dbaUser at that
 * first use.
 */
public abstract class MOHTableOracle extends MOHTable{
	private boolean containsXMLTypeTables;
	private static final Logger LOGGER = new Logger(MOHTableOracle.class);
	
	private PreparedStatement reg_mview_statement = null;
    private PreparedStatement mview_comments = null;
    private PreparedStatement rb_st = null;
    protected boolean dbaUser;

    
       
    /**
     * Builds a snapshot from one materialized view row and does nothing when QUERY is null. The
     * order matters: refresh-group values override the master rollback segment, and the refresh
     * mode block resets Action after the start-date logic has cleared it.
     */
    private void initSnapshot(Connection sqlConnection, ResultSet rs, TableProxyOracle tableProxy, DBObject dbo) throws SQLException {
    	String query = rs.getString("QUERY");
        if (query!=null){    
        	StorageDesignOracle storageDesign = (StorageDesignOracle)getStorageDesign();
        	SnapshotOracle sn = storageDesign.getSnapshotSet().createSnapshot();
            sn.setUser(tableProxy.getUser());
            sn.setName(tableProxy.getName());
            sn.setNameHasQuotes(tableProxy.getNameHasQuotes());
            tableProxy.setSnapshot(sn);
            sn.setImplementedTableProxy(tableProxy);
            stampModelObject(sn, dbo.getSchema(), tableProxy.getName());
            ((Table)tableProxy.getObject()).setTypeID("4");
            String updatable = rs.getString("UPDATABLE");//Y/N
            String rollback_seg = rs.getString("MASTER_ROLLBACK_SEG");
            String rewrite = rs.getString("REWRITE_ENABLED");//Y/N
            String refresh_mode = rs.getString("REFRESH_MODE");
            String refresh_method = rs.getString("REFRESH_METHOD");
            String build_mode = rs.getString("BUILD_MODE");
            String no_index = rs.getString("USE_NO_INDEX");
            boolean realTime = false;
            if (storageDesign instanceof StorageDesignOraclev12cR2) {
            	String rt = rs.getString("ON_QUERY_COMPUTATION");
            	if ("Y".equalsIgnoreCase(rt)) {
            		realTime = true;
            	}
            }
            String trustedConstraints = rs.getString("UNKNOWN_TRUSTED_FD");
            Table table = (Table)tableProxy.getObject();
            
            if (table != null){
	            table.setMaterializedQueryTable(true);
	            table.setUserDefinedSQL(query);
	            table.setSnapshot(sn);
	            // A materialized view without a primary key has an index on M_ROW$$. When that
	            // index is found, it is removed from the model and the snapshot is marked WITH
	            // ROWID. Every key is cast to Index here.
	            if (table.getPK()==null){
	            	KeyObject[] keys = table.getKeys();
    	            KeyObject key = null;
    	            for (int k=0;k<keys.length; k++){
    	            	Index ind = (Index) keys[k];
    	            	if (!"".equals(ind.getIndexExpression())){
    	            		if ("M_ROW$$".equalsIgnoreCase(ind.getIndexExpression().trim())){
    	            			key = keys[k];
    	            			break;
    	            		}
    	            	} 
	            	}
    	            if (key != null){ 
	            		sn.setWith("ROWID");
	            		key.remove();
	            	}
	            }
            }
            // Only an exact "N" means not updatable. Null, lowercase or any other value gives YES.
            if ("N".equals(updatable))
            	sn.setForUpdate("NO");
            else
            	sn.setForUpdate("YES");
            
            // Only 10g-derived snapshots take a using-constraint setting. Anything other than "Y",
            // including null, maps to ENFORCED.
            if (sn instanceof SnapshotOraclev10g){
            	if ("Y".equals(trustedConstraints))
            		((SnapshotOraclev10g)sn).setUsingConstraint(SnapshotOraclev10g.TRUSTED);
            	else
            		((SnapshotOraclev10g)sn).setUsingConstraint(SnapshotOraclev10g.ENFORCED);
            }
            
            // The master rollback segment is set first. A non-empty segment from the refresh group
            // below replaces it as LOCAL.
            if ((rollback_seg != null) && (!"".equals(rollback_seg))){
            	sn.setDefaultSegment("NO");
            	sn.setSegmentType("MASTER");
            	sn.setRollbackSegmentName(rollback_seg);
            }
            
            if (rb_st == null) {
            	String view_name = dbaUser ? "sys.dba_refresh":"sys.all_refresh";
            	String sql = "select rollback_seg, to_char(next_date,'YYYY-MM-DD'), INTERVAL from "+view_name+" where rowner = ? and rname = ?";
        		rb_st = sqlConnection.prepareStatement(sql);
        	}

            // Looks up the refresh group by the object's own schema and name. Only the first
            // matching row is read.
            rb_st.setString(1, dbo.getSchema());
            rb_st.setString(2, dbo.getName());
        	try (ResultSet rsr = rb_st.executeQuery();){
                if (rsr != null){
                	if (rsr.next()) {
                		rollback_seg = rsr.getString(1);
                		String startDate = rsr.getString(2);
                		String interval = rsr.getString(3);
                		if ((rollback_seg != null) && (!rollback_seg.isEmpty())){
                        	sn.setDefaultSegment("NO");
                        	sn.setSegmentType("LOCAL");
                        	sn.setRollbackSegmentName(rollback_seg);
                    	}
                		// The date is read as YYYY-MM-DD and wrapped back into a TO_DATE
                		// expression with the same mask. A null date gives an empty string.
                		sn.setStartDate(startDate!=null?"TO_DATE('"+startDate+"','YYYY-MM-DD')":"");
                		sn.setNextDate(interval!=null?interval.trim():"");
                		// if StartDate or Interval is set then Action should be empty
                		if ((startDate!=null && !startDate.isEmpty()) || (interval!=null && !interval.isEmpty())) {
                			sn.setAction("");
                		}
                		
                	}
                	
                }
        	}	
            
            // Only "N", in any case, disables query rewrite. Null enables it.
            if ("N".equalsIgnoreCase(rewrite))
            	sn.setQueryRewrite("DISABLE");
            else
            	sn.setQueryRewrite("ENABLE");
            
            // USE_NO_INDEX is inverted: "N" means an index is used, so UseIndex becomes YES.
            if ("N".equals(no_index))
            	sn.setUseIndex("YES");
            else
            	sn.setUseIndex("NO");
            
            // Assumes a 12cR2 storage design always creates a snapshot of the v10g class.
            if (storageDesign instanceof StorageDesignOraclev12cR2) {
            	((SnapshotOraclev10g)sn).setOnQueryComputation(realTime);
            }

            // Any mode other than NEVER is written as an action. For example, a refresh mode of
            // DEMAND gives "ON DEMAND". This runs after the start-date check, so it sets Action
            // again even when that check cleared it.
            if ("NEVER".equalsIgnoreCase(refresh_mode))
            	sn.setRefresh("NEVER");
            else{
            	sn.setRefresh("YES");
            	sn.setRefreshType(refresh_method);
            	sn.setAction("ON "+refresh_mode);
            }
            // For a prebuilt table, the link is reversed: the proxy drops its snapshot, and the
            // snapshot points to the proxy as its prebuilt table. Build and storage clauses are
            // copied only in the other branch.
            if (build_mode.equalsIgnoreCase("PREBUILT")){
            	table.setOnPrebuiltTable(true);
            	tableProxy.setSnapshot(null);
            	sn.setOnPrebuildTable(tableProxy);
            }
            else {
            	sn.setBuild(build_mode);
            	sn.setTablespace(tableProxy.getTableSpace());
            	sn.setParalelClause(tableProxy.getParallel());
            	sn.setCache(tableProxy.getCache());
            	try {
            		// A degree that is not a plain integer leaves the snapshot's degree unchanged.
            		sn.setDegree(Integer.parseInt(tableProxy.getDegree()));
            	}catch(NumberFormatException nfe) {}
            }
            // The registered refresh method is looked up only for snapshots not on a prebuilt
            // table.
            if (sn.getOnPrebuildTable() == null ){
            	if(reg_mview_statement==null){
	                StringBuffer buffer = new StringBuffer();
	                buffer.append("SELECT").append(' ').append("REFRESH_METHOD").append(' ');
	                buffer.append("FROM").append(' ').append(dbaUser ? "dba_registered_mviews" : "all_registered_mviews").append(' ');
	                buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
	                buffer.append("AND").append(' ').append("NAME").append('=').append('?');
	
	                reg_mview_statement = sqlConnection.prepareStatement(buffer.toString());
	            }
	            addRefreshMethod(reg_mview_statement, dbo.getSchema(), sn);
            }
            
            if(mview_comments==null){
            	String sql = "select comments from "+(dbaUser?"dba_mview_comments":"all_mview_comments")+" where owner = ? and mview_name = ?";
                mview_comments = sqlConnection.prepareStatement(sql);
            }
            mview_comments.setString(1, dbo.getSchema());
            mview_comments.setString(2, dbo.getName());
            try (ResultSet rsc = mview_comments.executeQuery();){
                if (rsc != null){
                    // If several comment rows come back, the last one wins.
                    while(rsc.next()){
                    	String comments = rsc.getString(1);
                    	table.setCommentInRDBMS(comments);
                    }
                    rsc.close();
               }
            }
        }
    }

    /**
     * Add refresh method(Primary key or  Row id) and processing state to the snapshot.
     * @param owner
     * @param snapshot
     */
    private void addRefreshMethod(PreparedStatement reg_mview_statement, String owner, SnapshotOracle snapshot) throws SQLException {
        // Reads the registered refresh method and records whether any row was found. The last
        // row's value wins. An error is logged, not thrown, and the flag keeps whatever value it
        // had reached.
        ResultSet rs = null;
        boolean processed = false;
        try {
        	reg_mview_statement.setString(1, owner);
        	reg_mview_statement.setString(2, snapshot.getName());
            rs = reg_mview_statement.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                	processed = true;
                    String refreshMethod = rs.getString("REFRESH_METHOD");
                    if (refreshMethod != null) {
                        if (refreshMethod.equalsIgnoreCase("PRIMARY KEY")) {
                            snapshot.setWith("PRIMARY KEY");
                        } else if (refreshMethod.equalsIgnoreCase("ROWID")) {
                            snapshot.setWith("ROWID");
                        }
                    }
                }
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.error("MOHTableOracle.addRefreshMethod():" , e);
        } finally {
            Closeables.close(rs);
        }
        snapshot.setRefreshQueryProcessed(processed);
        // With no registration row, a snapshot whose implemented table has a primary key falls
        // back to WITH ROWID.
        if (!processed) {
        	TableProxyOracle tp = snapshot.getImplementedTable();
        	if (tp != null) {
	        	ContainerWithKeyObject cont = (ContainerWithKeyObject) tp.getObject();
	        	if (cont.getPK() != null) {
	        		snapshot.setWith("ROWID");
	        	}
        	}
        }
    }

	/**
	 * Reads spatial metadata for each non-external table. One statement is shared across all
	 * tables and closed once at the end.
	 */
	private void initSpatialTable(Connection sqlConnection, List dbos) throws SQLException {
        // reads spatial column metadata
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');    //$NON-NLS-1$
        buffer.append("TABLE_NAME").append(',');
        buffer.append("COLUMN_NAME").append(',');
        buffer.append("DIMINFO").append(',');
        buffer.append("SRID").append(' ');
        buffer.append("FROM").append(' ').append("all_sdo_geom_metadata").append(' ');  //$NON-NLS-1$
        buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');  //$NON-NLS-1$
        buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?');
        String sql = buffer.toString();
        PreparedStatement statement = null;
        try {
        Iterator it = dbos.iterator();
        while (it.hasNext()){
        DBObject dbo = (DBObject) it.next();
            if(!dbo.externalTable &&  dbo.getTable()!=null){
                Table table = (Table)dbo.getTable();
                // The dictionary is queried for every table when spatial properties are requested.
                // Otherwise it is queried only for tables with a column that looks like
                // SDO_GEOMETRY.
                boolean doQuery = getDbmeHandler().isSpatialProperties();
                if (!doQuery) {
	                Iterator colIt = table.getElementsCollection().iterator();
	                while (colIt.hasNext()){
	                    Column column = (Column)colIt.next();
	                    String type = column.getNativeDataType();
	                    StructuredType colStructType = column.getStructuredType();
	                    if ((colStructType != null) && (column.getUse()==3)){// 3-spatial column
	    	                	if (colStructType.getName().equals("SDO_GEOMETRY")){
	    	                		doQuery = true;
	    	                		break;
	    	                	}
	                    }
	                    // When scanning for used structured types, only the structured-type check
	                    // above counts and the native type name is ignored.
	                    if (getDesign().getSettings().isScanForUsedStructuredTypes()) {
	                    	continue;
	                    }
	                    
	                    if (type == null) {
	                    	continue;
	                    }
	                    
	                    if ("MDSYS.SDO_GEOMETRY".equals(type)) {
	                    	doQuery = true;
	                    	break;
	                    }
	                   
	                    if ("SDO_GEOMETRY".equals(type)) {
	                    	doQuery = true;
	                    	break;
	                    }
	               }
                }
               if (doQuery) {
            	String ownerName = dbo.getSchema();
		           ResultSet rs = null;
		           try {
		           	if(statement==null){
		           		statement = sqlConnection.prepareStatement(sql);
		           	}
		        	// Owner and table name are compared in upper case.
		        	statement.setString(1, ownerName.toUpperCase());
		        	statement.setString(2, table.getName().toUpperCase());
		            rs = statement.executeQuery();
		            if (rs != null){
		                while(rs.next()){
		                    String table_name = rs.getString("TABLE_NAME");
		                    String column_name = rs.getString("COLUMN_NAME");                    
		                    if (!table_name.equals("")){
		                        table.setSpatialTable(true);
		                        SpatialColumnDefObject spaObject = new SpatialColumnDefObject(table);
		                        table.addSpatialDefinition(spaObject);
		                        // fetch TableDimension array
		                        Array diminfo = (Array)rs.getObject("DIMINFO");
		                        Object[] objects = (Object[]) diminfo.getArray();
		                        SpatialColumnDefObject.TableDimension dimension;
		                        for (int i = 0; i < objects.length; i++){
		                            Struct str = (Struct)objects[i];
		                            Object[] elems = str.getAttributes();
		                            dimension = spaObject.new TableDimension();
		                            // Attributes are read by position: name, lower bound, upper
		                            // bound, tolerance.
		                            dimension.setName(elems[0].toString());
		                            dimension.setLowBoundary(elems[1].toString());
		                            dimension.setUpperBoundary(elems[2].toString());
		                            dimension.setTolerance(elems[3].toString());
		                        }
		                        diminfo.free();
		                        String srid = rs.getString("SRID");
		                        if (srid!=null){
		                           spaObject.setSystemID(srid);
		                        }
		                        // fetch SpatialColumn
		                        Column column = (Column)table.getElementByName(column_name);
		                        if (column!=null){
		                            spaObject.setSpatialColumn(column);
		                        }else{
		                            spaObject.setFunction(true);
		                            spaObject.setFuncExpression(column_name);
		                        }
		                    }                 
		                }
		                rs.close();
		            }
		        }catch (Exception e) {
		            LOGGER.error("MOHTableOracle.initSpatialTable():" , e);
		        } finally {
		            Closeables.close(rs);
		        }      
               }
            }
        }
        } finally {
        	Closeables.close(statement);
        }
    }


	/**
	 * The long name is recorded as owner.type even when the type is not in the proxy set, so it
	 * can be resolved later by name. The OID counts as the primary key only for USER-DEFINED.
	 */
	private void initObjectType(Table table, String typeOwner, String typeName, String objectIDType, DBObject dbo) {
        if (typeName != null){
            StructuredTypeProxy stp = ((StructuredTypeProxySetOracle)getStorageDesign().getStructuredTypeProxySet()).getByLongName(typeName, typeOwner);
            if (stp != null && stp.getStructuredType() != null) {
                table.setBasedOnStructuredType(stp.getStructuredType());
                table.setBasedOnStructuredTypeLongName(typeOwner + "."+typeName);
            } else {
                table.setBasedOnStructuredTypeLongName(typeOwner + "."+typeName);
            }
            table.setOidIsPK("USER-DEFINED".equals(objectIDType));
            if (typeName.equalsIgnoreCase("XMLTYPE")){
	        	containsXMLTypeTables = true;
	        }  
		}
	}
	
	/**
	 * Reads XML table storage options for tables based on XMLTYPE. The ANYSCHEMA and NONSCHEMA
	 * columns are selected only for 11g designs.
	 */
	protected void initXMLTypeTables(Connection sqlConnection, List dbos)
    throws Exception {
        boolean oraclev11g = getStorageDesign() instanceof StorageDesignOraclev11g;
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("XMLSCHEMA").append(',');
        buffer.append("ELEMENT_NAME").append(',');
        buffer.append("STORAGE_TYPE");
        if (oraclev11g ){
        	buffer.append(',');
        	buffer.append("ANYSCHEMA").append(',');
        	buffer.append("NONSCHEMA");
        }
        buffer.append(' ');
        buffer.append("FROM").append(' ');
        buffer.append(dbaUser ? "dba_xml_tables" : "all_xml_tables").append(' ');
        buffer.append("WHERE").append(' ');
        buffer.append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("TABLE_NAME").append('=').append('?').append(' ');
        String sql = buffer.toString();
        PreparedStatement statement = null;
        try {
	        Iterator it = dbos.iterator();
	        while (it.hasNext()) {
	            DBObject dbo = (DBObject)it.next();
	            if(dbo.externalTable)
	                continue;
	            Table table = (Table)dbo.getTable();
	            // Only tables based on a structured type are considered.
	            if(!table.isBST())
	                continue;
	            StructuredType basedOnType = table.getBasedOnStructuredType();
	            String basedOnTypeName;
	            if(basedOnType != null)
	            {
	                basedOnTypeName = basedOnType.getName();
	            } else
	            {
	                String basedOnTypeLongName = table.getBasedOnStructuredTypeLongName();
	                // Takes the part after the first dot, so "SYS.XMLTYPE" gives "XMLTYPE".
	                // Without a dot, indexOf returns -1 and the whole name is kept.
	                basedOnTypeName = basedOnTypeLongName.substring(basedOnTypeLongName.indexOf('.') + 1);
	            }
	            if(!basedOnTypeName.equalsIgnoreCase("XMLTYPE"))
	                continue;
	            TableProxyOracle tableProxy = (TableProxyOracle)getStorageDesign().getTableProxySet().getProxy(table.getObjectID());
	            if(tableProxy == null)
	                continue;
	            ResultSet rs = null;
	            try{
		            if(statement==null){
		        		statement = sqlConnection.prepareStatement(sql);
		        	}
		            statement.setString(1, dbo.getSchema());
		            statement.setString(2, table.getName());
		            rs = statement.executeQuery();
		            if(rs != null)
		            {
		                // Only the first row is used.
		                if(rs.next())
		                {
		                    String xmlSchema = rs.getString("XMLSCHEMA");
		                    String xmlElementName = rs.getString("ELEMENT_NAME");
		                    String xmlStorageType = rs.getString("STORAGE_TYPE");
		                    String anySchema = null;
		                    String nonSchema = null;
		                    if (oraclev11g){
		                    	anySchema = rs.getString("ANYSCHEMA");
		                    	nonSchema = rs.getString("NONSCHEMA");
		                    }
		                    if(xmlSchema != null)
		                        tableProxy.setXmlSchemaUrl(xmlSchema);
		                    if(xmlElementName != null)
		                        tableProxy.setXmlSchemaElement(xmlElementName);
		                    if(xmlStorageType != null)
		                    {
		                        // Dictionary values are mapped to DDL wording: BINARY becomes
		                        // "BINARY XML" and OBJECT-RELATIONAL becomes "OBJECT RELATIONAL".
		                        // Other values pass through unchanged.
		                        if(xmlStorageType.equals("BINARY"))
		                            xmlStorageType = "BINARY XML";
		                        else
		                        if(xmlStorageType.equals("OBJECT-RELATIONAL"))
		                            xmlStorageType = "OBJECT RELATIONAL";
		                        tableProxy.setStoreAs(xmlStorageType);
		                    }
		                    // Non-null only for 11g designs, which is what makes the v11g cast
		                    // hold.
		                    if(anySchema != null)
		                    	((TableProxyOraclev11g)tableProxy).setAllowAnySchema(anySchema);
		                    if(nonSchema != null)
		                    	((TableProxyOraclev11g)tableProxy).setAllowNonSchema(nonSchema);
		                }
		                rs.close();
		            }
	            }catch (Exception e) {
	                LOGGER.error("MOHTableOraclev9i.initXMLTypeTables():", e);
	            } finally {
	                Closeables.close(rs);
	            } 
	        }
        } finally {
        	Closeables.close(statement);
        } 
    }
	
	/**
	 * Identifies a primary or unique key by owner and name, with its table and column list.
	 */
	public static class PK_UK_helper{
    	public String owner;
    	public String name;
    	public String tname;
    	public String columns;
    	KeyObject index;
    	public boolean onView = false;
    	KeyObject relatedIndex = null;
    	
    	public PK_UK_helper(KeyObject index) {
    		this(index, null);
    	}
    	
    	public PK_UK_helper(KeyObject index, KeyObject relatedIndex) {
    		this.index = index;
    		this.relatedIndex = relatedIndex;
    		name = index.getName();
    		tname = index.getContainerObject().getName();
    		owner = index.getContainerObject().getSchema();
    		StorageDesign sd = ((RelationalDesign)index.getDesignPart()).getStorageDesign();
    		columns = index.getColumnsAsString(sd);
    		// When a related index is given, its columns replace the key's own.
    		if (relatedIndex != null) {
    			// it is pointing to actual columns
    			columns = relatedIndex.getColumnsAsString(sd);
    		}
    	}
    	
    	/**
    	 * Built from names only. The index and columns stay null.
    	 */
    	public PK_UK_helper(String owner, String tname, String pkName) {
    		this.owner = owner;
			this.tname = tname;
			this.name = pkName;
		}

		public String toString(){
    		return owner+"."+name;
    	}
    	/**
    	 * For example, owner HR and name EMP_PK give "HR.EMP_PK".
    	 */
    	public String getID() {
    		return owner+"."+name;
    	}
    }
	
	
	
    
}
