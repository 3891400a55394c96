package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.oracle.v10g.MOHBitmapIndexesv10g;
import oracle.dbtools.crest.imports.metadata.oracle.v9i.MOHTableOraclev9i;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;
import oracle.dbtools.crest.model.design.storage.oracle.v20c.StorageDesignOraclev20c;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.util.logging.ImportLogger;

/**
 * Imports tables (with their columns, keys, indexes, constraints and triggers), views and bitmap
 * join indexes of an Oracle database into a design, through the dictionary views.
 */
public class DBMExtractionHandlerOracle extends AbstractDBMExtractionHandler {

    private MOHTableOracle tableHandler;
    private MOHViewOracle viewHandler;
    private MOHBitmapIndexesv10g bitmapJoinIndexHandler;

    public DBMExtractionHandlerOracle(Design design) {
        super(design);
    }

    /**
     * The site for the database's version: 21c and later, 12cR2 (up to 19c), 12c, 11g, 10g, 9i.
     */
    @Override
    public RDBMSSite getRDBMSSite() {
        // Examples: 19.x and 18.x give the 12cR2 site, 12.1 gives 12c, 9.2 gives 9i.
        double version = getDBVersion();
        if (version >= 20) {
            return StorageDesignOraclev20c.RDBMS_SITE;
        } else if (version >= 12.2) {
            return StorageDesignOraclev12cR2.RDBMS_SITE;
        } else if (version >= 12) {
            return StorageDesignOraclev12c.RDBMS_SITE;
        } else if (version >= 11) {
            return StorageDesignOraclev11g.RDBMS_SITE;
        } else if (version >= 10) {
            return StorageDesignOraclev10g.RDBMS_SITE;
        }
        return StorageDesignOraclev9i.RDBMS_SITE;
    }

    @Override
    public void getMOHObjects() {
        // The handlers are made once and then reused. Every entry point calls this, so any of them
        // may come first. The view and bitmap join index handlers are wired into the table handler
        // here.
        if (tableHandler == null) {
            // The table handler is the same class for every database version; only the site chosen
            // above varies.
            tableHandler = new MOHTableOraclev9i(this, dbaUser);
            viewHandler = new MOHViewOracle(this, dbaUser);
            bitmapJoinIndexHandler = new MOHBitmapIndexesv10g(this, dbaUser);
            tableHandler.setViewHandlerOracle(viewHandler);
            tableHandler.setBitmapJoinIndexHandler(bitmapJoinIndexHandler);
        }
    }

    public MOHTableOracle getTableHandler() {
        getMOHObjects();
        return tableHandler;
    }

    /**
     * The objects of the type in the schemas: tables (with external and secondary tables as the
     * settings say), materialized views or any other kind of the ALL_OBJECTS view.
     */
    @Override
    public List<DBObject> getDBObjects(Connection conn, List schemas, String type) throws Exception {
        getMOHObjects();
        if ("TABLE".equalsIgnoreCase(type)) { //NOT !10n
            return getTables(conn, schemas);
        }
        if ("MATERIALIZED_VIEW".equalsIgnoreCase(type) || "MATERIALIZED VIEW".equalsIgnoreCase(type)) { //NOT !10n
            return getMViews(conn, schemas);
        }
        if ("DB_LINK".equalsIgnoreCase(type)) { //NOT !10n
            List<DBObject> list = new ArrayList<DBObject>();
            for (Object o : schemas) {
                // Schemas may come as DBObjects or as plain values. A null entry becomes the text
                // "null".
                String schema = o instanceof DBObject ? ((DBObject) o).getSchema() : String.valueOf(o);
                list.addAll(getDBLinks(conn, schema, type));
            }
            return list;
        }
        // Other types are matched in the spelling ALL_OBJECTS uses, for example "package_body"
        // becomes "PACKAGE BODY".
        return getObjectsOfType(conn, schemas, type, type.replace('_', ' ').toUpperCase());
    }

    /**
     * The database links of the owner, with the user they connect as and their host.
     */
    private List<DBObject> getDBLinks(Connection conn, String owner, String type) throws Exception {
        List<DBObject> list = new ArrayList<DBObject>();
        String sql = getPaginatedQuery("select owner, db_link, username, host from " + (dbaUser ? "dba_db_links" : "all_db_links") //NOT !10n
                + " where owner = ? order by db_link"); //NOT !10n
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, owner);
            rs = ps.executeQuery();
            while (rs.next()) {
                DBObject dbo = new DBObject(isAllSelected(), rs.getString(2), type, rs.getString(1));
                dbo.userName = rs.getString(3);
                dbo.host = rs.getString(4);
                list.add(dbo);
            }
        } finally {
            Closeables.close(rs, ps);
        }
        return list;
    }

    public List<DBObject> getTables(Connection conn, List schemas) throws Exception {
        return getTableHandler().getTables(conn, schemas);
    }

    public List<DBObject> getMViews(Connection conn, List schemas) {
        return getTableHandler().getMViews(conn, schemas);
    }

    /**
     * Objects that belong to no schema: public synonyms and public database links.
     */
    public List<DBObject> getNonSchemaObjects(Connection conn, String type) throws Exception {
        List<DBObject> list = new ArrayList<DBObject>();
        String sql;
        // Both type names select the links owned by PUBLIC. The type is passed on as given.
        if ("PUBLIC_DB_LINK".equalsIgnoreCase(type) || "DB_LINK".equalsIgnoreCase(type)) { //NOT !10n
            return getDBLinks(conn, "PUBLIC", type); //NOT !10n
        } else {
            sql = "select owner, synonym_name from " + (dbaUser ? "dba_synonyms" : "all_synonyms") //NOT !10n
                    + " where owner = 'PUBLIC' order by synonym_name"; //NOT !10n
        }
        sql = getPaginatedQuery(sql);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new DBObject(isAllSelected(), rs.getString(2), type, rs.getString(1)));
            }
        } finally {
            Closeables.close(rs, ps);
        }
        return list;
    }

    /**
     * Imports tables first, then views (which may use them), then bitmap join indexes, and
     * finishes each handler's work once all are in.
     */
    @Override
    public void generateDesign(Connection conn, List objects, ImportLogger importLog) throws Exception {
        getMOHObjects();
        // Progress counts every object passed in. Only the table handler's count is reported as
        // processed.
        setAllObjects(objects.size());
        setAllProcessed(0);
        tableHandler.generate(conn, objects, importLog);
        setAllProcessed(tableHandler.getCountOfProcessedObjedcts());
        // Cancelling is honoured only after the tables. Once views start, the rest runs to the
        // end.
        if (getUpdatableStatus().isCancelled()) {
            return;
        }
        viewHandler.generate(conn, objects, importLog);
        bitmapJoinIndexHandler.generate(conn, objects, importLog);
        // Post-processing runs only after all three handlers have generated, and in the same
        // order.
        tableHandler.postGenerateProcessing(conn);
        viewHandler.postGenerateProcessing(conn);
        bitmapJoinIndexHandler.postGenerateProcessing(conn);
    }
}
