package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.spatial.rdf.server.parser.QuadHandler;
import oracle.sql.CLOB;

/**
 * Stages parsed quads into a VARCHAR staging table, sending objects longer than its object column
 * to an optional CLOB staging table. Call init, then processQuad per quad, then commit; any
 * failure closes the statements, so init must run again before further use.
 */
public class StgTabInsertRDFHandler implements QuadHandler {
    // Configuration variables
    private String stabOwner, vcStabName, clobStabName;    
    private int stabObjColSize;
    private String destGraph;
    
    // Connection/statement variables
    private static Connection sConn;
    private Connection conn;
    private PreparedStatement vcPs, clobPs;
    private List<Clob> clobs = null;

    // Batch variables
    private static final int DEFAULT_BATCH_SIZE = 10000;
    /**
     * quadsInBatch counts rows pending in both tables together; numVc and numClob decide which
     * batches need executing.
     */
    private int quadsInBatch, numVc, numClob;
    
    // Options/logging variables
    private String options;
    private boolean tripleOnly;
    private static final String TRIPLE_ONLY_FLAG = "TRIPLE_ONLY=T";
    private boolean debug;
    private static final String DEBUG_FLAG = "DEBUG=T";
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    
    /**
     * Constructor for the StgTabInsertRDFHandler
     * @param conn A connection to the database, or null to use the default server-side connection
     */
    public StgTabInsertRDFHandler(String stabOwner, String vcStabName, String clobStabName, String destGraph, Connection conn, String options) throws SQLException {
    	this.stabOwner = stabOwner;
    	this.vcStabName = vcStabName;
    	this.clobStabName = clobStabName;
    	this.destGraph = destGraph;
    	if (conn == null) {
    		this.conn = getConnection();
    	}
    	else {
    		this.conn = conn;
    	}
    	
    	this.options = options;
    }
    
    public void init() throws RDFException {
    	try {
    		// Options must be read first, since debug and tripleOnly shape the rest of init.
    		setOptions();        
    		// Prepare some enquoted names for building queries
    		String enqStabOwner = QueryUtils.enquoteNameSQLName(stabOwner);

    		String enqVcStab = QueryUtils.enquoteNameSQLName(vcStabName);
    		String enqClobStab = "";
    		if (clobStabName != null) {
    			enqClobStab = QueryUtils.enquoteNameSQLName(clobStabName);
    		}
    		
    		// Check/set the size of the staging table object column
    		setObjColSize();
    		log("Obj column size: " + stabObjColSize, debug);
    		
    		// Build the insert statements, with or without graph column
    		String insertVcStr = "";
            // Depends on stabObjColSize, so setObjColSize must have run before the insert text is
            // built.
            String objValPlaceholder = "?";
            // If the column size is large enough to require $EXTEND storage, adjust the number of placeholders
            if (stabObjColSize > 16383) {
            	objValPlaceholder = "?||?||?";
            }

            // Build the insert statement for the VARCHAR staging table
    		if (tripleOnly) {
    			insertVcStr = "INSERT /*+ APPEND */ INTO " + enqStabOwner + "." + enqVcStab + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ)" + 
    				" VALUES (?,?," + objValPlaceholder + ")";
    		}
    		else {
    			insertVcStr = "INSERT /*+ APPEND */ INTO " + enqStabOwner + "." + enqVcStab + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH)" + 
    				" VALUES (?,?," + objValPlaceholder + ",?)";
    		}
    		log("VC insert statement:\n" + insertVcStr, debug);   
    		vcPs = conn.prepareStatement(insertVcStr);
    		
    		// If the CLOB staging table is provided, then prepare it
    		if (clobStabName != null) {
    			// Build the insert statement for the CLOB staging table
    			String insertClobStr = "";
	    		if (tripleOnly) {
	    			insertClobStr = "INSERT /*+ APPEND */ INTO " + enqStabOwner + "." + enqClobStab + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ)" + 
	    				" VALUES (?,?,?)";
	    		}
	    		else {
	    			insertClobStr = "INSERT /*+ APPEND */ INTO " + enqStabOwner + "." + enqClobStab + "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH)" + 
	    				" VALUES (?,?,?,?)";
	    		}
	    		log("CLOB insert statement:\n" + insertClobStr, debug);    
	    		clobPs = conn.prepareStatement(insertClobStr);
    		}
    		else {
    			log("CLOB staging table is null ... skipping CLOB support", debug);
    		}
    		
    		// Reset the batch variables
    		quadsInBatch = 0;
    		numVc = 0;
    		numClob = 0;
    		// Temporary CLOBs are held until their batch runs, because the batch still refers to
    		// them.
    		clobs = new ArrayList<Clob>();
    	}
    	catch (SQLException se) {
			closePreparedStatement();
    		throw new RDFException("Exception initializing quad handler:" + se.getMessage(), se);
    	}
    }

	public void processQuad(String sub, String pred, String obj, String graph) throws RDFException {
		// The triple-only check comes before any bind, so a rejected quad leaves nothing
		// half-bound.
		try {
			// Throw an exception early if we found a triple with a graph URI && we're in triple only mode
			if (graph != null && tripleOnly) {
				throw new RDFException("Encountered quad GRAPH " + graph + " { " + sub + " " + pred + " " + obj + " . } in triple-only mode");
			}
			
			
            // destGraph overrides the quad's graph even when the quad has one; with neither, the
            // graph column is bound to null.
            String graphToUse = "";
            // We need to extract the graph from the triple only if we're not overriding the graph via parameter
            if (destGraph != null) {
                graphToUse = destGraph;
            }
            // Otherwise, if we're loading quads, use the one from the quad
            else {
                graphToUse = graph;
            }
            
            // Character length is compared with the char_length read in setObjColSize; with the
            // default, a 4000-character object fits and a 4001-character one goes to the CLOB
            // table.
            log("Adding quad to batch:[" + graphToUse + "," + sub + "," + pred + ","+ obj + "]", debug);
            
			// If the object value fits in the varchar column, stage it as such
			if (obj.length() <= stabObjColSize) {
				int bindIdx = 1;
				
				// SUB/PRED
				vcPs.setString(bindIdx++, sub);
				vcPs.setString(bindIdx++, pred);

				// OBJ
            	// If the column size is large enough to require $EXTEND storage, we'll need to pass in
				// three chunks, otherwise just pass in as a normal string value
            	if (stabObjColSize > 16383) {
                    String[] strChunks = QueryUtils.chunkString(obj, 16000, 3);
					vcPs.setString(bindIdx++, strChunks[0]);
					vcPs.setString(bindIdx++, strChunks[1]);
					vcPs.setString(bindIdx++, strChunks[2]);					
            	}
            	else {
            		vcPs.setString(bindIdx++, obj);
            	}
				
				// GRAPH
                if (!tripleOnly) {
                    vcPs.setString(bindIdx++, graphToUse);
                }
                				
				// Add the query to the VC batch
				vcPs.addBatch();
				quadsInBatch++;
				numVc++;
			}
			// Otherwise, stage it to the CLOB table
			else {
				// Without a CLOB table an oversize object fails the load.
				if (clobStabName == null) {
					throw new RDFException("Triple object exceeds " + stabObjColSize + " bytes");
				}

				// SUB/PRED
				clobPs.setString(1, sub);
				clobPs.setString(2, pred);
				
				// OBJ
				Clob c = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
				c.setString(1, obj);
                clobPs.setClob(3, c);
                clobs.add(c);
                
                // GRAPH
                if (!tripleOnly) {
                    clobPs.setString(4, graphToUse);
                }
                
				// Add the query to the CLOB batch
				clobPs.addBatch();
				quadsInBatch++;
				numClob++;
			}
			
			// If we've exceeded the batch size, execute the batch
			if (quadsInBatch >= DEFAULT_BATCH_SIZE) {
				// Rows for both tables share one threshold, so 9000 VARCHAR rows plus 1000 CLOB
				// rows trigger a flush.
				executeAndClean();
			}
		}
		catch (SQLException se) {
			closePreparedStatement();
    		throw new RDFException("Exception processing quad:" + se.getMessage(), se);
		}
		catch (RDFException re) {
			closePreparedStatement();
    		throw re;
		}
	}

	/**
	 * Flushes the remainder; the statements are closed afterwards whether or not the commit
	 * succeeds.
	 */
	public void commit() throws RDFException {
		try {
			// If we have remaining statements in the insert batches, execute them now
			if (quadsInBatch > 0) {
				executeAndClean();
			}			
	
			log("Committing inserts", debug);
			
			conn.commit();
		}
		catch (SQLException se) {
    		throw new RDFException("Exception during commit:" + se.getMessage(), se);
		}
		finally {
			closePreparedStatement();
		}

	}

	/**
	 * Sets the options to use for this session
	 */
	private void setOptions() {
		// Flags are found by substring search on the upper-cased options, so "debug=t" enables
		// debugging; null options leave both flags off.
		String optionsStr[] = {""};
		if (options != null) {
			optionsStr[0] = options.toUpperCase();
		}
		
		debug = false;
		if (optionsStr[0].contains(DEBUG_FLAG)) {
			debug = true;
		}
		tripleOnly = false;
		if (optionsStr[0].contains(TRIPLE_ONLY_FLAG)) {
			tripleOnly = true;
		}
	}
	
    /**
     * Supplies the default server-side Connection object, created once
     */
    private Connection getConnection() throws SQLException {
    	if (sConn == null) {
    		sConn = DriverManager.getConnection("jdbc:oracle:kprb:");
    	}
    	
    	return sConn;
    }
    
    /**
     * Flushes (executes) the batch and resets the batch state to prepare
     * for more inserts
     */
    private void executeAndClean() throws SQLException {
    	// Each flush commits, so rows from earlier batches stay committed if a later batch or quad
    	// fails. Counters are reset and CLOBs freed even when execution throws.
    	try {
	        log("Executing batch of size " + quadsInBatch, debug);
	        log("Num VC=[" + numVc + "] Num Clob=[" + numClob + "]", debug);
	        
	        // Flush VC staging table
	        if (numVc > 0) {
	            log("Executing VC batch of size " + numVc, debug);
	        	vcPs.executeBatch();
	        }
	   
	        // Flush CLOB staging table
	        if (numClob > 0) {
	            log("Executing Clob batch of size " + numClob, debug);
	        	clobPs.executeBatch();
	        }
	        
	        log("Committing batch", debug);
			conn.commit();
    	}
    	finally {
			// Reset the batch counts
			quadsInBatch = 0;
			numVc = 0;
			numClob = 0;
			cleanupClobs();
    	}
    }

    /**
	 * Determines the object column size so that oversize triple objects
	 * can be staged to the CLOB table
	 */
	private void setObjColSize() {
		// Default to 4000
		stabObjColSize = 4000;
		
		// Size stays 4000 when the lookup fails or finds no row. The table name is matched as
		// given, while the owner has any enclosing quotes removed first.
		String sizeQuery = "SELECT char_length FROM SYS.ALL_TAB_COLUMNS WHERE table_name = ? AND column_name = ? AND owner = ?"; 
		PreparedStatement objColStmt = null;
		ResultSet objColRs = null;
		
		try {
			// Prepare the query to look up
			objColStmt = conn.prepareStatement(sizeQuery);
			objColStmt.setString(1, vcStabName);
			objColStmt.setString(2, "RDF$STC_OBJ");
			objColStmt.setString(3, QueryUtils.checkRemoveEnclosingQuotes(stabOwner));
			
	        log("Checking obj column size: table_name=[" + vcStabName + "] owner=[" + QueryUtils.checkRemoveEnclosingQuotes(stabOwner) + "]", debug);
			
			objColRs = objColStmt.executeQuery();
			
			if (objColRs.next()) {
				stabObjColSize = objColRs.getInt(1);
			}
		}
		catch (SQLException se) {
			log("Exception found retrieving staging table object column size:\n" + se.getMessage(),debug);
			// Suppress and keep the default size
		}
		finally {
			// Close the statements
	        if (objColRs != null) {
	        	try {
	        		objColRs.close();
	        	} 
	        	catch(SQLException se) {
	    			log("Exception found closing ResultSet: " +  se.getMessage(),debug);
	            }
	        }
	        
	        if (objColStmt != null) {
	        	try {
	        		objColStmt.close();
	        	} 
	        	catch(SQLException se) {
	    			log("Exception found closing PreparedStatement: " +  se.getMessage(),debug);
	            }
	        }        
		}
	}

    /**
     * Cleanup any temp clobs we allocated
     */
    private void cleanupClobs() {
        if (clobs != null) {
        	for (Clob c : clobs) {
        		try {
	        		if (c != null) {
						c.free();
	                }
				} catch (SQLException se) {
	    			log("Exception found cleaning clob:" +  se.getMessage(),debug);}
				}
			clobs.clear();
        }
    }

    /**
     * Closes prepared statement so that future operations start from
     * a clean slate
     */
    private void closePreparedStatement() {
    	try {
	        if (vcPs != null) {
	        	vcPs.close();
	        }
    	} 
    	catch(SQLException se) {
			log("Exception found closing VC prepared statement:" +  se.getMessage(),debug);
        }    	
    	
    	try {
	    	if (clobPs != null) {
	    		clobPs.close();
	    	}
    	} 
    	catch(SQLException se) {
			log("Exception found closing Clob prepared statement:" +  se.getMessage(),debug);
       }
    }
    
    /**
     * Logs the specified diagnostic message if debug=true
     * @param msg
     * @param debug
     */
    private static void log(String msg, boolean debug) {
    	if (debug) {
    		String nowDate = "";
    		// SimpleDateFormat is not thread-safe and this instance is static, so formatting is
    		// serialised on it.
    		synchronized (dateFormat) {
    			nowDate = dateFormat.format(Calendar.getInstance().getTime());
    		}
    		QueryUtils.log("LOAD_TTL [" + nowDate + "]: " + msg + "\n");
    	}
    }
}
