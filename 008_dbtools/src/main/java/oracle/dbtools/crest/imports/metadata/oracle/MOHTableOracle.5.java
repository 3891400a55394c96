package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PKProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UniqueOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.util.TimeLog;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Imports table constraints from the Oracle data dictionary into the relational model and its
 * Oracle storage proxies.
 */
public abstract class MOHTableOracle extends MOHTable {

    private final static Logger LOGGER = new Logger(MOHTableOracle.class);

    /**
     * Selects the dba_ dictionary views when true, otherwise the all_ views.
     */
    protected boolean dbaUser;

    /**
     * Holds one foreign key read from the dictionary. columns is filled from the constraint column
     * map when the row is read.
     */
    public static class FKTemp
    {
        public String name;
        public String UK_Owner;
        public String UK_Name;
        public String delete_rule;
        public List<String> columns = new ArrayList<String>();

		public Table table;
		public TableView view;
		public String status;
		public String deferrable;
		public String deferred;
		public String validated;
		public String rely;

		public String tname;
		public String owner;
		public boolean onView = false;
		public PK_UK_helper hlp;
    }

    /**
     * One entry per primary or unique constraint. It is collected in clist and handed to
     * initConstraintColumns together with the key index chosen for it.
     */
    static class ConstrHelper
    {
      String owner;
      String tableName;
      String cname;
      KeyObject key;
      Table table;
      TableProxyOracle tableProxy;
      List<String> columns;
      String deferred;
      String status;
      String deferrable;
      String validated;
      String condition;
    }

    /**
     * For each schema, reads the P, U and R constraints of the tables in dbos. Foreign keys go to
     * fkTempList, and primary and unique keys are mapped to model indexes in ukMap.
     */
    private void initUK_PK_FK_Constraints(Connection sqlConnection, List dbos, Map ukMap, List fkTempList) throws Exception {
        StorageDesignOracle storage = (StorageDesignOracle) getStorageDesign();

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("CONSTRAINT_NAME").append(',');
        buffer.append("COLUMN_NAME").append(' ');
        buffer.append("FROM").append(' ').append(dbaUser ? "dba_cons_columns" : "all_cons_columns").append(' ');
        buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?').append(' ');
        buffer.append("ORDER BY").append(' ').append("CONSTRAINT_NAME").append(',').append("POSITION").append(',').append("COLUMN_NAME");
        String ncol_sql = buffer.toString();
        PreparedStatement ncol_st = null;

        Map map = new TreeMap();
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();

        List<ConstrHelper> clist = new ArrayList<ConstrHelper>(); 

        PreparedStatement statement = null;
        ResultSet rs = null;

        List<String> tlist;
        Map nmap = new HashMap<String, Table>();
        // Fills schList with the schemas, tmap with each schema's table names, and nmap with the
        // objects keyed by schema and table name.
        prepareNameMaps(schList, tmap, nmap, dbos);

		for (String schema: schList)
		{
          tlist = tmap.get(schema);

          String incl;
          // Oracle allows at most 1000 expressions in one IN list, so lists longer than 990 names
          // use the overload that takes 600 as a third argument.
          if (tlist.size() > 990) {
            incl = getInParamExpr(tlist.size(), "table_name", 600); 
          }
          else {
            incl = getInParamExpr(tlist.size(), "table_name"); 
          }
        
          Table temp = null;
		  statement = null;
		  buffer = new StringBuffer();
		  buffer.append("SELECT").append(' ');
		  buffer.append("TABLE_NAME").append(',').append(' ');
		  buffer.append("CONSTRAINT_NAME").append(',').append(' ');
		  buffer.append("CONSTRAINT_TYPE").append(',').append(' ');
		  buffer.append("DEFERRED").append(',').append(' ');
		  buffer.append("STATUS").append(',').append(' ');
		  buffer.append("DEFERRABLE").append(',').append(' ');
		  buffer.append("VALIDATED").append(',').append(' ');
		  if (storage instanceof StorageDesignOraclev12c) {
		  }
		  buffer.append("R_OWNER").append(',').append(' ');
		  buffer.append("R_CONSTRAINT_NAME").append(',').append(' ');
		  buffer.append("DELETE_RULE").append(',').append(' ');
		  buffer.append("INDEX_NAME").append(',').append(' ');
		  buffer.append("GENERATED").append(',').append(' ');
		  buffer.append("RELY").append(' ');
		  buffer.append("FROM").append(' ').append(dbaUser ? "dba_constraints" : "all_constraints").append(' ');
		  buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
		  buffer.append("AND").append(' ').append("CONSTRAINT_TYPE").append(' ').append("IN").append(' ').append('(').append("'P','U','R'").append(')').append(' ');
		  buffer.append("AND").append(' ').append(incl);
		  buffer.append("ORDER BY").append(' ').append("CONSTRAINT_NAME");
		  String sql = buffer.toString();

		  boolean first = true;
		  int uk_count = 0;
		  String ownerName = schema;
          rs = null;
          // Any exception ends the rows of this schema. It is logged and the loop goes on with the
          // next schema, and constraints already added to fkTempList, clist and ukMap stay there.
          try
          {
            statement = sqlConnection.prepareStatement(sql);
            statement.setFetchSize(100);
            // Parameter 1 is the owner, and parameters 2 to n+1 are the table names in tlist
            // order. For example, three tables bind at indexes 2, 3 and 4. incl must therefore
            // hold exactly tlist.size() placeholders.
            statement.setString(1, ownerName);
            int k = 1;
            for (String tname: tlist) {
              k++;
              statement.setString(k, tname);
            }
            rs = statement.executeQuery();
            first = true;
            if (rs != null)
            {
              while( rs.next() )
              {
                String t_name = rs.getString(1);

                // nmap is keyed as schema + "." + table name, as filled by prepareNameMaps. The
                // query is limited to the names in tlist, so each row is expected to find its
                // DBObject here.
                DBObject dbo = (DBObject) nmap.get(schema + "." + t_name);
				Table table = (Table)dbo.getTable();
				TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
                if (table != temp)
                {
                  first = true;
                  temp = table;
                  uk_count = 0;
                }
                
                String constrName = rs.getString("CONSTRAINT_NAME") ;
                String constrType = rs.getString("CONSTRAINT_TYPE") ;
                String deferred = rs.getString("DEFERRED") ;
                String status = rs.getString("STATUS") ;
                
                String deferrable = rs.getString("DEFERRABLE") ;
                String validated = rs.getString("VALIDATED") ;
        		String rely = rs.getString("RELY");
        		
                // Foreign key rows are only recorded here, with the referenced owner and
                // constraint name. They skip all index handling below.
                if ("R".equalsIgnoreCase(constrType) ) {

                	 FKTemp fktemp = new FKTemp();
                     fkTempList.add(fktemp);

                	fktemp.owner = ownerName;
                	fktemp.name = constrName;
                	fktemp.UK_Owner = rs.getString("R_OWNER") ;
                	fktemp.UK_Name = rs.getString("R_CONSTRAINT_NAME") ;
                	fktemp.delete_rule = rs.getString("DELETE_RULE") ;
                	fktemp.table = (Table)dbo.getTable();
                	
                    initFK_Columns(map, constrName, fktemp.columns);

                	fktemp.deferred = deferred;
                	fktemp.status = status;
                	fktemp.deferrable = deferrable;
                	fktemp.validated = validated;
                	fktemp.rely = rely;
	                continue;
                }
                ConstrHelper ch = new ConstrHelper();
			    ch.owner = schema;
			    ch.cname = constrName;
			    clist.add(ch);


                String ind_name = rs.getString("INDEX_NAME") ;
                String generated = rs.getString("GENERATED");

                Index index = null;
                Index supportInd = null;
                // The supporting index is picked by who named it. For a system-named constraint,
                // the imported index is reused only when its name equals the constraint name. For
                // a user-named constraint, the index named after the constraint is used when the
                // supporting index has another name, or when this is the primary key of an
                // index-organized table.
                if (ind_name != null) {
                	supportInd = table.getIndexByName(ind_name); 
                	if (!generated.equalsIgnoreCase("USER NAME")) {
                		// System generated
                		if (constrName.equals(ind_name)) {
                			index = table.getIndexByName(ind_name);
                		}
                	}
                	else {
                		// User defined
                		if (!constrName.equals(ind_name) || ("INDEX".equalsIgnoreCase(tableProxy.getOrganization()) &&
             				   "P".equalsIgnoreCase(constrType)) ) {
                			index = table.getIndexByName(constrName);
                		}
                	}
                    // For the primary key of an index-organized table, the supporting index itself
                    // becomes the key index, and supportInd is cleared so that no separate
                    // using-index link is made for it later.
                    if ("INDEX".equalsIgnoreCase(tableProxy.getOrganization()) &&
                 		   "P".equalsIgnoreCase(constrType)) {
                   	    // Table is BST and this is PK
                   	    // PK should not be a part in the support index then
                    	if (index == null) {
                    		index = supportInd;
                    	}
                     	supportInd = null;
                    }
                }
                boolean newIndexCreated = false;

                if ("P".equalsIgnoreCase(constrType) && table.isBST()) {
                	if (index != null) {
                    	// support index exists
                    	Index existingPK = (Index)table.getPK();
                    	// in case of ALTER TABLE... BST... the index is PK
                    	if (existingPK != null) {
                    		// The existing primary key is reused with its element list emptied. If
                    		// a different index was matched, that index is removed, so the table
                    		// keeps a single primary key index.
                    		existingPK.getElementsCollection().clear();
                    		if (index != existingPK) {
                    		  index.remove();
                    		  index = existingPK;
                    		}
                        	ch.key = existingPK;
                    	}
                    	// Index created at CREATE TABLE stage should keep it's system defined name
                    	if (generated.equalsIgnoreCase("USER NAME")) {
                    		index.setName(constrName);
                    	}
                    	else {
                    		index.setName(ind_name);
                    	}
                    }
                    else {
                        Index pk = (Index)table.getPK();
                        if (pk == null) {
                            pk = table.createIndex();
                        }
                        String pkName;
                    	if (generated.equalsIgnoreCase("USER NAME")) {
                        	pkName = constrName;
                    	}
                    	else {
                    		pkName = ind_name;
                    	}
                    	ch.key = pk;
                        pk.setName(pkName);
                        // Oracle folds unquoted identifiers to upper case, so a name like "Emp_pk"
                        // must be kept quoted to stay distinct from EMP_PK.
                        if (!pkName.equals(pkName.toUpperCase())) {
                        	pk.setNameHasQuotes(true);
                        }
                        stampModelObject(pk, table.getSchema(), pk.getName());
                        // When the primary key has no expression, the OID column is taken out of
                        // it. Any other index over the same column names is then removed so it
                        // does not duplicate the key.
                        if ("".equals(pk.getIndexExpression())) {
                            Column col = (Column)table.getOidElement();
                            if (col != null) {
                          	    pk.remove(col);
                            }
                            List colNames = new ArrayList();
                            Iterator itpk = pk.getElementsCollection().iterator();
                            while(itpk.hasNext()) {
                            	Column column = (Column)itpk.next();
                              	colNames.add(column.getName());
                            }
                            Index idx = getIndexForColumnNames(table, colNames, pk);
                            if (idx != null) {
                       	         idx.remove();
                            }                        
                        }
                    }
                  }
                else {
                	// Every non-BST primary or unique constraint ends up with an index.
                	// newIndexCreated records that this one was not imported.
                	if (index == null) {
                		index = table.createIndex();
                		newIndexCreated = true;
                	}
                }

                if (index != null)
                {
                    // The key has no separator, for example "HR" + "EMP_PK" gives "HREMP_PK".
                    // Lookups must build it the same way.
                    ukMap.put(ownerName + constrName, index);
					ch.key = index;

                    // Initialize proxies for index
                    TableSpaceOracle tableSpace = null;
                    SegmentOracle segment = null;
                    String logging = "";
                    UserOracle user = null;
                    int compress = 0;
                    boolean partitioned = false;
                    IndexProxyOracle indexProxy = null;
                    IndexProxyOracle supIndProxy = null;
                    // Storage settings come from the supporting index's proxy if there is one,
                    // otherwise from the key index's own proxy. supIndProxy is kept only in the
                    // second case and reused as the existing index below.
                    if (supportInd != null) {
                    	indexProxy = (IndexProxyOracle) storage.getIndexProxySet().getProxy(supportInd.getObjectID());
                    }
                    else {
                    	indexProxy = (IndexProxyOracle) storage.getIndexProxySet().getProxy(index.getObjectID());
                    	supIndProxy = indexProxy;
                    }
                    if (indexProxy != null)
                    {
  						tableSpace = indexProxy.getTableSpace();
                        segment = indexProxy.getSegment();
                        logging = indexProxy.getLogging();
                        user = indexProxy.getUser();
                        compress = indexProxy.getCompress();
                        partitioned = indexProxy.isPartitioned();
                    }	
                    PKProxyOracle pkProxy = null;
                    UniqueOracle ukProxy = null;
                    IndexProxyOracle PKorUKProxy = null;					
				    if ("U".equalsIgnoreCase(constrType))
				    {
				    	index.setIndexState("Unique Constraint");
                        ukProxy = (UniqueOracle) storage.getUniqueSet().getProxy(index.getObjectID());
                        PKorUKProxy = ukProxy;
                        uk_count++;
					}
                    else if ("P".equalsIgnoreCase(constrType) && !table.isBST())
				    {
				    	index.setIndexState("Primary Constraint");
                         pkProxy = (PKProxyOracle) storage.getPKProxySet().getProxy(index.getObjectID());
                         PKorUKProxy = pkProxy;
                         if (tableProxy != null) {
          				    SnapshotOracle sn = tableProxy.getSnapshot();
     	                    // A snapshot on a table with a primary key is set to WITH ROWID unless
     	                    // its refresh query was already processed.
     	                    if (sn != null && !sn.isRefreshQueryProcessed()) {
     	                    	sn.setWith("ROWID");
     	                    }
    				     }
                    }
                    if (PKorUKProxy != null) {
                    	
                        PKorUKProxy.setTableSpace(tableSpace);                  
                        PKorUKProxy.setLogging(logging);
                        PKorUKProxy.setUser(user);
                        PKorUKProxy.setCompress(compress);
                        PKorUKProxy.setPartitioned(partitioned);
                        if (pkProxy != null) {
                        	pkProxy.setIndexSegment(segment);
                            // Dictionary values map to YES/NO flags. INITIALLY is DEFERRED or
                            // IMMEDIATE, and RELY is recorded only for a constraint that is not
                            // validated.
                            if (status.equals("ENABLED")) {
                                   	pkProxy.setEnable("YES");
                            }
                            else {
                                	pkProxy.setEnable("NO");                        	
                            }
                            if (deferrable.equals("DEFERRABLE")) {
                                	pkProxy.setDeferrable("YES");
                            }
                            else {
                                	pkProxy.setDeferrable("NO");                        	
                            }
                            if (deferred.equals("DEFERRED")) {
                                pkProxy.setInitially("DEFERRED");
                            }
                            else {
                            	pkProxy.setInitially("IMMEDIATE");
                            }
                                
                            if (validated.equals("VALIDATED")) {
                                pkProxy.setValidate("YES");
                            }
                            else {
                                pkProxy.setValidate("NO");
	                    		if ("RELY".equals(rely)) {
	                    			pkProxy.setRely("YES");
	                    		}
                            }
                        }
                        else if (ukProxy != null) {
                        	ukProxy.setIndexSegment(segment);
                        	if (status.equals("ENABLED")) {
                        		ukProxy.setEnable("YES");
                        	}
                        	else {
                        		ukProxy.setEnable("NO");                        	
                        	}
                        	if (deferrable.equals("DEFERRABLE")) {
                        		ukProxy.setDeferrable("YES");
                        	}
                        	else {
                        		ukProxy.setDeferrable("NO");                        	
                        	}
                        	if (deferred.equals("DEFERRED")) {
                        		ukProxy.setInitially("DEFERRED");
                        	}
                        	else {
                        		ukProxy.setInitially("IMMEDIATE");
                        	}                        
                        	if (validated.equals("VALIDATED")) {
                        		ukProxy.setValidate("YES");
                        	}
                        	else {
                        		ukProxy.setValidate("NO");
	                    		if ("RELY".equals(rely)) {
	                    			ukProxy.setRely("YES");
	                    		}
                        	}
                        }
                    }
                    boolean valid = true;
                    if (index.getElementsCollection().size() == 0) {
                    	
                    }
                    // On a BST table, a key index with a non-empty index expression is dropped.
                    // ukMap then maps the constraint to the owning table instead of the removed
                    // index.
                    if (!valid || (table.isBST() && !"".equals(index.getIndexExpression()))) {
                    	ukMap.put(ownerName + constrName, index.getTable());
                    	index.remove();
                    }
                    else {
                        if (PKorUKProxy != null) {
                      	
                        	IndexProxyOracle idxProxy = null;
                        	if (supIndProxy != null) {
                        		idxProxy = supIndProxy;
                        	}
                        	else {
                        		Index idx = null;
                        		// if User is not null than the index could be inside an external schema
                        		if (user != null) {
                          			idx = table.getIndexByNameAndSchema(user.getName(), ind_name);
                        		}
                        		else {
                        			idx = table.getIndexByName(ind_name);
                        		}
                        		// With no index of the same name, an index over the same column
                        		// names is looked for instead.
                        		if (idx == null) {
                                    // There is no index with same name, we may have index & pk with same columns
                                    List colNames = new ArrayList();
                                    Iterator itpk = index.getElementsCollection().iterator();
                                    while(itpk.hasNext()) {
                                    	Column column = (Column)itpk.next();
                                      	colNames.add(column.getName());
                                    }
                                    idx = getIndexForColumnNames(table, colNames, index);
                        		}
                      		  	if (idx != null) {
                                	idxProxy = (IndexProxyOracle) storage.getIndexProxySet().getProxy(idx.getObjectID());
                                }
                        	}
                      		// The key is linked to an existing index only when the key index was
                      		// found rather than newly created, or when a separate supporting index
                      		// exists.
                      		if (!newIndexCreated || supportInd != null) {
                      			// System generated index created under that table.
                      			// if support index already exist-> link the pk/uk.
                                if (pkProxy != null) {
                                    // Index-organized tables get no BY INDEX NAME link for their
                                    // primary key.
                                    if (!"INDEX".equalsIgnoreCase(tableProxy.getOrganization())) {	
                                        pkProxy.setUsingIndex("BY INDEX NAME");
                                  	    pkProxy.setExistingIndex(idxProxy);
                                    }
                                }
                                else if (ukProxy != null) {
                                	ukProxy.setUsingIndex("BY INDEX NAME");
                             	    ukProxy.setExistingIndex(idxProxy);
                                } 
                      		}
                        }
                    }
                    // A user-named index also gets the quote flag when its name is not all upper
                    // case. In both branches the index takes the constraint name.
                    if (!index.isRemoved()) {
                    	if (generated.equalsIgnoreCase("USER NAME")) {
                      		index.setName(constrName);
                          	if (!constrName.equals(constrName.toUpperCase())) {
                          		index.setNameHasQuotes(true);
                          	}
                            stampModelObject(index, table.getSchema(), index.getName());
                    	}
                    	else {
                    		// And now index is definitely created by system. So let's rechristen it using system name.
                    		String tname = table.getName();
                    		String abbrname = table.getAbbreviation();
                    		if (abbrname == null || "".equals(abbrname)) {
                    			abbrname = tname;
                    		}
                    		index.setName(constrName);
                    		stampModelObject(index, table.getSchema(), constrName);
                    	}
                    }
                }
              }
              rs.close();
            }
          }
          catch (Exception e)
          {
            LOGGER.error("MOHTableOracle.initUK_PK_FK_CHECK_Constraints():", e);
          }
          finally
          {
            Closeables.close(rs, statement);
          }
          
        }
        
        TimeLog.log("ConstraintColumns begin");
        // Runs once, after all schemas, for every constraint collected in ukMap, fkTempList and
        // clist.
        initConstraintColumns(sqlConnection, ukMap, fkTempList, clist, dbaUser);
        TimeLog.log("ConstraintColumns end");
    }
}
