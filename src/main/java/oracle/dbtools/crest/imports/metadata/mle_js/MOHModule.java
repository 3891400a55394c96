/*
 * Reads MLE JavaScript modules and their metadata from the module dictionary view and updates the
 * user-defined part of that metadata. Each entry point first asks the shared extraction handler,
 * through isDBA, whether the DBA view is readable, and otherwise uses the ALL view. generate turns
 * selected module objects into MLEModule property sets; getAllMetadata parses the stored metadata
 * JSON. updateUserMetadata reads that metadata, checks a GUID to detect concurrent edits, writes
 * the new metadata through a PL/SQL call and reports the outcome as JSON on the response wrapper,
 * with addChangedCode writing the conflict body.
 */
package oracle.dbtools.crest.imports.metadata.mle_js;

import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.RequestManager;
import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.mle_js.AntlrAstParser;
import oracle.dbtools.mle_js.MLEConstants;
import oracle.dbtools.mle_js.MLEJS_Util;
import oracle.dbtools.mle_js.MLEModule;
import oracle.dbtools.mle_js.ModuleMetadata;
import oracle.dbtools.mle_js.RequestProcessing;

public class MOHModule extends MOHMlejsHandler implements MLEConstants {

    public static final String OBJECT_TYPE = "MODULE";

    public static final String DBA_TABLE = "SYS.DBA_MLE_MODULES";
    public static final String ALL_TABLE = "SYS.ALL_MLE_MODULES";
    public static final String DBA_ARGS_TABLE = "SYS.DBA_SCHEDULER_PROGRAM_ARGS";
    public static final String ALL_ARGS_TABLE = "SYS.ALL_SCHEDULER_PROGRAM_ARGS";


    public MOHModule(DBMExtractionHandlerMLE_JS dbmeHandler) {
        super(dbmeHandler);
    }

/**
 * Reads the selected MLE modules into MLEModule objects
 *
 * @return the modules found
 */

    @Override
    public List<PropertiesObject> generate(Connection conn, List<DBObject> selectedObjects) throws Exception {
        // The access check runs once per call and fixes which view every selected object is read
        // from.
        boolean dba = isDBA(conn);
            String sql = getSQL(dba);
            List<PropertiesObject> res = new ArrayList<>();
            try {
                for (DBObject dbo : selectedObjects) {
                    String type = dbo.getType();
                    // Objects of other types are skipped and add nothing to the result.
                    if (OBJECT_TYPE.equalsIgnoreCase(type)) {
                        // A statement is prepared for each object and closed by try-with-resources
                        // once its row is read.
                        try(PreparedStatement ps = conn.prepareStatement(sql);) {
                            String schema = dbo.getSchema();
                            String name = dbo.getName();
                            ps.setString(1, schema);
                            ps.setString(2, name);
                            try( ResultSet rs = ps.executeQuery();) {
                              // Only the first row is used; a module with no row is simply left
                              // out of the result.
                              if (rs.next()) {
                                // Column positions follow the select list in getSQL: 3 is version,
                                // 4 the module source, 5 the metadata; owner and name come from
                                // the DBObject, not from columns 1 and 2.
                                String version = rs.getString(3);
                                Blob blob = rs.getBlob(4);
                                String module = MLEJS_Util.blobToString(blob);
                                Clob clob = rs.getClob(5);
                                // A null metadata CLOB leaves the METADATA property null.
                                String metadata = null;
                                if (clob != null) {
                                    metadata = clob.getSubString(1, (int) clob.length());
                                    clob.free();
                                }
                                MLEModule mod = new MLEModule();
                                mod.setProperty("MODULE_OWNER", schema);
                                mod.setProperty("MODULE_NAME", name);
                                mod.setProperty("VERSION", version);
                                mod.setProperty("MODULE", module);
                                mod.setProperty("METADATA", metadata);
                                res.add(mod);
                              }
                            }
                        } catch(Exception e) {
                            // An error for one module is printed and the loop moves on, so the
                            // result can hold fewer modules than were selected.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                System.out.println(e.getMessage());
            }
            return res;
    }

    String getSQL(boolean dba) {
      // Placeholder 1 is the owner and 2 the name, matching the binds in generate.
      String sql =
        "select module_owner, module_name," +
          "version, module, metadata " +
          "from " + (dba ? DBA_TABLE : ALL_TABLE) +
          " \n where module_owner = ? and module_name = ?";
        return sql;
    }

  public ModuleMetadata.AllMetadata getAllMetadata(Connection conn,
      RequestManager.ContentWrapper cw, String schema, String name, Logger log) {
    // Resolves the DBA-or-ALL choice through the handler's stored check, then delegates.
    boolean dba = isDBA(conn);
    return getAllMetadata(conn, cw, schema, name, log, dba);
  }

  public ModuleMetadata.AllMetadata getAllMetadata(Connection conn,
                       RequestManager.ContentWrapper cw, String schema, String name, Logger log, boolean dba) {
    String sql = getMetadataSQL(dba);
    try {
      try (PreparedStatement ps = conn.prepareStatement(sql);) {
        ps.setString(1, schema);
        ps.setString(2, name);
        try (ResultSet rs = ps.executeQuery();) {
          if (rs.next()) {
            Clob clob = rs.getClob(1);
            // A null metadata column is read as an empty JSON object, so the parser receives "{}"
            // rather than null.
            String metadata = "{}";
            if (clob != null) {
                metadata = clob.getSubString(1, (int) clob.length());
            }
            if(metadata != null) {
              ModuleMetadata.AllMetadata allmeta = AntlrAstParser.getAllMetaDataFromJSON(metadata);
              return allmeta;
            }
          }
        }
      }
      // No matching row gives null.
      return null;
    } catch (Exception e) {
      // Errors are logged on the wrapper and null is returned, which callers cannot tell apart
      // from a missing module.
      cw.logError(" Error getting module metadata", e);
    }
    return null;
  }

  String getMetadataSQL(boolean dba) {
    String sql =
        "select metadata " +
        "from " + (dba ? DBA_TABLE : ALL_TABLE) +
        " \n where module_owner = ? and module_name = ?";
      return sql;
  }

  public void updateUserMetadata(Connection conn, RequestManager.ContentWrapper cw,
      String schema, String name, String userMetaData, String oldGuid, Logger log) {
    boolean dba = isDBA(conn);

    // Only the metadata read uses the names passed through MLEJS_Util.getName; the PL/SQL update
    // and the response bodies use schema and name as given.
    String mschema = MLEJS_Util.getName(schema);
    String mname = MLEJS_Util.getName(name);

    ModuleMetadata.AllMetadata allmeta = getAllMetadata(conn, cw, mschema, mname, log, dba);
    String guid = null;
    String oldUsermeta = null;
    if(allmeta != null) {
      guid = allmeta.getUserMetaGUID();
      oldUsermeta = allmeta.getUserMetadata();
      // The update proceeds when no GUID is stored yet or the caller's oldGuid equals the stored
      // one: stored G1 with oldGuid G1 passes, while oldGuid G0 goes to the 409 branch. Each
      // successful update stores a new GUID, so another client still holding G1 then gets a
      // conflict.
      if(guid == null || guid.isEmpty() || guid.equals(oldGuid)) {
        String newguid = new GUID().toString();
        allmeta.setUserMetaGUID(newguid);
        allmeta.setUserMetadata(userMetaData);
        // The whole metadata object, with the new GUID and user metadata, is serialized and sent
        // as the CLOB third argument.
        String meta = allmeta.toJSONString(true);
        String sql = "{call ords_sdw_mle_js.update_module_metadata(?,?,?)}";
         try (CallableStatement cs = conn.prepareCall(sql); ) {
        cs.setString(1, schema);
        cs.setString(2, name);
        Clob clob = conn.createClob();
        clob.setString(1, meta);
        cs.setClob(3, clob);
          try {
            cs.execute();
            cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
            // The success body returns the new GUID so the client can send it as oldGuid on its
            // next update.
            String res = "{\"schema\":\"" + RequestProcessing.encode(schema) + "\"," +
                "\"name\":\"" + RequestProcessing.encode(name) + "\"," +
                "\"" + ModuleMetadata.USER_METADATA_GUID  + "\":\"" + newguid + "\"}";
            cw.writeBytes(res);
          } catch (Exception e) {
             String err = e.getMessage();
             int status = 500;
             // A message containing "no data found" in any case maps to 404; any other failure
             // maps to 500.
             if(err.toLowerCase(Locale.ENGLISH).indexOf("no data found") > -1) {
                 status = 404;
             }
            cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
            cw.setStatus(status);
             String res = "{\"schema\":\"" + RequestProcessing.encode(schema) + "\"," +
                  "\"name\":\"" + RequestProcessing.encode(name) + "\"," +
                  "\"error\":\"" + RequestProcessing.encode(err) + "\"}";
              cw.writeBytes(res);
          }
      } catch (Exception e) {
        // Failures while preparing the call or building the CLOB are only logged; no status or
        // body is set here.
        cw.logError(" MOHModule - update MLE JS module user defined metadata", e);
      }
      } else {
        // conflict:
        try {
          // The status is set before the body is written; the body carries the stored GUID and
          // user metadata so the caller sees the current values.
          cw.setStatus(409);
          addChangedCode(cw, schema, name, "user metadata already updated", 409, guid, oldUsermeta, log);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
        // allmeta is null both when no row matched and when reading failed, so both cases answer
        // 404 "Module is not found".
        int status = 404;
        cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
        cw.setStatus(status);
        String res = "{\"schema\":\"" + RequestProcessing.encode(schema) + "\"," +
            "\"name\":\"" + RequestProcessing.encode(name) + "\"," +
            "\"error\":\"Module is not found\"}";
        cw.writeBytes(res);
    }
 }

  static void addChangedCode(RequestManager.ContentWrapper cw,
      String schema, String name, String error, int statusCode, String guid,
      String userMetadata, Logger log) throws IOException {
    // Writes the JSON object by hand: schema, name and statusCode always, then error and GUID only
    // when non-null.
    Writer wr = cw.getWriter();
    MLEJS_Util.addOpenObjectChar(wr, true);
    RequestProcessing.addElement("schema", RequestProcessing.encode(String.valueOf(schema)), wr, true);
    RequestProcessing.addElement("name", RequestProcessing.encode(String.valueOf(name)), wr, false);
    RequestProcessing.addElement("statusCode", String.valueOf(statusCode), wr, false, true);
    if (error != null) {
      RequestProcessing.addElement("error", RequestProcessing.encode(String.valueOf(error)), wr, false);
    }
    if(guid != null) {
      RequestProcessing.addElement(ModuleMetadata.USER_METADATA_GUID, RequestProcessing.encode(String.valueOf(guid)), wr, false);
    }
    if(userMetadata != null) {
      // The user metadata is written unquoted and unencoded, so the stored text lands in the body
      // as a JSON value as is.
      wr.write(",\n\"" + ModuleMetadata.USER_META + "\":" + userMetadata);
    }
    wr.write("\n}");
  }
}
