package oracle.dbtools.crest.imports.metadata.oracle.v9i;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.oracle.MOHTableOracle;

/**
 * The table handler for Oracle databases from 9i on: the columns are read with the query that
 * serves every version (Columns12c), which adds the newer column properties where the dictionary
 * has them.
 */
public class MOHTableOraclev9i extends MOHTableOracle {

	public MOHTableOraclev9i(AbstractDBMExtractionHandler dbmeHandler) {
		super(dbmeHandler);
	}

	public MOHTableOraclev9i(AbstractDBMExtractionHandler dbmeHandler, boolean dbaUser) {
		super(dbmeHandler, dbaUser);
	}

	/**
	 * Creates the columns of the tables of dbos (one schema's batch), and records in colMap the
	 * column of each "schema:table:position" for the index import.
	 */
	@Override
	public void initColumns(Connection sqlConnection, List dbos) throws Exception {
		// A new Columns12c is built on every call with this handler's colMap and dbaUser as they
		// are now. Each schema batch therefore gets its own reader, and all of them fill the same
		// map.
		Columns12c columns = new Columns12c(getStorageDesign(), dbaUser, getDbmeHandler(), colMap);
		columns.initColumns12(sqlConnection, dbos, getStorageDesign());
	}
}
