/*
 * Works out which permanent and temporary tablespaces the schema user and the proxy user get when
 * installing into one or more database containers. The Builder parses two pipe-separated strings:
 * one lists containers with a process type, and only those marked install are kept. The other
 * gives each container's con id and default tablespace names. In interactive mode
 * retrieveTablespaceParameters returns the most common defaults across the install containers
 * without querying. Otherwise it checks each of four option values against the database. Whether
 * the checks go through the root's CDB views or the current container's DBA views depends on
 * whether a CDB$ROOT entry is present.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
* Setup TABLESPACE for installation into Oracle Database container(s).
* 
*/
public class TablespaceSetup extends CdbPdbInfo {

    /**
     * Used only when promptTablespaceName asks the user for a name.
     */
    private final CommandConsole console;
    /**
     * Container name mapped to its parsed values under the keys container.id,
     * perm.tablespace.default, temp.tablespace.default and container.def.perm.tbs. Builder.build
     * passes this field through as set and gives it no default, unlike installContainers.
     */
    private final Map<String, Map<String, String>> containers;
    /**
     * Names of the containers whose process type was install. It is never null after
     * Builder.build, which substitutes an empty set.
     */
    private final Set<String> installContainers;
    private final Log log;

    /**
     * Used both as the key for the seed's entry in containers and as the literal container name
     * that the seed query returns.
     */
    private static final String PDB_SEED = "PDB$SEED";
    // place holder for the container filter expression in the query string.
    private static final String REPLACE_EXPR = "<<REPLACE_EXPR>>";
    /**
     * buildTbsQueryUsingContainers swaps the placeholder for a filter on con id, tablespace name
     * and contents. The conname alias is the column the two-argument containerTablespaceQuery
     * reads.
     */
    private static final String CON_TBS_EXISTS = "select a.name as conname from v$containers a, cdb_tablespaces b where <<REPLACE_EXPR>> and (a.con_id = b.con_id) ";

    // check containers for temporary tablespace
    private static final String CON_TEMP_TBS_EXIST_SQL = "select c.name from v$containers c where c.name in " +
                                                         " (select unique(z.name) " + 
                                                         "from v$tempfile x, v$tablespace y, v$containers z " + 
                                                         "  where y.name=upper(?) and z.con_id=x.con_id and x.ts#=y.ts# and x.con_id=y.con_id)";

    /**
     * Matches names without regard to case and binds the name as the only parameter. It is used on
     * the non-root path to check that a permanent tablespace exists.
     */
    private static final String DEF_TBS_SQL = "select tablespace_name from dba_tablespaces where upper(tablespace_name) = upper(?)";
    /**
     * Serves two purposes on the non-root path: it checks that a temporary tablespace exists, and
     * it spots a temporary name given where a permanent one is wanted.
     */
    private static final String TEMP_TBS_SQL = "select distinct(tablespace_name) from dba_temp_files where upper(tablespace_name) = upper(?)";

    /**
     * Number of rejected answers promptTablespaceName allows before it throws. Accepting the
     * offered default never counts as a try.
     */
    private static final int MAX_TRIES = 10;

    /**
     * Private so that instances come only from Builder.build.
     */
    private TablespaceSetup(CommandConsole console, Log log, Set<String> installContainers, Map<String, Map<String, String>> containers) {
        this.console = console;
        this.log = log;
        this.installContainers = installContainers;
        this.containers = containers;
    }

    /**
     * Asks for the permanent name first and then the temporary one, each offering the most common
     * container default. Each answer is stored under both the schema key and the user key, so both
     * users share the same pair.
     */
    public Map<String, String> promptTablespaces(Connection conn, Map<String, String> installParams) throws Exception {

        Map<String, String> defaultTablespaceNames = getDefaultTablespaceNames();
        // default tablespace
        String tbsUsersPerm = promptTablespaceName(conn, USERS_DEFAULT_TABLESPACE_PROMPT, "users.tablespace.perm", defaultTablespaceNames.get("perm.tablespace.default"));
        // default temp tablespace
        String tbsUsersTemp = promptTablespaceName(conn, USERS_TEMP_TABLESPACE_PROMPT, "users.tablespace.temp", defaultTablespaceNames.get("temp.tablespace.default"));

        // Uses the same four keys as verifyTablespaces, so later steps read one layout whichever
        // path produced the map.
        return Immutables.<String, String>maps().builder()
                .add("schema.tablespace.default", tbsUsersPerm)
                .add("schema.tablespace.temp", tbsUsersTemp)
                .add("user.tablespace.default", tbsUsersPerm)
                .add("user.tablespace.temp",tbsUsersTemp)
                .build();
    }

    /**
     * The interactive branch validates nothing and returns defaults. The other branch throws
     * InstallerException on the first option that fails validation.
     */
    public Map<String, String> retrieveTablespaceParameters(Connection conn, Map<String, String> installParams) throws Exception {
        Map<String, String> tbsParams = null;

        if (InstallUtils.isInteractiveMode(installParams)) {
            tbsParams = getTablespaces(conn, installParams);
        } else {
            tbsParams = verifyTablespaces(conn, installParams, containers.keySet());
        }
        return tbsParams;
    }

    /**
     * Builds a space-prefixed list of the queried container names that also appear in the
     * containers map. It returns null when none match, and the caller reads null as no conflict.
     * Example: the query gives {CDB$ROOT, PDB1} and only PDB1 is in the map, so the list is "
     * PDB1" and the formatted message names it.
     */
    private String checkInvalidTableSpace(Set<String> consTbsInvalid, boolean isTempTbs, String errMsgKey, String tbsName) {

        StringBuilder errMsg = new StringBuilder();

        for (String name : consTbsInvalid) {
            if (containers.containsKey(name)) {
                errMsg.append(' ').append(name);
            }
        }

        String msg = null;

        if (errMsg.length() > 0) {
            msg = SetupMessages.format(errMsgKey, tbsName, errMsg.toString());
        }

        return msg;
    }

    /**
     * Binds the tablespace name as parameter 1 and reads the name column. That matches c.name in
     * CON_TEMP_TBS_EXIST_SQL, the query this overload is used with.
     */
    private Set<String> containerTablespaceQuery(Connection conn, String tblspaceName, String sql) throws Exception {

        log.fine("containerTablespaceQuery(), tblspaceName="+tblspaceName+"\nsql="+sql);

        // A local builder that shares the field's name; the containers field itself is not read or
        // changed here.
        ImmutableSet.Builder<String> containers = Immutables.<String> sets().builder();

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tblspaceName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    containers.add(rs.getString("name"));
                }
            }
        }

        return containers.build();

    }

    /**
     * The overload for fully built SQL with no bind parameters. It reads conname, the alias used
     * by both CON_TBS_EXISTS and the PDB$SEED union branch.
     */
    private Set<String> containerTablespaceQuery(Connection conn, String sql) throws Exception {

        ImmutableSet.Builder<String> containers = Immutables.<String> sets().builder();

        try (PreparedStatement stmt = conn.prepareStatement(sql); 
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                containers.add(rs.getString("conname"));
            }
        }

        return containers.build();
    }

    // Get tablespace name that most containers use. This name will be used as the default.
    private Map<String, String> getDefaultTablespaceNames() {

        // Each map counts how many install containers use each tablespace name.
        Map<String, Integer> permMap = new HashMap<>();
        Map<String, Integer> tempMap = new HashMap<>();

        for (String conName : installContainers) {
            Map<String, String> conMap = containers.get(conName);
            // Install containers that have no parsed tablespace entry are left out of the count.
            if (conMap == null) {
                continue;
            }

            // populate permanent tablespace info
            String dbDefPermTbs = conMap.get("perm.tablespace.default");
            String dbDefSysAuxTbs= conMap.get("container.def.perm.tbs");
            String dbDefTempTbs = conMap.get("temp.tablespace.default");

            // Prefers container.def.perm.tbs when it is non-empty and falls back to
            // perm.tablespace.default. Example: perm=USERS and container.def.perm.tbs=SYSAUX count
            // toward SYSAUX.
            String dbDefaultPermTbs = (NullOrEmpty.nullOrEmpty(dbDefSysAuxTbs)) ? dbDefPermTbs : dbDefSysAuxTbs;

            Integer permCnt = permMap.get(dbDefaultPermTbs);
            if (permCnt != null) {
                permMap.put(dbDefaultPermTbs, permCnt + 1);
            } else {
                permMap.put(dbDefaultPermTbs, 1);
            }

            // populate temporary tablespace info
            Integer tempCnt = tempMap.get(dbDefTempTbs);
            if (tempCnt != null) {
                tempMap.put(dbDefTempTbs, tempCnt + 1);
            } else {
                tempMap.put(dbDefTempTbs, 1);
            }
        }

        // Picks the name with the highest count. Example: defaults USERS, USERS and DATA give
        // USERS with a count of 2. Collections.max keeps the first maximum it meets, so ties
        // follow HashMap iteration order, which is not defined. If no install container has an
        // entry, the maps are empty and Collections.max throws NoSuchElementException.
        String dbDefPermTbs = Collections.max(permMap.entrySet(), Map.Entry.<String, Integer> comparingByValue()).getKey();
        String dbDefTempTbs = Collections.max(tempMap.entrySet(), Map.Entry.<String, Integer> comparingByValue()).getKey();

        return Immutables.<String, String> maps().builder()
                .add("perm.tablespace.default", dbDefPermTbs)
                .add("temp.tablespace.default", dbDefTempTbs)
                .build();
    }

    /**
     * Root-container check. For a permanent name, it first rejects a name that is a temporary
     * tablespace in any mapped container, then requires the name to exist in at least one install
     * container. showMsg only chooses between info and fine logging for the rejection.
     */
    private boolean isValidContainerTablespace(Connection conn, String tbsName, boolean isTempTbs, boolean showMsg) throws Exception {

        String errMsg = null;
        Set<String> consTbsInvalid = null;

        if (!isTempTbs) {
            // Check and see if temporary tablespace was passed in by mistake
            consTbsInvalid = containerTablespaceQuery(conn, tbsName, CON_TEMP_TBS_EXIST_SQL);
            if (!consTbsInvalid.isEmpty()) {   
                // Only containers present in the containers map make the name invalid; other
                // matches are ignored.
                errMsg = checkInvalidTableSpace(consTbsInvalid, isTempTbs, "ERR_CON_DEF_TBS_INVALID", tbsName);
                if (errMsg != null) {
                    if (showMsg) {
                        log.info(errMsg);
                    } else {
                        log.fine(errMsg);
                    }
                    return false;
                }
            }
        }
        // Check and see if tablespace exists in at least one install container
        return checkContainersTablespaceExists(conn, tbsName, isTempTbs);
    }

    /**
     * Returns true when at least one install container has a tablespace of the given name and
     * contents. Example: with install containers {PDB1, PDB2} and a query result of {PDB1}, the
     * info message lists PDB1 as having it and PDB2 as not, and the method returns true. When no
     * install container has it, the failure is logged as severe.
     */
    private boolean checkContainersTablespaceExists(Connection conn, String tbsName, boolean isTempTbs) throws Exception {

        // These two strings are the values compared against the contents column of
        // cdb_tablespaces.
        String tbsType = isTempTbs ? "TEMPORARY" : "PERMANENT";
        String sql = buildTbsQueryUsingContainers(CON_TBS_EXISTS, tbsName, tbsType);

        // A null query means no install container had a con id, whether the install list was empty
        // or its entries lacked ids.
        if (sql == null) {
            throw new InstallerException("The install containers list is empty.");
        }
        // A PDB$SEED row from the union branch counts only if PDB$SEED is itself in
        // installContainers, because the loop below walks installContainers.
        Set<String> consTbs = containerTablespaceQuery(conn, sql);
        int totalFound = 0;
        StringBuilder sbTbsExist = new StringBuilder();
        StringBuilder sbTbsNotExist = new StringBuilder();
        for (String name : installContainers) {
            if (consTbs.contains(name)) {
                if (sbTbsExist.length() == 0) {
                    sbTbsExist.append(name);
                } else {
                    sbTbsExist.append(", ").append(name);
                }
                totalFound++;
            } else {
                if (sbTbsNotExist.length() == 0) {
                    sbTbsNotExist.append(name);
                } else {
                    sbTbsNotExist.append(", ").append(name);
                }
            }
        }
        // A partial match is accepted and only logged. Validation fails only when every install
        // container lacks the tablespace.
        boolean valid = totalFound > 0;
        if (valid) {
            // at least one container has the tablespace
            if (sbTbsNotExist.length() > 0) {
                log.info(InstallCommandLineMessages.format("CONTAINER_NO_TBS_NAME", tbsType, tbsName, sbTbsExist.toString(), sbTbsNotExist.toString()));
            }
            return true;
        } else {
            // all containers don't have the tablespace
            log.severe(InstallCommandLineMessages.format("CONTAINER_ALL_TBS_NOT_EXIST", tbsType, tbsName, sbTbsNotExist.toString()));
            return false;
        }
    }

    private boolean isValidTablespace(Connection conn, String tbsName, boolean isTempTbs, boolean showMsg) throws Exception {

        // The presence of a CDB$ROOT entry in the parsed container map, not the connection,
        // decides which set of views is queried.
        if (containers.containsKey("CDB$ROOT")) {
            // root container
            return isValidContainerTablespace(conn, tbsName, isTempTbs, showMsg);
        } else {
            // pdb
            return isValidPdbTablespace(conn, tbsName, isTempTbs, showMsg);
        }
    }

    /**
     * Checks the current container through the DBA views. A permanent name fails if any temp file
     * belongs to a tablespace of that name. Any name fails if the matching view returns no row.
     */
    private boolean isValidPdbTablespace(Connection conn, String tbsName, boolean isTempTbs, boolean showMsg) throws Exception {

        String errMsg = null;
        String invalidTbsName = null;

        if (!isTempTbs) {
            // Check and see if temporary tablespace was passed in by mistake.
            invalidTbsName = tablespaceQuery(conn, tbsName, TEMP_TBS_SQL);
            if (!NullOrEmpty.nullOrEmpty(invalidTbsName)) {
                errMsg = SetupMessages.format("ERR_DEF_TBS_INVALID", tbsName);
                if (errMsg != null) {
                    if (showMsg) {
                        log.info(errMsg);
                    } else {
                        log.fine(errMsg);
                    }
                    return false;
                }
            }
        }

        // check and see if tablespace exists
        String sql = (isTempTbs) ? TEMP_TBS_SQL : DEF_TBS_SQL;
        String tbsNameExist = tablespaceQuery(conn, tbsName, sql);

        // A missing row or an empty name both count as a missing tablespace.
        if (NullOrEmpty.nullOrEmpty(tbsNameExist)) {
            String msgKey = (isTempTbs) ? "ERR_TABLESPACE_TEMP_MISSING" : "ERR_TABLESPACE_DEFAULT_MISSING";
            errMsg = SetupMessages.format(msgKey, tbsName);
            if (errMsg != null) {
                if (showMsg) {
                    log.info(errMsg);
                } else {
                    log.fine(errMsg);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Repeats the prompt until an answer is valid or MAX_TRIES invalid answers have been given. An
     * answer equal to the offered default is accepted without a database check. Example: with
     * default USERS, answering USERS returns at once, while ten names that fail validation cause
     * the throw below.
     */
    private String promptTablespaceName(Connection conn, Prompt promptTbs, String tbsType, String defaultValue) throws Exception {

        // The key passed in decides whether the name is checked as temporary or permanent.
        boolean isTempTbs = ("users.tablespace.temp".equals(tbsType)) ? true : false;
        boolean valid = false;
        int maxTries = 0;
        String tbsName = null;

        while (!valid && maxTries < MAX_TRIES) {
            tbsName = promptTbs.prompt(console, defaultValue);
            // The comparison is case-sensitive, so typing users when USERS is offered goes through
            // full validation.
            if (defaultValue !=null && tbsName.equals(defaultValue)) {
                valid = true;
            } else {
                valid = isValidTablespace(conn, tbsName, isTempTbs, true);
                if (!valid) {
                    maxTries++;
                }
            }
        }

        if (valid) {
            return tbsName;
        } else {
            // number of tries has exceeded
            String msgKey = (isTempTbs) ? "ERR_MAX_EXCEEDED_TEMP_TBS" : "ERR_MAX_EXCEEDED_DEFAULT_TBS";
            // Chooses which user the max-tries message names, based on the key passed in.
            String msgUserName = ("schema.tablespace.default".equals(tbsType) || "schema.tablespace.temp".equals(tbsType)) ? "ORDS_METADATA" : "ORDS_PUBLIC_USER";
            throw new InstallerException(SetupMessages.format(msgKey, msgUserName));
        }
    }

    /**
     * Gives the interactive result straight from the parsed container defaults, with no prompting
     * or database lookup.
     */
    private Map<String, String> getTablespaces(Connection conn, Map<String, String> installParams) throws Exception {

        Map<String, String> defaultTablespaceNames = getDefaultTablespaceNames();

        String tbsUsersPerm = defaultTablespaceNames.get("perm.tablespace.default");

        String tbsUsersTemp = defaultTablespaceNames.get("temp.tablespace.default");

        return Immutables.<String, String> maps()
                .builder()
                .add("schema.tablespace.default", tbsUsersPerm)
                .add("schema.tablespace.temp", tbsUsersTemp)
                .add("user.tablespace.default", tbsUsersPerm)
                .add("user.tablespace.temp", tbsUsersTemp)
                .build();
    }

    /**
     * Returns the tablespace_name of the first row only, or null when the query returns no rows.
     */
    private String tablespaceQuery(Connection conn, String tblspaceName, String sql) throws Exception {
        String tbsName = null;

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tblspaceName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    tbsName = rs.getString("tablespace_name");
                }
            }
        }

        return tbsName;
    }

    /**
     * A missing or empty option becomes the -DEFAULT marker that useDbDefaultTablespaces looks
     * for. A given name must pass isValidTablespace, or an InstallerException names the option and
     * its value. The containers parameter here hides the field but is not read.
     */
    private String validateTablespace(Connection conn, Map<String, String> installParams, Set<String> containers, String optionTablespace, boolean isTempTbs)
            throws Exception {

        String tbsName = installParams.get(optionTablespace);
        if (NullOrEmpty.nullOrEmpty(tbsName)) {
            return "-DEFAULT";
        } else {
            boolean validTbs = isValidTablespace(conn, tbsName, isTempTbs, true);
            if (validTbs) {
                return tbsName;
            } else {
                throw new InstallerException(InstallCommandLineMessages.format("ERR_INVALID_OPTION_VALUE", optionTablespace, tbsName));
            }
        }
    }

    private Map<String, String> verifyTablespaces(Connection conn, Map<String, String> installParams, Set<String> containers) throws Exception {

        // The checks run in this order, so the first option that fails stops the rest from being
        // checked.
        String schemaTbsName = validateTablespace(conn, installParams, containers, "schema-tablespace", false);
        String schemaTempTbsName = validateTablespace(conn, installParams, containers, "schema-temp-tablespace", true);
        String publicTbsName = validateTablespace(conn, installParams, containers, "proxy-user-tablespace", false);
        String publicTempTbsName = validateTablespace(conn, installParams, containers, "proxy-user-temp-tablespace", true);

        // Maps the command-line option names onto the internal keys used by promptTablespaces and
        // getTablespaces.
        return Immutables.<String, String> maps()
                .builder()
                .add("schema.tablespace.default", schemaTbsName)
                .add("schema.tablespace.temp", schemaTempTbsName)
                .add("user.tablespace.default", publicTbsName)
                .add("user.tablespace.temp", publicTempTbsName)
                .build();
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // Example: TBS'A becomes TBS''A, and null passes through as null so callers need no extra
        // check.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the existence query for the install containers, or returns null when they have no con
     * ids. Example: ids 3 and 4, name users and PERMANENT give the filter (a.con_id in (3, 4)) and
     * (upper(tablespace_name) = upper('users')) and (contents = 'PERMANENT'). The content argument
     * is not escaped; in this class it is only ever the two fixed values from
     * checkContainersTablespaceExists.
     */
    private String buildTbsQueryUsingContainers(String query, String tablespace_name, String content) {

        StringBuilder sb = new StringBuilder();

        String conIds = commaDelimitedConIds();

        if (!NullOrEmpty.nullOrEmpty(conIds)) {
            sb.append("(a.con_id in (").append(conIds).append("))")
                    .append(" and (upper(tablespace_name) = upper('").append(escapeSqlLiteral(tablespace_name)).append("'))")
                    .append(" and (contents = '").append(content).append("')");

            // The filter replaces the placeholder in the where clause, keeping the join on con_id
            // that follows it.
            String sql = query.replace(REPLACE_EXPR, sb.toString());
            // Process PDB$SEED CON_ID as a separate query
            String seedQuery = buildPdbSeedTbsQuery(tablespace_name);

            // The seed branch is added only when PDB$SEED has a con id.
            StringBuilder fullQuery = new StringBuilder(sql);
            if (seedQuery != null) {
                fullQuery.append(" union all ").append(seedQuery);
            }
            // Appended after the union, so the whole combined result is sorted by container name.
            fullQuery.append(" order by 1");
            log.fine("buildTbsQueryUsingContainers, " + fullQuery);
            return fullQuery.toString();
        }

        return null;
    }

    /**
     * Builds a query that returns PDB$SEED as the container name when its
     * tablespace list contains the given tablespace.
     */
    private String buildPdbSeedTbsQuery(String tablespace_name) {

        // get PDB$SEED con_id
        String seedConId = pdbSeedConId();

        // Without a seed con id there is no union branch. This branch matches on name and con_id
        // only, with no contents filter, so it ignores whether the tablespace is permanent or
        // temporary.
        if (seedConId != null) {
            StringBuilder seedSb = new StringBuilder();
            // Selecting the fixed literal under the conname alias lets this branch line up with
            // the main query's single column.
            seedSb.append("select '").append(PDB_SEED).append("' as conname from v$tablespace ")
                    .append("where (con_id = ").append(seedConId).append(")")
                    .append(" and (upper(name) = upper('").append(escapeSqlLiteral(tablespace_name)).append("'))");

            return seedSb.toString();
        }
        return null;
    }

    /**
     * Joins the con ids of the install containers with ", " and skips any container whose id is
     * missing or empty. The counter i counts only ids actually appended, so no separator comes
     * first. Example: PDB1 with id 3 and PDB2 with an empty id give "3". The method returns null
     * for an empty install set and an empty string when no container has an id.
     */
    private String commaDelimitedConIds() {

        if (installContainers.size() > 0) {

            StringBuilder sb = new StringBuilder();

            int i = 0;
            for (String conName : installContainers) {
                Map<String, String> info = containers.get(conName);
                String conId = info.get("container.id");
                if (!NullOrEmpty.nullOrEmpty(conId)) {
                    if (i == 0) {
                        sb.append(conId);
                    } else {
                        sb.append(", ").append(conId);
                    }
                    i++;
                }
            }
            return sb.toString();
        }
        return null;
    }
    
    /**
     * Returns the seed's con id, or null when there is no PDB$SEED entry or it is empty.
     */
    private String pdbSeedConId() {
        Map<String, String> info = containers.get(PDB_SEED);
        if (!NullOrEmpty.nullOrEmpty(info)) {
            return info.get("container.id");
        }
        return null;
    }

    /**
     * Entry point for creating instances; console and log are fixed here and the container data is
     * supplied through the Builder.
     */
    public static Builder builder(final CommandConsole console, Log log) throws IOException {
        return new Builder(console, log);
    }

    /**
     * True only when all four keys hold the -DEFAULT marker, which happens when every tablespace
     * option was left empty on the non-interactive path.
     */
    public static boolean useDbDefaultTablespaces(Map<String, String> installParams) {

        if ("-DEFAULT".equals(installParams.get("schema.tablespace.default"))
                && "-DEFAULT".equals(installParams.get("schema.tablespace.temp"))
                && "-DEFAULT".equals(installParams.get("user.tablespace.default"))
                && "-DEFAULT".equals(installParams.get("user.tablespace.temp"))) {
            return true;
        }
        return false;
    }

    /**
     * Built once when the class loads and shared by every prompt for a permanent tablespace.
     */
    private static final Prompt USERS_DEFAULT_TABLESPACE_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_USERS_DEFAULT_TBS"))
            .build();

    /**
     * The temporary-tablespace counterpart to the prompt above.
     */
    private static final Prompt USERS_TEMP_TABLESPACE_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_USERS_TEMP_TBS"))
            .build();

    /**
     * containers and containersTablespaceInfo both set the same field, so whichever is called last
     * wins. The order in which the container setters are called is otherwise free.
     */
    public static class Builder {
        private Map<String, Map<String, String>> containers;
        private Set<String> installContainers;
        private final CommandConsole console;
        private final Log log;

        Builder(final CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        /**
         * Substitutes an empty set when containersInfo was never called, so installContainers is
         * never null.
         */
        public TablespaceSetup build() {
            if (installContainers == null) {
                installContainers = Immutables.<String> sets().builder().build();
            }
            return new TablespaceSetup(console, log, installContainers, containers);
        }

        public Builder containers(Map<String, Map<String, String>> containers) {
            this.containers = containers;
            return this;
        }

        /**
         * Keeps only the names whose process type is install.
         */
        public Builder containersInfo(String containerInfo) throws Exception {
            this.installContainers = getContainersToProcess(containerInfo);
            return this;
        }

        /**
         * Replaces any map given through containers with one parsed from the string.
         */
        public Builder containersTablespaceInfo(String containerTbsInfo) throws Exception {
            this.containers = getContainersTablespaces(containerTbsInfo);
            return this;
        }

        /**
         * Reads entries of the form name^type separated by |. Example:
         * "CDB$ROOT^other|PDB1^install" gives {PDB1}. An entry with no second field, such as
         * "PDB1" or "PDB1^", makes info[1] throw ArrayIndexOutOfBoundsException, because split
         * without a limit drops trailing empty strings.
         */
        private Set<String> getContainersToProcess(String containersStr) {

            ImmutableSet.Builder<String> containers = Immutables.<String> sets().builder();

            if (!NullOrEmpty.nullOrEmpty(containersStr)) {

                // String.split takes a regular expression, so ^ and | must be escaped to be
                // matched literally.
                final String conSeparator = "\\^";
                final String conDelimiter = "\\|";

                String[] containerLst = containersStr.split(conDelimiter);

                for (String container : containerLst) {
                    String info[] = container.split(conSeparator);
                    String name = info[0];
                    String processType = info[1];
                    if ("install".equals(processType)) {
                        containers.add(name);
                    }
                }
            }

            return containers.build();
        }

        /**
         * Parses entries of the form name^conId^perm^temp^containerPerm separated by |. Example:
         * "PDB1^3^USERS^TEMP^SYSAUX" maps PDB1 to container.id=3, perm=USERS, temp=TEMP and
         * container.def.perm.tbs=SYSAUX.
         */
        private Map<String, Map<String, String>> getContainersTablespaces(String containerTbsInfo) {

            ImmutableMap.Builder<String, Map<String, String>> containersTbs = Immutables.<String, Map<String, String>> maps().builder();

            if (!NullOrEmpty.nullOrEmpty(containerTbsInfo)) {

                final String conSeparator = "\\^";
                final String conDelimiter = "\\|";

                String[] containerLst = containerTbsInfo.split(conDelimiter);

                for (String container : containerLst) {
                    // Name^conId^defaultPermTbs^DefaultTempTbs^ContainerDefPermTbs
                    String info[] = container.split(conSeparator, -1);
                    // Each entry needs all five fields. The -1 limit keeps trailing empty strings,
                    // so an entry ending in an empty field, such as "A^3^USERS^TEMP^", still gives
                    // five elements.
                    String name = info[0];
                    // An entry with fewer than five fields throws ArrayIndexOutOfBoundsException
                    // at one of these reads.
                    String conId = info[1];
                    String defaultPermTbs = info[2];
                    String defaultTempTbs = info[3];
                    String sysAuxTbs = info[4];

                    ImmutableMap.Builder<String, String> values = Immutables.<String, String> maps().builder();
                    Map<String, String> valuesMap = values.add("container.id", conId)
                            .add("perm.tablespace.default", defaultPermTbs)
                            .add("temp.tablespace.default", defaultTempTbs)
                            .add("container.def.perm.tbs", sysAuxTbs)
                            .build();

                    // Each container name is the outer key, and its value map holds the parsed
                    // fields under the keys read elsewhere in this class.
                    containersTbs.add(name, valuesMap);
                }
            }

            return containersTbs.build();
        }

    }
}
