/*
 * Reads the bitmap join indexes of the selected tables into an Oracle storage design. For each
 * selected TABLE that has an Oracle table proxy, one query lists the table's join indexes. Each
 * row becomes a new bitmap join index bound to that proxy and its owner, and a second query, bound
 * to the index's owner and name, lists the inner table columns it joins. Both statements are
 * prepared once, on the first table that qualifies, rebound for each table and index, and closed
 * at the end.
 */
package oracle.dbtools.crest.imports.metadata.oracle.v10g;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.BitmapJoinIndexOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * Imports the bitmap join indexes of the imported tables: each index with the columns of the
 * other tables it joins.
 */
public class MOHBitmapIndexesv10g extends MOHTable {

	private static final Logger LOGGER = new Logger(MOHBitmapIndexesv10g.class);

	/**
	 * True selects the dba_ dictionary views and false the all_ views; both queries follow the
	 * same choice.
	 */
	protected boolean dbaUser = false;

	public MOHBitmapIndexesv10g(AbstractDBMExtractionHandler dbmeHandler) {
		super(dbmeHandler);
	}

	public MOHBitmapIndexesv10g(AbstractDBMExtractionHandler dbmeHandler, boolean dbaUser) {
		super(dbmeHandler);
		this.dbaUser = dbaUser;
	}

	@Override
	public void generate(Connection sqlConnection, List selectedObjects, ImportLogger importLog) throws Exception {
		StorageDesign sd = getStorageDesign();
		// A storage design that is not the Oracle kind ends the import here, before any query
		// runs.
		if (!(sd instanceof StorageDesignOracle)) {
			return;
		}
		StorageDesignOracle storageDesign = (StorageDesignOracle) sd;
		String indSql = "select owner, index_name, tablespace_name, logging from " + (dbaUser ? "dba_indexes" : "all_indexes")
				+ " where table_owner = ? and table_name = ? and join_index = 'YES'";
		String colSql = "select inner_table_owner, inner_table_name, inner_table_column from "
				+ (dbaUser ? "dba_join_ind_columns" : "all_join_ind_columns") + " where index_owner = ? and index_name = ?";
		PreparedStatement indSt = null;
		PreparedStatement colSt = null;
		try {
			for (Object o : selectedObjects) {
				DBObject dbo = (DBObject) o;
				if (!"TABLE".equalsIgnoreCase(dbo.getType())) {
					continue;
				}
				// A table missing from the storage design gives no proxy, fails the instanceof
				// test and is skipped.
				TableProxy tp = storageDesign.getTableProxyBySchemaAndName(dbo.getSchema(), dbo.getName());
				if (!(tp instanceof TableProxyOracle)) {
					continue;
				}
				if (indSt == null) {
					indSt = sqlConnection.prepareStatement(indSql);
					colSt = sqlConnection.prepareStatement(colSql);
				}
				indSt.setString(1, dbo.getSchema());
				indSt.setString(2, dbo.getName());
				try (ResultSet rs = indSt.executeQuery()) {
					while (rs.next()) {
						String owner = rs.getString(1);
						String name = rs.getString(2);
						BitmapJoinIndexOracle bji = storageDesign.getBitmapJoinIndexSet().createBitmapJoinIndex();
						bji.setName(name);
						bji.setTable((TableProxyOracle) tp);
						bji.setUser(storageDesign.getOrCreateUserByName(owner));
						// A null tablespace or logging value is stored as an empty string.
						bji.setTablespace(rs.getString(3) == null ? "" : rs.getString(3));
						bji.setLogging(rs.getString(4) == null ? "" : rs.getString(4));
						// The column query is keyed by the index's owner, which can differ from
						// the table schema bound above.
						colSt.setString(1, owner);
						colSt.setString(2, name);
						StringBuilder cols = new StringBuilder();
						try (ResultSet crs = colSt.executeQuery()) {
							while (crs.next()) {
								bji.getIndexColumnHolders().add(
										new BitmapJoinIndexOracle.ColumnHolder(crs.getString(1), crs.getString(2), crs.getString(3)));
								if (cols.length() > 0) {
									cols.append(',');
								}
								// Each column is written as owner.table.column and joined by
								// commas, so rows (HR, DEPT, ID) and (HR, LOC, CITY) give
								// HR.DEPT.ID,HR.LOC.CITY.
								cols.append(crs.getString(1)).append('.').append(crs.getString(2)).append('.').append(crs.getString(3));
							}
						}
						bji.setIndexColumns(cols.toString());
						stampModelObject(bji, owner, name);
					}
				}
			}
		} catch (Exception e) {
			// A failure ends the loop for all remaining tables. Indexes already created stay in
			// the design, and the error is logged, not rethrown.
			LOGGER.error("MOHBitmapIndexesv10g.generate():", e);
		} finally {
			Closeables.close(indSt, colSt);
		}
	}
}
