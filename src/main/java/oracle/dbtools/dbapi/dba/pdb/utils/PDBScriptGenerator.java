/*
 * Builds Oracle PL/SQL script text that changes the state of pluggable databases (PDBs) and
 * clones, creates, drops, plugs and unplugs them, with optional TDE keystore and key steps. Each
 * public generator builds EXECUTE IMMEDIATE statements whose variable parts are ":g__"
 * placeholders. It wraps them in anonymous blocks with wrapPLSQLBlock, which ends each block with
 * a "/" line, or with wrapException, which swallows errors. Depending on withBinds, it returns the
 * text with its placeholders or substitutes the argument values into it. Some generators read
 * GV$PDBS through the held connection to choose close and reopen steps, and the clone generator
 * reads the database version to choose how TDE keys travel. With a null connection they assume an
 * open PDB and version 12.2.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.dbapi.pdbsnapshot.PdbRequest;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;

/**
 * Holds only the connection and the binding mode, so calls do not depend on each other and may
 * come in any order.
 */
public class PDBScriptGenerator {
    /**
     * May be null, in which case no query runs and the generators fall back to fixed assumptions
     * about PDB state and database version.
     */
    private final Connection conn;
    /**
     * True returns scripts that still hold their placeholders for the caller to bind; false
     * substitutes values textually. Every generator except getClonePDBFromSnapshotScript unboxes
     * it, so it must be non-null there.
     */
    private final Boolean withBinds;
    
    /**
     * Placeholders are swapped with String.replace on the whole script, so every occurrence is
     * replaced. None of these names is a prefix of another, so replacing one never cuts into
     * another.
     */
    public static final String PDB_NAME_BIND = ":g__pdbName";
    public static final String TARGET_STATE_BIND = ":g__targetState";
    public static final String OPTION_BIND = ":g__option";
    public static final String SOURCE_PDB_BIND = ":g__sourcePDB";
    public static final String SPARSE_CLONE_PATH_BIND = ":g__sparseClonePath";
    public static final String FILENAME_CONVERSION_BIND = ":g__filenameConversion";
    public static final String SERVICE_NAME_CONVERT_BIND = ":g__serviceNameConvert";
    public static final String TOTAL_SIZE_BIND = ":g__totalSize";
    public static final String TEMP_SIZE_BIND = ":g__tempSize";
    public static final String TDE_PASSWORD_BIND = ":g__tdePassword";
    public static final String SNAPSHOT_TIMESTAMP_BIND = ":g__snapshotTs";
    public static final String SNAPSHOT_NAME_BIND = ":g__snapshotName";
    public static final String SNAPSHOT_MODE_BIND = ":g__snapshotMode";
    public static final String SNAPSHOT_SCN_BIND = ":g__snapshotSCN";
    public static final String CREATE_FILE_DEST_BIND = ":g__createFileDest";
    public static final String ADMIN_USERNAME_BIND = ":g__adminUsername";
    public static final String ADMIN_PASSWORD_BIND = ":g__adminPassword";
    public static final String DATAFILE_ACTION_BIND = ":g__datafileAction";
    public static final String XML_FILENAME_BIND = ":g__xmlFilename";
    public static final String SOURCE_FILENAME_CONVERSION_BIND = ":g__sourceFilenameConversion";
    public static final String COPY_ACTION_BIND = ":g__copyAction";
    public static final String TDE_KEYSTORE_PATH_BIND = ":g__tdeKeystorePath";
    public static final String TDE_SECRET_BIND = ":g__tdeSecret";
    
    /**
     * Newline and tab used for layout; both wrap methods indent nested code by turning each NL
     * into NL plus T.
     */
    public static final String NL = "\n";
    public static final String T = "\t";

    public PDBScriptGenerator(Connection conn, Boolean withBinds)
    {
        this.conn = conn;
        this.withBinds = withBinds;
    }

    /**
     * Emits one block that alters the PDB to the target state on all instances, with an extra
     * option only when the option is not NORMAL.
     */
    public String getChangePDBStateScript(PDBNameValidator pdbName, PDBState targetState, PDBStateOption option)
    {
        StringBuilder result = new StringBuilder();
        // All three arguments are required, even when the option ends up unused.
        if (pdbName == null || targetState == null || option == null)
            throw new BadRequestException();

        // With binds the statement reads 'ALTER PLUGGABLE DATABASE "' || :g__pdbName || '" ' ||
        // :g__targetState || '  INSTANCES=ALL', so the name always lands between double quotes.
        result.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || ");
        result.append(PDB_NAME_BIND);
        result.append(" || '\" ' || ");
        result.append(TARGET_STATE_BIND);
        result.append(" || ' ");

        // The option is spliced in as a further concatenated term between the state and
        // INSTANCES=ALL.
        if (!PDBStateOption.NORMAL.equals(option)) {
            result.append(" ' || ");
            result.append(OPTION_BIND);
            result.append(" || ' ");
        }
        result.append(" INSTANCES=ALL';");

        // Substitution runs before wrapping, and replacing OPTION_BIND has no effect when the
        // NORMAL branch left it out.
        if (!this.withBinds) {
            String replaced = result.toString();
            // Each value is inserted as its toString text, with no added quoting.
            replaced = replaced.replace(PDB_NAME_BIND, pdbName.toString());
            replaced = replaced.replace(TARGET_STATE_BIND, targetState.toString());
            replaced = replaced.replace(OPTION_BIND, option.toString());
            return wrapPLSQLBlock(replaced);
        }
        else
            return wrapPLSQLBlock(result.toString());
    }
  
    /**
     * Clones sourcePDB into a new PDB as a series of blocks. It puts the source into OPEN READ
     * ONLY, optionally exports TDE keys, creates the clone and restores the source's earlier mode.
     * It then opens the clone read write and, with TDE management, imports the keys and restarts
     * the clone.
     */
    public String getClonePDBScript(PDBNameValidator pdbName, String sourcePDB, Path sparseClonePath, FileNameConversion filenameConversion, boolean unlimitedStorage, boolean reuseTempFile, StorageSize totalSize, StorageSize tempSize, PasswordValidator tdePassword, Boolean tdeManagement, String tdeExportPath, boolean noData, Boolean snapshotCopy, String serviceNameConvert)
    throws SQLException
    {
        // Sizes are needed only when storage is limited; with unlimitedStorage they may be null.
        if (pdbName == null || sourcePDB == null  || filenameConversion == null || (!unlimitedStorage && (totalSize == null || tempSize == null)))
            throw new BadRequestException();
        // The source name is placed between double quotes in the generated DDL, so a double quote
        // inside it is rejected.
        if (sourcePDB.indexOf('"') >= 0)
            throw new BadRequestException();

        // The random secret and the random .p12 file name are written into the script as literal
        // text, not placeholders, and export and import later reuse the same pair. Example:
        // tdeExportPath "/tmp" gives "/tmp" + separator + "dbm-clone-" + id + ".p12".
        String tdeSecret = Identifiers.randomIdentifier();
        String separator = System.getProperty("file.separator");
        String tdeExportFile = tdeExportPath + separator + "dbm-clone-" + Identifiers.randomIdentifier() + ".p12";
        String sourcePDBState = null;
        String sourcePDBOption = null;
        String keyStoreClause = "";
        StringBuilder result = new StringBuilder();
        // A null pair means GV$PDBS had no usable row for the source, so the request is refused
        // before any text is built.
        Pair<String, String> statePair = getPDBState(sourcePDB);
        if (statePair == null)
            throw new BadRequestException();
        else {
            sourcePDBState = statePair.first();
            sourcePDBOption = statePair.second();
        }
    
        // Defaults to 12.2 when there is no connection, which selects the KEYSTORE IDENTIFIED BY
        // clause rather than the key export and import steps.
        int DBMajorVersion = 12;
        int DBMinorVersion = 2; 
        if (this.conn != null) {
            DBMajorVersion = this.conn.getMetaData().getDatabaseMajorVersion();
            DBMinorVersion = this.conn.getMetaData().getDatabaseMinorVersion();
        }

        // Runs unless the source is already OPEN with option READ ONLY. Example: OPEN / READ WRITE
        // emits a close and then an open read only, while CLOSE / IMMEDIATE emits only the open
        // read only.
        if (!"OPEN".equals(sourcePDBState) || !"READ ONLY".equals(sourcePDBOption)) {
            StringBuilder openReadOnlyBlock = new StringBuilder();
            if ("OPEN".equals(sourcePDBState)) {
                openReadOnlyBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"");
                openReadOnlyBlock.append("\' || ");
                openReadOnlyBlock.append(SOURCE_PDB_BIND);
                openReadOnlyBlock.append(" || '");
                openReadOnlyBlock.append("\" CLOSE IMMEDIATE INSTANCES=ALL';");
                openReadOnlyBlock.append(NL);
            }
            openReadOnlyBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"");
            openReadOnlyBlock.append("\' || ");
            openReadOnlyBlock.append(SOURCE_PDB_BIND);
            openReadOnlyBlock.append(" || '");
            openReadOnlyBlock.append("\" OPEN READ ONLY INSTANCES=ALL';"); 
            result.append(wrapPLSQLBlock(openReadOnlyBlock.toString()));
        }
    
        // When tdePassword is non-null, tdeManagement is unboxed here or in the else branch, so it
        // must then be non-null.
        if (tdePassword != null && tdeManagement) {
            StringBuilder exportKeyBlock = new StringBuilder();
            // Opens the keystore in the current container, switches the session into the source
            // PDB and opens the keystore there as well before the export block runs.
            result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND)));
            StringBuilder alterContainer = new StringBuilder();
            alterContainer.append("EXECUTE IMMEDIATE 'ALTER SESSION SET CONTAINER=\"\' || ");
            alterContainer.append(SOURCE_PDB_BIND);
            alterContainer.append(" || \'\"\' ;"); 
            result.append(wrapPLSQLBlock(alterContainer.toString()));
            exportKeyBlock.append(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND));
            // Only 12.1 (major 12, minor below 2) exports the source's keys to the .p12 file.
            // Later versions pass the password through the CREATE statement instead, and
            // exportKeyBlock then holds only the keystore open.
            if (DBMajorVersion == 12 && DBMinorVersion < 2) {
                exportKeyBlock.append(NL);
                exportKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT EXPORT ENCRYPTION KEYS WITH SECRET \"");
                exportKeyBlock.append("\' || '");
                exportKeyBlock.append(tdeSecret.toString());
                exportKeyBlock.append("' || '");
                exportKeyBlock.append("\" TO ''");
                exportKeyBlock.append(tdeExportFile);
                exportKeyBlock.append("'' IDENTIFIED BY \"");
                exportKeyBlock.append("\' || ");
                exportKeyBlock.append(TDE_PASSWORD_BIND);
                exportKeyBlock.append(" || '\"';"); 
            }
            else {
                keyStoreClause = "KEYSTORE IDENTIFIED BY \"\' || " + TDE_PASSWORD_BIND + " || \'\"\'";
            }

            result.append(wrapPLSQLBlock(exportKeyBlock.toString()));
            // Returns the session to CDB$ROOT as a plain statement with its own "/", so the CREATE
            // that follows runs in the root.
            result.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
            result.append(NL);
            result.append("/");
            result.append(NL); 
        }
        else if (tdePassword != null && tdeManagement == false) 
            keyStoreClause = "KEYSTORE IDENTIFIED BY \"\' || " + TDE_PASSWORD_BIND + " || \'\"\'";
    
        // A non-empty sparse clone path makes the source save its current state (read only at this
        // point) before cloning; this block also uses the SOURCE_PDB_BIND text, so substitution
        // covers it.
        if (sparseClonePath != null && !NullOrEmpty.nullOrEmpty(sparseClonePath.toString())) 
        {
            result.append(wrapPLSQLBlock("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || :g__sourcePDB || '\" SAVE STATE';"));
            result.append(NL);
        }
    
        // Builds one CREATE PLUGGABLE DATABASE ... FROM ... statement as a single concatenated
        // dynamic string, adding the optional clauses one after another.
        StringBuilder createPDBBlock = new StringBuilder();
        createPDBBlock.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"");
        createPDBBlock.append("\' || ");
        createPDBBlock.append(PDB_NAME_BIND);
        createPDBBlock.append(" || '");
        createPDBBlock.append("\" FROM \"");
        createPDBBlock.append("\' || ");
        createPDBBlock.append(SOURCE_PDB_BIND);
        createPDBBlock.append(" || '\" ");
        if (noData) {
            createPDBBlock.append(NL);
            createPDBBlock.append(T);
            createPDBBlock.append("NO DATA");
        }
        // Four cases: a path with snapshotCopy null or true gives CREATE_FILE_DEST plus SNAPSHOT
        // COPY, and a path with false gives CREATE_FILE_DEST only. No path with true gives
        // SNAPSHOT COPY only, and no path otherwise adds nothing.
        if (sparseClonePath != null && (snapshotCopy == null || snapshotCopy == true)) {
            createPDBBlock.append(NL);
            createPDBBlock.append(T);
            // The ''' ends the literal with an embedded quote, and the ''' after the placeholder
            // starts the next literal with one, so the DDL reads CREATE_FILE_DEST='<path>'.
            createPDBBlock.append("CREATE_FILE_DEST='''");
            createPDBBlock.append(" || ");
            createPDBBlock.append(SPARSE_CLONE_PATH_BIND);
            createPDBBlock.append(" || ");
            createPDBBlock.append("''' SNAPSHOT COPY");
        }
        else if (sparseClonePath != null && snapshotCopy != null && snapshotCopy == false) {
            createPDBBlock.append(NL);
            createPDBBlock.append(T);
            createPDBBlock.append("CREATE_FILE_DEST='''");
            createPDBBlock.append(" || ");
            createPDBBlock.append(SPARSE_CLONE_PATH_BIND);
            createPDBBlock.append(" || ");
            createPDBBlock.append("'''");
        }
        else if (sparseClonePath == null && snapshotCopy != null && snapshotCopy == true) {
            createPDBBlock.append(NL);
            createPDBBlock.append(T);
            createPDBBlock.append("SNAPSHOT COPY");
        }
        createPDBBlock.append(NL);
        createPDBBlock.append(T);
        createPDBBlock.append("STORAGE ");
        // With limits the clause reads STORAGE ( MAXSIZE <total> MAX_SHARED_TEMP_SIZE <temp> ),
        // each size concatenated from its placeholder.
        if (unlimitedStorage)
            createPDBBlock.append("UNLIMITED");
        else {
            createPDBBlock.append("( MAXSIZE ");
            createPDBBlock.append("\' || ");
            createPDBBlock.append(TOTAL_SIZE_BIND);
            createPDBBlock.append(" || '");
            createPDBBlock.append(" MAX_SHARED_TEMP_SIZE ");
            createPDBBlock.append("\' || ");
            createPDBBlock.append(TEMP_SIZE_BIND);
            createPDBBlock.append(" || '");
            createPDBBlock.append(" )");
        }
        if (reuseTempFile) {
            createPDBBlock.append(NL);
            createPDBBlock.append(T);
            createPDBBlock.append("TEMPFILE REUSE");
        }
        createPDBBlock.append(NL);
        createPDBBlock.append(T);
        // The whole FILE_NAME_CONVERT value comes from one placeholder, and SERVICE_NAME_CONVERT
        // follows on its own line only when a value was given.
        createPDBBlock.append("FILE_NAME_CONVERT=");
        createPDBBlock.append("\' || ");
        createPDBBlock.append(FILENAME_CONVERSION_BIND);
        createPDBBlock.append(" || '");
        addServcieNameConvert(serviceNameConvert, createPDBBlock, true);
        if (keyStoreClause.length() > 0) {
            createPDBBlock.append("' || '");
            createPDBBlock.append(NL);
            createPDBBlock.append(T);
            createPDBBlock.append(keyStoreClause);
            createPDBBlock.append(" || '");
        }
        createPDBBlock.append("';");
        result.append(wrapPLSQLBlock(createPDBBlock.toString()));
        // Without a sparse path the source is closed and, if it was OPEN before, reopened in its
        // recorded mode such as READ WRITE or RESTRICTED. Both steps sit in wrapException, so
        // their failures are ignored.
        if (sparseClonePath == null) {
            StringBuilder resetStateBlock = new StringBuilder();
            resetStateBlock.append(wrapException("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || :g__sourcePDB || \'\" CLOSE IMMEDIATE INSTANCES=ALL';"));
            // sourcePDBOption comes from GV$PDBS and is written directly into the text, not
            // through a placeholder.
            if ("OPEN".equals(sourcePDBState))
                resetStateBlock.append(wrapException("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || :g__sourcePDB || \'\" OPEN " + sourcePDBOption + " INSTANCES=ALL';"));
            result.append(wrapPLSQLBlock(resetStateBlock.toString()));
        }
        StringBuilder alterPluggable = new StringBuilder();
        alterPluggable.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || ");
        alterPluggable.append(PDB_NAME_BIND);
        alterPluggable.append(" || '\" OPEN READ WRITE INSTANCES=ALL';"); 
        result.append(wrapPLSQLBlock(alterPluggable.toString()));

        // With TDE management the session enters the new PDB and, below 12.2, imports the keys
        // from the .p12 file using the same secret. It then returns to the root, cycles the
        // keystore for all containers and closes and reopens the clone.
        if (tdePassword != null && tdeManagement) { 
            StringBuilder alterSession = new StringBuilder();
            alterSession.append("EXECUTE IMMEDIATE 'ALTER SESSION SET CONTAINER=\"' || ");
            alterSession.append(PDB_NAME_BIND);     
            alterSession.append(" || '\"';");
            result.append(wrapPLSQLBlock(alterSession.toString()));
            StringBuilder importTDEKeyBlock = new StringBuilder(); 
            if (DBMajorVersion < 12 || (DBMajorVersion == 12 && DBMinorVersion < 2)) {
                importTDEKeyBlock.append(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND));
                importTDEKeyBlock.append(NL);
                importTDEKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT IMPORT ENCRYPTION KEYS WITH SECRET \"' || '");
                importTDEKeyBlock.append(tdeSecret.toString());
                importTDEKeyBlock.append("' || '\" FROM ''" );
                importTDEKeyBlock.append(tdeExportFile);
                importTDEKeyBlock.append("''");
                importTDEKeyBlock.append(" IDENTIFIED BY \"\' || ");
                importTDEKeyBlock.append(TDE_PASSWORD_BIND);
                importTDEKeyBlock.append(" || \'\" ");
                importTDEKeyBlock.append("WITH BACKUP';");
                // The builder is replaced by the wrapped text so that the root switch appended
                // next falls outside the block.
                importTDEKeyBlock = new StringBuilder(wrapPLSQLBlock(importTDEKeyBlock.toString()));
            }
            importTDEKeyBlock.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
            importTDEKeyBlock.append(NL);
            importTDEKeyBlock.append("/");
            importTDEKeyBlock.append(NL);
            // close and reopen the keystore, then restart the new PDB
            importTDEKeyBlock.append(wrapPLSQLBlock(getOpenTDEAutoKeystoreScript(TDE_PASSWORD_BIND) + 
                        "\nEXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || " + PDB_NAME_BIND + " || '\" CLOSE IMMEDIATE INSTANCES=ALL';" + 
                        "\nEXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || " + PDB_NAME_BIND + " || '\" OPEN READ WRITE INSTANCES=ALL';"));
            importTDEKeyBlock.append(NL);
            importTDEKeyBlock.append(NL);
            result.append(importTDEKeyBlock.toString());
        }
			
        if (!this.withBinds) {
            String replaced = result.toString();
            replaced = replaced.replace(PDB_NAME_BIND, pdbName.toString());
            replaced = replaced.replace(SOURCE_PDB_BIND, "'" + sourcePDB.replace("'", "''") + "'");
            // Each optional value is substituted only under the same condition that made it
            // possible to emit, and sizes only when storage is limited.
            if (sparseClonePath != null)
                replaced = replaced.replace(SPARSE_CLONE_PATH_BIND, sparseClonePath.toString());
            // Single quotes in the conversion text are doubled before insertion.
            replaced = replaced.replace(FILENAME_CONVERSION_BIND, filenameConversion.toString().replaceAll("'", "''"));
            if (!unlimitedStorage) {
                replaced = replaced.replace(TOTAL_SIZE_BIND, totalSize.toString());
                replaced = replaced.replace(TEMP_SIZE_BIND, tempSize.toString());
            }
            if (tdePassword != null)
                replaced = replaced.replace(TDE_PASSWORD_BIND, String.valueOf(tdePassword.getChars()));
           
            return replaced;
        }
        else
            return result.toString();
    }
  
    /**
     * Checks that the source PDB is known, then wraps the CREATE text supplied by the request and
     * opens the new PDB read write. Placeholders such as :g__pdbName are returned as they are,
     * whatever withBinds is.
     */
    public String getClonePDBFromSnapshotScript(PdbRequest entity) throws SQLException{
        StringBuilder result = new StringBuilder();
        // With no connection getPDBState always answers OPEN / READ ONLY, so this check passes.
        Pair<String, String> statePair = getPDBState(entity.getSourcePdbName());
        if (statePair == null)
            throw new BadRequestException();       
        StringBuilder createPDBBlock = entity.getCreateFromSnapshotQuery();
        result.append(wrapPLSQLBlock(createPDBBlock.toString()));
        result.append(wrapPLSQLBlock("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || :g__pdbName || '\" OPEN READ WRITE INSTANCES=ALL';")); 
        result.append(NL);
        return result.toString();
    }
  
    /**
     * Creates an empty PDB with an admin user, opens it read write and, with a TDE password, sets
     * a master key inside it and cycles the keystore for all containers.
     */
    public String getCreatePDBScript(PDBNameValidator pdbName, SchemaNameValidator adminUsername, PasswordValidator adminPassword, FileNameConversion filenameConversion, boolean unlimitedStorage, boolean reuseTempFile, StorageSize totalSize, StorageSize tempSize, PasswordValidator tdePassword, String serviceNameConvert)
    {
        // Admin credentials and a conversion are required, and sizes only when storage is limited.
        if (pdbName == null || adminUsername == null || adminPassword == null || filenameConversion == null || (!unlimitedStorage && (totalSize == null || tempSize == null)))
            throw new BadRequestException();

        StringBuilder script = new StringBuilder();

        // The keystore open shares the CREATE block, so a failed open, which
        // getOpenTDEKeystoreScript does not catch, stops the CREATE in the same block.
        if (tdePassword != null)
            script.append(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND));

        script.append(NL);
        script.append(T);
        script.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"' || ");
        script.append(PDB_NAME_BIND);
        script.append(" || '\"");
        script.append(NL);
        script.append(T);
        script.append(T);
        // The admin name is concatenated unquoted, while the password sits between double quotes:
        // ADMIN USER <user> IDENTIFIED BY "<password>".
        script.append("ADMIN USER ' || ");
        script.append(ADMIN_USERNAME_BIND);
        script.append(" || ' IDENTIFIED BY \"' || ");
        script.append(ADMIN_PASSWORD_BIND);
        script.append(" || '\"");
        script.append(NL);
        script.append(T);
        script.append(T);
        script.append("STORAGE ");
        if (unlimitedStorage)
            script.append("UNLIMITED");
        else {
            script.append("( MAXSIZE ' || ");
            script.append(TOTAL_SIZE_BIND);
            script.append(" || ' MAX_SHARED_TEMP_SIZE ' || ");
            script.append(TEMP_SIZE_BIND);
            script.append(" || ' )");
        }
        if (reuseTempFile) {
            script.append(NL);
            script.append(T);
            script.append(T);
            script.append("TEMPFILE REUSE");
        }
          script.append(NL);
          script.append(T);
          script.append(T);
          script.append("FILE_NAME_CONVERT=' || ");
          script.append(FILENAME_CONVERSION_BIND);
          script.append(" || '");
          
          addServcieNameConvert(serviceNameConvert, script, true);
          script.append("';");
          script.append(NL);
          // Everything built so far becomes one block, and the builder is replaced so that later
          // blocks are appended after its "/".
          script = new StringBuilder(wrapPLSQLBlock(script.toString()));
       
          script.append(wrapPLSQLBlock("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || :g__pdbName || '\" OPEN READ WRITE INSTANCES=ALL';")); 
          
          StringBuilder keyScript = new StringBuilder();
          // The session switches into the new PDB, opens the keystore and sets a new key WITH
          // BACKUP. It then returns to the root and cycles the keystore for all containers.
          if (tdePassword != null) { 
              script.append(wrapPLSQLBlock("EXECUTE IMMEDIATE 'ALTER SESSION SET CONTAINER=\"' || :g__pdbName || '\"';"));             
              keyScript.append(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND));
              keyScript.append(NL);
              keyScript.append(T);
              keyScript.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEY IDENTIFIED BY \"' || ");
              keyScript.append(TDE_PASSWORD_BIND);
              keyScript.append(" || '\" WITH BACKUP';");
              script.append(wrapPLSQLBlock(keyScript.toString()));
              script.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
              script.append(NL);
              script.append("/"); 
              script.append(NL);
              script.append(wrapPLSQLBlock(getOpenTDEAutoKeystoreScript(TDE_PASSWORD_BIND)));
          }

          // Substitution mirrors the emitted placeholders: sizes only when limited, and the TDE
          // password only when given.
          if (!this.withBinds) {
              String replaced = script.toString();
              replaced = replaced.replace(PDB_NAME_BIND, pdbName.toString());
              replaced = replaced.replace(ADMIN_USERNAME_BIND, adminUsername.toString());
              replaced = replaced.replace(ADMIN_PASSWORD_BIND, String.valueOf(adminPassword.getChars()));
              replaced = replaced.replace(FILENAME_CONVERSION_BIND, filenameConversion.toString().replaceAll("'", "''"));
              if (!unlimitedStorage) {
                  replaced = replaced.replace(TOTAL_SIZE_BIND, totalSize.toString());
                  replaced = replaced.replace(TEMP_SIZE_BIND, tempSize.toString());
              }
              if (tdePassword != null)
                  replaced = replaced.replace(TDE_PASSWORD_BIND, String.valueOf(tdePassword.getChars()));
              
              return replaced;
          }
          else
              return script.toString(); 
    }
  
    /**
     * Drops a PDB, closing it first on all instances when GV$PDBS shows it open; the whole result
     * is one block.
     */
    public String getDropPDBScript(PDBNameValidator pdbName, DatafileAction datafileAction)
    {   
        String pdbState = null;
        StringBuilder result = new StringBuilder();

        if (pdbName == null || datafileAction == null)
            throw new BadRequestException();

        if (this.conn != null) {
            // Any OPEN_MODE containing READ counts as OPEN, and the name is upper-cased before
            // matching. If no row matches, pdbState stays null and no close is emitted.
            try (PreparedStatement stmt = this.conn.prepareStatement("SELECT CASE WHEN INSTR(OPEN_MODE, 'READ') > 0 THEN 'OPEN' ELSE 'CLOSE' END PDBSTATE FROM GV$PDBS WHERE NAME = UPPER(?)")) 
            {
                stmt.setString(1, pdbName.toString());
                try (java.sql.ResultSet rs = stmt.executeQuery()) 
                {
                    if (rs.next())
                        pdbState = rs.getString("PDBSTATE");
                }
            }
            catch (SQLException e) {
                // Query failures surface as an internal server error rather than a checked
                // SQLException.
                throw new InternalServerException(e);
            }
        }
        else
            pdbState = "OPEN";

        if ("OPEN".equals(pdbState)) {
            result.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || ");
            result.append(PDB_NAME_BIND);
            result.append(" || '\" CLOSE IMMEDIATE INSTANCES=ALL';");
            result.append(NL);
        }
		
        // Gives DROP PLUGGABLE DATABASE "<name>" <action> DATAFILES, with the action taken from
        // DatafileAction's toString in substitution mode.
        result.append("EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"' || ");
        result.append(PDB_NAME_BIND);
        result.append(" || '\" ' || ");
        result.append(DATAFILE_ACTION_BIND);
        result.append(" || ' DATAFILES';");
		
        if (!this.withBinds) {
            String replaced = result.toString();
            replaced = replaced.replace(PDB_NAME_BIND, pdbName.toString());
            replaced = replaced.replace(DATAFILE_ACTION_BIND, datafileAction.toString());
            return wrapPLSQLBlock(replaced);
        }
        else
            return wrapPLSQLBlock(result.toString());
    }
  
    /**
     * Returns three error-swallowing blocks without a "/" terminator, so callers must wrap the
     * result; all three run even if one fails. The password bind name is inserted as given, and
     * callers pass TDE_PASSWORD_BIND.
     */
    public String getOpenTDEAutoKeystoreScript(String tdePasswordBind)
    {
        StringBuilder result = new StringBuilder();

        // CONTAINER=ALL makes the close and the reopen apply to every container, not only the
        // current one.
        result.append(wrapException("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE IDENTIFIED BY \"' || " + tdePasswordBind + " || '\" CONTAINER=ALL';"));      
        result.append(NL);
        result.append(wrapException("EXECUTE IMMEDIATE 'SELECT * FROM V$ENCRYPTION_WALLET';"));
        result.append(NL);
        result.append(wrapException("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN IDENTIFIED BY \"' || " + tdePasswordBind + " || '\" CONTAINER=ALL';"));
        result.append(NL);
        
        return result.toString();
    }

    /**
     * Returns unwrapped statements for callers to embed in their own block.
     */
    public String getOpenTDEKeystoreScript(String tdePasswordBind)
    {
        // close the keystore (errors ignored), then open it with the password
        StringBuilder result = new StringBuilder();
        // The plain close and the close with password are tried in turn because either can fail,
        // depending on the keystore's current state.
        result.append(wrapException("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE';"));     
        result.append(NL);

        result.append(wrapException("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE IDENTIFIED BY \"' || " + tdePasswordBind + " || '\"';"));     
        result.append(NL);

        // This open is not wrapped in wrapException, so if it fails the enclosing block raises and
        // stops.
        result.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN IDENTIFIED BY \"' || ");
        result.append(tdePasswordBind);
        result.append(" || '\"';");
        result.append(NL);

        return result.toString();
    }

    /**
     * Plugs in a PDB from an XML manifest, optionally AS CLONE, then opens it read write. With
     * tdeImport it imports keys from a keystore file and restarts the PDB.
     */
    public String getPlugPDBScript(PDBNameValidator pdbName, boolean asClone, XMLFilename xmlFilename, FileNameConversion sourceFilenameConversion, CopyAction copyAction, FileNameConversion filenameConversion, boolean unlimitedStorage, boolean reuseTempFile, StorageSize totalSize, StorageSize tempSize, boolean tdeImport, PasswordValidator tdePassword, Path tdeKeystorePath, PasswordValidator tdeSecret, String serviceNameCovert) 
    {
        StringBuilder result = new StringBuilder();
        StringBuilder createPDBBlock = new StringBuilder();

        // A TDE import needs the keystore path, secret and password together, and sizes are needed
        // only when storage is limited.
        if (pdbName == null || xmlFilename == null || sourceFilenameConversion == null || copyAction == null || filenameConversion == null || (!unlimitedStorage && (totalSize == null || tempSize == null)) || (tdeImport && (tdeKeystorePath == null || tdeSecret == null || tdePassword == null)))
            throw new BadRequestException();         

        createPDBBlock.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"' || ");
        createPDBBlock.append(PDB_NAME_BIND);
        createPDBBlock.append(" || '\" ");
        createPDBBlock.append(NL); 
        if (asClone) {
            createPDBBlock.append(T);
            createPDBBlock.append("AS CLONE");
            createPDBBlock.append(NL); 
        }
		
        createPDBBlock.append(T);
        // USING ''' || :g__xmlFilename || ''' renders as USING '<xml file>' in the executed DDL.
        createPDBBlock.append("USING ''\' || ");
        createPDBBlock.append(XML_FILENAME_BIND);
        createPDBBlock.append(" || '''");
        createPDBBlock.append(NL); 
        // An empty source conversion leaves out the whole SOURCE_FILE_NAME_CONVERT clause; null
        // was already rejected.
        if (sourceFilenameConversion != null && !sourceFilenameConversion.toString().equals("")) {
            createPDBBlock.append(T);
            createPDBBlock.append("SOURCE_FILE_NAME_CONVERT=\' || ");
            createPDBBlock.append(SOURCE_FILENAME_CONVERSION_BIND);
            createPDBBlock.append(" || '");
            createPDBBlock.append(NL); 
        }
		
        // The copy action is concatenated on its own line, and FILE_NAME_CONVERT is added only
        // when the action is not NOCOPY.
        createPDBBlock.append(T); 
        createPDBBlock.append("\' || ");		
        createPDBBlock.append(COPY_ACTION_BIND);
        createPDBBlock.append(" || '");
        createPDBBlock.append(NL);
        if (!copyAction.equals(CopyAction.NOCOPY)) {
            createPDBBlock.append(T);
            createPDBBlock.append("FILE_NAME_CONVERT=");
            createPDBBlock.append("\' || ");
            createPDBBlock.append(FILENAME_CONVERSION_BIND);
            createPDBBlock.append(" || '");
            createPDBBlock.append(NL); 
        }
        // No leading line break here because the previous piece already ended with NL, so the
        // clause shares a line with STORAGE.
        addServcieNameConvert(serviceNameCovert, createPDBBlock, false);
        createPDBBlock.append(T); 
        createPDBBlock.append("STORAGE ");
        if (unlimitedStorage)
            createPDBBlock.append("UNLIMITED");
        else {
            createPDBBlock.append("( MAXSIZE ' ||");
            createPDBBlock.append(TOTAL_SIZE_BIND);
            createPDBBlock.append("|| ' MAX_SHARED_TEMP_SIZE ' || ");
            createPDBBlock.append(TEMP_SIZE_BIND);
            createPDBBlock.append(" || ' )");
            createPDBBlock.append(NL); 
        }
        if (reuseTempFile) {
            createPDBBlock.append(T); 
            createPDBBlock.append("TEMPFILE REUSE");
            createPDBBlock.append(NL); 
        }
        // Ends the dynamic literal and the EXECUTE IMMEDIATE statement after the last optional
        // clause.
        createPDBBlock.append("';");

        result.append(wrapPLSQLBlock(createPDBBlock.toString())); 
        StringBuilder alterPDB = new StringBuilder();
        alterPDB.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || ");
        alterPDB.append(PDB_NAME_BIND);
        alterPDB.append(" || '\" OPEN READ WRITE INSTANCES=ALL';");
        result.append(wrapPLSQLBlock(alterPDB.toString()));

        // The keystore is opened in the root, the session moves into the plugged PDB, and there
        // the keystore is opened again and keys are imported WITH BACKUP. The session then returns
        // to the root, cycles the keystore and restarts the PDB.
        if (tdeImport) {  
            result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND)));
            result.append(wrapPLSQLBlock("EXECUTE IMMEDIATE 'ALTER SESSION SET CONTAINER=\"' || :g__pdbName || '\"';"));    
            result.append(NL);
            StringBuilder importTDEKeyBlock = new StringBuilder();
            importTDEKeyBlock.append(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND));
            importTDEKeyBlock.append(NL);
            importTDEKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT IMPORT ENCRYPTION KEYS WITH SECRET \"' || ");
            importTDEKeyBlock.append(TDE_SECRET_BIND);             
            importTDEKeyBlock.append("|| '\" FROM ''' || ");
            importTDEKeyBlock.append(TDE_KEYSTORE_PATH_BIND);
            importTDEKeyBlock.append(" || ''' IDENTIFIED BY \"' || ");
            importTDEKeyBlock.append(TDE_PASSWORD_BIND);
            importTDEKeyBlock.append(" || '\" WITH BACKUP';");
            result.append(wrapPLSQLBlock(importTDEKeyBlock.toString()));
            result.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
            result.append(NL);
            result.append("/");
            result.append(NL);
            // close and reopen the keystore, then restart the plugged PDB
            result.append(wrapPLSQLBlock(getOpenTDEAutoKeystoreScript(TDE_PASSWORD_BIND) + 
                    "\nEXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || " + PDB_NAME_BIND + " || '\" CLOSE IMMEDIATE INSTANCES=ALL';" + 
                    "\nEXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || " + PDB_NAME_BIND + " || '\" OPEN READ WRITE INSTANCES=ALL';"));
        }
		
        if (!this.withBinds) {
            String replaced = result.toString();
            replaced = replaced.replace(PDB_NAME_BIND, pdbName.toString());
            replaced = replaced.replace(XML_FILENAME_BIND, xmlFilename.toString());
            replaced = replaced.replace(SOURCE_FILENAME_CONVERSION_BIND, sourceFilenameConversion.toString().replaceAll("'", "''"));
            replaced = replaced.replace(COPY_ACTION_BIND, copyAction.toString());
            replaced = replaced.replace(FILENAME_CONVERSION_BIND, filenameConversion.toString().replaceAll("'", "''"));
            if (!unlimitedStorage) {
                replaced = replaced.replace(TOTAL_SIZE_BIND, totalSize.toString());
                replaced = replaced.replace(TEMP_SIZE_BIND, tempSize.toString());
            }
            // TDE values are substituted only when tdeImport emitted their placeholders.
            if (tdeImport) {
                replaced = replaced.replace(TDE_PASSWORD_BIND, String.valueOf(tdePassword.getChars()));
                if (!unlimitedStorage)
                    replaced = replaced.replace(TEMP_SIZE_BIND, tempSize.toString());
                replaced = replaced.replace(TDE_KEYSTORE_PATH_BIND, tdeKeystorePath.toString());
                replaced = replaced.replace(TDE_SECRET_BIND, String.valueOf(tdeSecret.getChars()));
            }
            return replaced;
        }
        else
            return result.toString(); 
    }
  
      /**
       * Unplugs a PDB into an XML manifest and drops it, keeping its datafiles. With tdeExport it
       * first exports its keys to a keystore file.
       */
      public String getUnplugPDBScript(PDBNameValidator pdbName, XMLFilename xmlFilename, boolean tdeExport, PasswordValidator tdePassword, Filename tdeKeystorePath, PasswordValidator tdeSecret)
        throws SQLException
    {
        String pdbState = null;
        StringBuilder result = new StringBuilder();

        if (pdbName == null || xmlFilename == null || (tdeExport && (tdePassword == null || tdeKeystorePath == null || tdeSecret == null)))
                throw new BadRequestException();

        if (this.conn != null) {
            // Unlike getDropPDBScript, the name is compared exactly as given. SQLException
            // propagates to the caller here.
            try (PreparedStatement stmt = this.conn.prepareStatement("SELECT CASE WHEN INSTR(OPEN_MODE, 'READ') > 0 THEN 'OPEN' ELSE 'CLOSE' END pdbState FROM GV$PDBS WHERE NAME = ?")) 
            {
                stmt.setString(1, pdbName.toString());
                try (java.sql.ResultSet rs = stmt.executeQuery()) 
                {
                    if (rs.next())
                        pdbState = rs.getString(1);
                }
            }
        }
        else
            pdbState = "OPEN";

        // Opens the keystore in the root and, if the PDB is not open, opens it read only. The
        // session then switches into the PDB, opens the keystore and exports keys with the secret
        // and password before returning to the root.
        if (tdeExport) {
            result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND)));
            if (!"OPEN".equals(pdbState)) {
                StringBuilder openPDB = new StringBuilder();
                openPDB.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || ");
                openPDB.append(PDB_NAME_BIND);
                openPDB.append(" || '\" OPEN READ ONLY';"); 
                result.append(wrapPLSQLBlock(openPDB.toString()));
            }
			
            StringBuilder changeContainer = new StringBuilder();
            changeContainer.append("EXECUTE IMMEDIATE 'ALTER SESSION SET CONTAINER=\"' || ");
            changeContainer.append(PDB_NAME_BIND);
            changeContainer.append(" || '\"';");
            result.append(wrapPLSQLBlock(changeContainer.toString()));
            result.append(NL);
            StringBuilder exportKeyBlock = new StringBuilder();
            result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(TDE_PASSWORD_BIND)));
            exportKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT EXPORT ENCRYPTION KEYS WITH SECRET \"' || ");
            exportKeyBlock.append(TDE_SECRET_BIND);
            exportKeyBlock.append(" || '\" TO ''' || ");
            exportKeyBlock.append(TDE_KEYSTORE_PATH_BIND);
            exportKeyBlock.append(" || ''' IDENTIFIED BY \"'");
            exportKeyBlock.append(" || ");
            exportKeyBlock.append(TDE_PASSWORD_BIND);
            exportKeyBlock.append(" || '\"';");
            result.append(wrapPLSQLBlock(exportKeyBlock.toString()));
            result.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
            result.append(NL);
            result.append("/");
            result.append(NL);
            // The export path always leaves the PDB open, so the unplug block must close it first.
            pdbState = "OPEN";
        }

        StringBuilder unplugBlock = new StringBuilder();

        // A null state, when no GV$PDBS row matched, skips the close just like CLOSE does.
        if ("OPEN".equals(pdbState)) {
            unplugBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || ");
            unplugBlock.append(PDB_NAME_BIND);
            unplugBlock.append(" || '\" CLOSE IMMEDIATE INSTANCES=ALL';"); 
            unplugBlock.append(NL);
     	}

        unplugBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"' || ");
        unplugBlock.append(PDB_NAME_BIND);
        // The quoting renders UNPLUG INTO '<xml file>'; the DROP that follows keeps the datafiles
        // so the manifest can be plugged in again.
        unplugBlock.append(" || '\" UNPLUG INTO ''' || "); 
        unplugBlock.append(XML_FILENAME_BIND);
        unplugBlock.append(" || '''';");
        unplugBlock.append(NL);
        unplugBlock.append("EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"' || ");
        unplugBlock.append(PDB_NAME_BIND);
        unplugBlock.append(" || '\" KEEP DATAFILES';");

        result.append(wrapPLSQLBlock(unplugBlock.toString()));

        // After the export the keystore is cycled for all containers once the PDB is gone.
        if (tdeExport) 
            result.append(wrapPLSQLBlock(getOpenTDEAutoKeystoreScript(TDE_PASSWORD_BIND)));

        if (!this.withBinds) {
            String replaced = result.toString();
            replaced = replaced.replace(PDB_NAME_BIND, pdbName.toString());
            replaced = replaced.replace(XML_FILENAME_BIND, xmlFilename.toString());
            if (tdeExport) {
                replaced = replaced.replace(TDE_PASSWORD_BIND, String.valueOf(tdePassword.getChars()));
                replaced = replaced.replace(TDE_KEYSTORE_PATH_BIND, tdeKeystorePath.toString());
                replaced = replaced.replace(TDE_SECRET_BIND, String.valueOf(tdeSecret.getChars()));
            }
            return replaced;
        }
        else
            return result.toString();
    }

    /**
     * Wraps code in a nested block whose WHEN OTHERS THEN NULL swallows every error. No "/" is
     * added, so the result can sit inside another block. Example: "X;" gives
     * "BEGIN\n\tX;\nEXCEPTION\n\tWHEN OTHERS THEN NULL;\nEND;\n". Null or empty code is refused.
     */
    public String wrapException(String code) {
        StringBuilder result = new StringBuilder();
        if (NullOrEmpty.nullOrEmpty(code))
            throw new BadRequestException();
      
        result.append("BEGIN");
        result.append(NL);
        result.append(T);
        result.append(code.replaceAll(NL, NL + T));
        result.append(NL);
        result.append("EXCEPTION");
        result.append(NL);
        result.append(T);
        result.append("WHEN OTHERS THEN NULL;");
        result.append(NL);
        result.append("END;");
        result.append(NL);
      
        return result.toString();
    }
	
    /**
     * Wraps code in a top-level block and ends it with a "/" line, so a script runner executes
     * each block separately; inner lines, including wrapException blocks, are indented one tab.
     */
    public String wrapPLSQLBlock(String code)
    {
        StringBuilder result = new StringBuilder();
        if (NullOrEmpty.nullOrEmpty(code))
            throw new BadRequestException();

        result.append("BEGIN");
        result.append(NL);
        result.append(T);
        result.append(code.replaceAll(NL, NL + T));
        result.append(NL);
        result.append("END;");
        result.append(NL);
        result.append("/");
        result.append(NL);

        return result.toString();
    }

    /**
     * Reads a PDB's state as a pair: OPEN or CLOSE, plus either RESTRICTED, the OPEN_MODE text
     * (for example READ WRITE) or IMMEDIATE when closed. The pair returned is null when no row or
     * no values come back.
     */
    private Pair<String, String> getPDBState(String sourcePdb) throws SQLException
    {
        // Answering OPEN / READ ONLY without a connection makes getClonePDBScript skip the step
        // that opens the source read only.
        if (this.conn == null)
            return Pair.pair("OPEN", "READ ONLY");

        String sql = "SELECT CASE WHEN INSTR(OPEN_MODE, 'READ') > 0 THEN 'OPEN' ELSE 'CLOSE' END, CASE WHEN INSTR(OPEN_MODE, 'READ') > 0 THEN CASE WHEN RESTRICTED = 'YES' THEN 'RESTRICTED' ELSE OPEN_MODE END ELSE 'IMMEDIATE' END FROM GV$PDBS WHERE NAME = UPPER(?)";
        String sourcePDBState = null;
        String sourcePDBOption = null;
        Pair<String, String> result = null;
		
        try (PreparedStatement stmt = this.conn.prepareStatement(sql)) 
        {
            stmt.setString(1, sourcePdb);
            try (ResultSet rs = stmt.executeQuery()) 
            {
                // GV$PDBS can return one row per instance, and the loop keeps the values of the
                // last row read.
                while (rs.next()) {
                    sourcePDBState = rs.getString(1);
                    sourcePDBOption = rs.getString(2);
                }
            }

			if (!NullOrEmpty.nullOrEmpty(sourcePDBState) && !NullOrEmpty.nullOrEmpty(sourcePDBOption))
				result = Pair.pair(sourcePDBState, sourcePDBOption);

            return result;
        }
    }
    
    /**
     * Appends SERVICE_NAME_CONVERT as a concatenated placeholder inside the caller's open literal,
     * or nothing for a null or empty value; linebreak decides whether it starts on a new line.
     */
    private void addServcieNameConvert(String serviceNameConvert, StringBuilder script, boolean linebreak) {
        if (NullOrEmpty.nullOrEmpty(serviceNameConvert))
            return;
        
        if (linebreak)
            script.append(NL);
        script.append(T);
        script.append("SERVICE_NAME_CONVERT=");
        script.append("\' || ");
        script.append(SERVICE_NAME_CONVERT_BIND);
        script.append(" || '");
    }
}
