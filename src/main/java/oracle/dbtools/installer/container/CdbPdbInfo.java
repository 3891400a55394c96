package oracle.dbtools.installer.container;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.AutoInstallException;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.install.VersionNumber;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.InteractiveConnectionDetails;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.BequeathConnect;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.jdbc.OracleConnection;

/**
 * Defines the base class to get various container information such 
 * as the ORDS version, the ORDS install type and the ORDS users.
 */
public abstract class CdbPdbInfo {

    /**
     * Query used for every release except 12.1, selected in getContainersInfo.
     * isApplicationContainer tests the three application flags. Ordering by con_id returns
     * CDB$ROOT (con_id 1) ahead of the seed and the PDBs.
     */
    private static final String ALL_CONTAINERS_INFO_SQL =
            "select con_id, name, open_mode, restricted, application_root, application_pdb, application_seed " +
            "from v$containers order by con_id";
    /**
     * Variant chosen when the full version string starts with "12.1.". It selects no application
     * columns, so the CON_APP_* keys are never set and isApplicationContainer returns false for
     * every container on that release.
     */
    private static final String ALL_CONTAINERS_REL12_1_SQL =
            "select con_id, name, open_mode, restricted from v$containers order by con_id";
    /**
     * Appended to ALTER_PLUGGABLE_DATABASE and a quoted PDB name to close again, on all instances,
     * a PDB that containersORDSVersion opened only for its query.
     */
    private static final String CLOSE_FORCE = " close force instances=all";
    private static final String ALTER_PLUGGABLE_DATABASE = "alter pluggable database ";
    
    /**
     * Takes CDB$ROOT as is or a PDB name passed through InstallUtils.enquote. The switch lasts for
     * the rest of the session, so every later statement on the same connection runs in that
     * container until the next switch.
     */
    protected static final String ALTER_SET_CONTAINER_SQL = "alter session set container = ";
    protected static final String CDB = "CDB";
    protected static final String PDB = "PDB";
    protected static final String NON_CDB = "NON_CDB";
    protected static final String CDB_ROOT = "CDB$ROOT";
    protected static final String PDB_SEED = "PDB$SEED";
    /**
     * Written by the format helpers in place of a null or empty value, so each '^'-separated field
     * is always present in the output.
     */
    protected static final String NULL_STR = "null";
    protected static final String UNKNOWN = "UNKNOWN";
    /**
     * ORDS_NOT_INSTALLED, COMMON_USER and the three dotted values below are the possible
     * CON_ORDS_INSTALL_TYPE values. UNKNOWN is stored when a container's ORDS users form an
     * inconsistent combination, and it is also the PL/SQL default schema version when no version
     * could be read.
     */
    protected static final String ORDS_NOT_INSTALLED = "NONE";
    protected static final String COMMON_USER = "COMMON_USER";
    protected static final String COMMON_USER_COMMON_SCHEMA = "commonUser.commonSchema";
    protected static final String COMMON_USER_LOCAL_SCHEMA = "commonUser.localSchema";
    protected static final String LOCAL_USER_LOCAL_SCHEMA = "localUser.localSchema";
    
    /**
     * Keys of the session map built by verifyDbInfo and getDbinfo. They describe the connected
     * session as a whole, not a single container, and are merged into the parameters passed to
     * getParameters.
     */
    protected static final String CON_ID_KEY = "key.conID";
    protected static final String CON_NAME_KEY = "key.conName";
    protected static final String IS_ROOT_KEY ="key.isRoot";
    protected static final String SESSION_USER_KEY ="container.sessionUser";
    protected static final String DB_VERSION_KEY = "key.dbVersion";
    protected static final String IS_CDB_KEY = "key.isCDB";
    /**
     * Per-container keys filled by getContainersInfo from v$containers: the id, the open_mode text
     * compared against READ_WRITE, READ_ONLY, MOUNTED and MIGRATE, and the restricted flag.
     */
    protected static final String CON_ID = "container.id";
    protected static final String CON_MODE = "container.mode";
    protected static final String CON_RESTRICTED = "container.restricted";
    
    /**
     * Per-container keys that containersORDSVersion fills from the out parameters of
     * GET_ORDS_VERSION_SQL. A null or empty result is stored as an empty string, so each key is
     * present for every container that method processes.
     */
    protected static final String CON_ORDS_VERSION = "container.schema.version";
    protected static final String CON_PROXIED_GATEWAY_USER = "container.gateway.user";
    protected static final String CON_RUNTIME_USER = "container.runtime.user";
    protected static final String CON_PUB_USER_DEF_TBS = "container.tablespace.public.default";
    protected static final String CON_PUB_USER_TMP_TBS = "container.tablespace.public.temporary";
    protected static final String CON_SCHEMA_DEF_TBS = "container.tablespace.schema.default";
    protected static final String CON_SCHEMA_TMP_TBS = "container.tablespace.schema.temporary";
    protected static final String CON_ORDS_INSTALL_TYPE = "container.install.type";
    protected static final String CON_APP_NAME = "container.application.name";
    
    protected static final String CON_APEX_RELEASE="container.apex.release";
    protected static final String CON_APEX_PUBLIC_USER="container.apex.user.public";
    
    protected static final String CON_DB_PRODUCT = "container.db.product";
    protected static final String CON_DB_VERSION = "container.db.version";
    /**
     * Shared by two maps. containersORDSVersion stores each container's db_domain under this key,
     * and verifyDbInfo stores the root's domain under it in auto-install mode for
     * verifyConnectionDetails.
     */
    protected static final String CON_DB_DOMAIN = "cdb.db.domain";
    protected static final String CON_DB_DEF_PERM_TBS_KEY = "perm.tablespace.default";
    protected static final String CON_DB_DEF_TEMP_TBS_KEY = "temp.tablespace.default";
    protected static final String CON_DEF_PERM_TBS_KEY = "container.def.perm.tbs";
    
    /**
     * CON_LIST_SCHEMAS holds at most ten ORDS parsing schemas, sorted and joined with '|'.
     * CON_COUNT_SCHEMAS holds the full count, so the count can be larger than the number of listed
     * names.
     */
    protected static final String CON_COUNT_SCHEMAS = "container.count.schemas"; 
    protected static final String CON_LIST_SCHEMAS = "container.list.schemas";
    
    
    /**
     * CON_DB_TYPE is CDB for CDB$ROOT, PDB for any other v$containers row and NON_CDB in the map
     * from getNonCdbInfo. CON_ERROR_MSG carries the container-prefixed error text that
     * containersORDSVersion builds.
     */
    protected static final String CON_DB_TYPE = "container.db.type";
    protected static final String CON_PROCESS_TYPE = "container.process.type";
    protected static final String CON_ERROR_MSG = "container.error.msg";
    
    /**
     * Hold the YES/NO application flags from v$containers. A YES in any one of them makes
     * isApplicationContainer skip the container.
     */
    protected static final String CON_APP_ROOT = "container.application.root";
    protected static final String CON_APP_PDB = "container.application.pdb";
    protected static final String CON_APP_SEED = "container.application.seed";
    

    /**
     * Set only when verifyDbInfo runs in auto-install mode, and read back by
     * verifyConnectionDetails to compare the server's host and IP address with the connection
     * parameters.
     */
    private static final String SERVER_HOST = "database.host";
    private static final String SERVER_IP_ADDRESS = "database.ip_address";

    /**
     * Five positional out parameters: container id, container name, 'true' or 'false' for root,
     * session user and major release number. The $IF conditional compilation drops the container
     * lookups below release 12, so there the id stays 0, the root flag stays 'false' and the name
     * keeps its initial value.
     */
    private static final String GET_DB_INFO =
            "declare \n" +
            "  l_con_id    PLS_INTEGER   := 0; \n" +
            "  l_con_name  VARCHAR2(200) := ''; \n" +
            "  l_is_root   VARCHAR2(10)  := 'false'; \n" +
            "begin \n" +
            "  $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n" +
            "    l_con_id := sys_context('USERENV','CON_ID'); \n" + 
            "    l_con_name := sys_context('USERENV','CON_NAME'); \n" +
            "    if l_con_name = 'CDB$ROOT' then \n" +
            "      l_is_root := 'true'; \n" +
            "    end if; \n" +
            "  $END \n" +
            "  ? := l_con_id; \n" +
            "  ? := l_con_name; \n" +
            "  ? := l_is_root;  \n" +
            "  ? := sys_context('USERENV','SESSION_USER'); \n" +
            "  ? := sys.dbms_db_version.version; \n" +
            "end; \n";

    // Database info including the bequeath service name lookup, host, IP address and domain
    private static final String GET_DB_INFO_2 =
            "declare \n" +
            "  c_in_serviceName  constant varchar2(255) := ?; \n" +
            "  c_select_ip_addr constant varchar2(255) := 'select sys.utl_inaddr.get_host_address from dual'; \n" +
            "  l_con_id      pls_integer   := 0; \n" +
            "  l_con_name    varchar2(255) := ''; \n" +
            "  l_is_root     varchar2(10)  := 'false'; \n" +
            "  l_is_sysdba   varchar2(10)  := 'false'; \n" +
            "  l_pdb_name    varchar2(255) := ''; \n" +
            "  l_check_name  varchar2(255); \n" +
            "  l_open_mode   varchar2(255); \n" +
            "  l_sess_user   varchar2(255) := ''; \n" +
            "  l_ip_address  varchar2(255) := ''; \n" +
            "  l_db_domain   varchar2(255); \n" +
            "  l_tmp_pdb     varchar2(255); \n" +
            "  l_tmp_pdb_domain varchar2(255); \n" +
            "  l_count       number := 0; \n" +
            "  l_ndx         number := 0; \n" +
            "begin \n" +
            "  l_sess_user := sys_context('USERENV','SESSION_USER'); \n" +
            "  $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n" +
            "    l_con_id   := sys_context('USERENV','CON_ID'); \n" +
            "    l_con_name := sys_context('USERENV','CON_NAME'); \n" +
            "    select count(*) into l_count from sys.session_privs where privilege = 'SYSDBA';\n"+
            "    if (l_count > 0) then \n" +
            "      l_is_sysdba := 'true';\n" +
            "    end if;\n"+
            "    if l_con_name = 'CDB$ROOT' then \n" +
            "      l_is_root := 'true'; \n" +
            "      /* Get information for Bequeath */  \n" +
            "      if (c_in_serviceName is not null) and (length(c_in_serviceName) > 0) then \n" +
            "         l_ndx := instr(c_in_serviceName, '.'); \n" +
            "         if l_ndx = 0 then \n" +
            "           l_check_name := dbms_assert.simple_sql_name(c_in_serviceName); \n" +
            "         else \n" +
            "           l_check_name := dbms_assert.qualified_sql_name(c_in_serviceName); \n" +
            "         end if; \n" +
            "         for c1 in (select pdb, network_name from sys.cdb_services where upper(network_name) = upper(l_check_name)) \n" +
            "         loop \n" +
            "           l_pdb_name := c1.pdb; \n" +
            "         end loop; \n" +
            "         for r in (select value from v$parameter where lower(name) = 'db_domain') \n" +
            "         loop \n" +
            "           l_db_domain := r.value; \n" +
            "         end loop; \n" +
            "         if l_pdb_name is null then \n" +
            "           if (l_db_domain is not null) and (l_ndx > 1) then \n" +
            "             l_tmp_pdb := substr(l_check_name, 1, l_ndx-1); \n" +
            "             if (length(l_tmp_pdb) > 0) then \n" +
            "               -- Check if the pdb exist \n" + 
            "               for c3 in (select name from v$containers where upper(name) = upper(l_tmp_pdb)) \n" +
            "               loop \n" +
            "                 l_tmp_pdb_domain := c3.name || '.' || l_db_domain; \n" +
            "                 l_tmp_pdb_domain := lower(l_tmp_pdb_domain); \n" +
            "                 if l_tmp_pdb_domain = lower(l_check_name) then \n" +
            "                   l_pdb_name := c3.name; \n" +
            "                 end if; \n" +
            "               end loop; \n" +
            "             end if; \n" +
            "           end if; \n" +
            "           if l_pdb_name is null then \n"+
            "             /* Check if the PDB is closed or if it exists */  \n" +
            "             for c2 in (select name, open_mode from v$containers where upper(name) = upper(l_check_name)) \n" +
            "             loop \n" +
            "               l_open_mode := c2.open_mode; \n" +
            "             end loop; \n" +
            "           end if; \n" +
            "         end if; \n" +
            "      end if; \n" +
            "    end if; \n" +
            "  $END \n" +
            "  if l_sess_user = 'SYS' then \n" +
            "     execute immediate c_select_ip_addr into l_ip_address; \n" +
            "  end if; \n" +
            "  ? := l_con_id; \n" +
            "  ? := l_con_name; \n" +
            "  ? := l_is_root;  \n" +
            "  ? := l_sess_user; \n" +
            "  ? := sys.dbms_db_version.version; \n" +
            "  ? := l_is_sysdba;  \n" +
            "  /* Use for bequeath */  ? := sys_context('USERENV','DB_NAME'); \n" +
            "  ? := l_pdb_name; \n" +
            "  ? := l_open_mode; \n" +
            "  ? := sys_context('USERENV','SERVER_HOST'); \n" +
            "  ? := l_ip_address; \n" +
            "  ? := l_db_domain; \n" +
            "end; \n"; 

    /**
     * Returns the version column of the first product_component_version row whose product starts
     * with Oracle Database; a value beginning "12.1." selects the reduced container query. A
     * select into with no matching row raises an error, so the caller then gets a SQLException
     * instead of null.
     */
    private static final String GET_FULL_DB_VERSION =
            "declare \n" +
            "  l_db_version varchar2(320) := null; \n" +
            "begin \n" +
            "select version into l_db_version from product_component_version where product like 'Oracle Database%' fetch first 1 rows only; \n" +
            " ? := l_db_version; \n" +
            "end;  \n";

    /**
     * Out parameters: 1 ORDS schema version, 2 ORDS_PUBLIC_USER name or null, 3 ORDS_METADATA name
     * or null, 4 and 5 the all_users common flag for each user, defaulting to 'NO'. The version
     * stays 'UNKNOWN' unless ORDS_METADATA exists. When it does, the dynamic version select has no
     * exception handler, so a missing ords_version view makes the whole call throw.
     */
    private static final String GET_ORDS_USER_INFO =
            "declare \n" +
            "  l_version varchar2(30) := 'UNKNOWN'; \n" +
            "  l_public_user varchar2(255) := null; \n" +
            "  l_ords_schema varchar2(255) := null; \n" +
            "  l_common_pub_user varchar2(30) := 'NO'; \n" +
            "  l_common_ords_schema varchar2(30) := 'NO'; \n" +
            "begin \n" +
            " for c1 in (select username, common from sys.all_users \n" +
            "            where username in ('ORDS_METADATA','ORDS_PUBLIC_USER')) \n" +
            " loop \n" +
            "  if (c1.username = 'ORDS_METADATA') then \n" +
            "    execute immediate 'select version from ords_metadata.ords_version' into l_version;  \n" +
            "    l_ords_schema := c1.username;  \n" +
            "    l_common_ords_schema := c1.common; \n" +
            "  elsif (c1.username = 'ORDS_PUBLIC_USER') then  \n" +
            "    l_public_user := c1.username;  \n" +
            "    l_common_pub_user := c1.common; \n" +
            "  end if; \n" +
            " end loop;  \n" +
            " ? := l_version; \n" +
            " ? := l_public_user; \n" +
            " ? := l_ords_schema; \n" +
            " ? := l_common_pub_user; \n" +
            " ? := l_common_ords_schema; \n" +
            "end;  \n";

    /**
     * Marker in GET_ORDS_VERSION_SQL that getSqlOrdsVersion replaces with PUBLIC_USER_FOR_LOOP or
     * SYS_FOR_LOOP. The unreplaced text is not valid PL/SQL, so the constant is never executed as
     * is.
     */
    private static final String REPLACE_FOR_LOOP = "<<REPLACE_FOR_LOOP>>";
    /**
     * Bind 1 is the runtime user; outs 2 to 29 follow the '? :=' lines at the end, and
     * containersORDSVersion registers them in the same order, so both lists change together.
     * l_total_users counts only ORDS_METADATA and ORDS_PUBLIC_USER. With 0 the version is empty.
     * With 2 the version comes from ords_version when that view exists, and errors leave
     * 'UNKNOWN'; a missing view outside the root sets err 100. With 1, err is 101 when only the
     * public user exists and 102 when only the schema does.
     */
    private static final String GET_ORDS_VERSION_SQL =
            "declare \n" +
            "   c_runtime_user constant varchar2(200) := ?;  \n" +
            "   c_query_gateway_config constant varchar2(500) := 'select plsql_gateway_user, runtime_user from ords_metadata.plsql_gateway_config where runtime_user = :a';  \n" +
            "   c_select_prod constant varchar2(50) := 'select product, ';  \n" +
            "   c_from_prod_comp_ver   constant varchar2(100) := ' from sys.product_component_version where product like ''Oracle Database%'' '; \n" +
            "   c_fetch_row constant varchar2(50) := 'fetch first 1 rows only'; \n" +
            "   c_row_num constant varchar2(50) := 'and rownum = 1'; \n" +
            "   c_select_ver_query constant varchar2(200)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n" +
            "                                                   c_select_prod || 'version_full' || c_from_prod_comp_ver || c_fetch_row  \n" +
            "                                                 else  \n" +
            "                                                   c_select_prod || 'version' || c_from_prod_comp_ver || c_row_num \n" +
            "                                                 end;  \n" +
            "   l_db_product varchar2(100);  \n" +
            "   l_db_version varchar2(50);   \n" +
            "   l_db_name varchar2(255);     \n" +
            "   l_version varchar2(30) := 'UNKNOWN';  \n" +
            "   l_ords_schema varchar2(255) := null; \n" +
            "   l_public_user varchar2(255) := null; \n" +
            "   l_apex_public_user varchar2(255) := null; \n" +
            "   l_common_pub_user varchar2(30) := 'NO'; \n" +
            "   l_common_ords_schema varchar2(30) := 'NO'; \n" +
            "   l_schema_name varchar2(255) := null; \n" +
            "   l_gateway_user varchar2(255) := null; \n" +
            "   l_runtime_user varchar2(255) := null; \n" +
            "   l_tbs_def_ords_schema varchar2(255) := ''; \n" +
            "   l_tbs_tmp_ords_schema varchar2(255) := ''; \n" +
            "   l_tbs_def_pub_user varchar2(255) := ''; \n" +
            "   l_tbs_tmp_pub_user varchar2(255) := ''; \n" +
            "   l_appl_name varchar2(255) := ''; \n" +
            "   l_is_root varchar2(30) := 'NO'; \n" +
            "   l_db_domain varchar2(4000) := ''; \n" +
            "   l_apex_version varchar2(100) := ''; \n" +
            "   l_err number := 0; \n" +
            "   l_total_users number := 0; \n" +
            "   l_version_view_exists number := 0; \n" +
            "   l_version_origin_con_id number := 0; \n" +
            "   l_view_exist number := 0; \n" +
            "   def_perm_tbs sys.database_properties.property_value%TYPE; \n" +
            "   def_temp_tbs sys.database_properties.property_value%TYPE; \n" +
            "   def_perm_sysaux sys.database_properties.property_value%TYPE; \n" +
            "   c_list_schemas constant varchar2(500) := 'select listagg(parsing_schema,''|'') within group (order by parsing_schema) from (select parsing_schema from ords_metadata.dba_ords_schemas \n" +
            "                                             order by parsing_schema) where rownum <= 10';  \n" + 
            "   c_count_schemas constant varchar2(200) := 'select count(*) from ords_metadata.dba_ords_schemas'; \n" +
            "   l_list_schemas varchar2(4000); \n" +
            "   l_count_schemas number := 0; \n" +
            "begin \n" +
            "   $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n" +
            "      if (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then \n" +
            "         l_is_root := 'YES'; \n" +
            "         begin \n" +
            "           execute immediate 'select value from v$parameter where lower(name) = ''db_domain''' into l_db_domain; \n" +
            "         exception \n" +
            "           when others then \n" +
            "             null; \n" +
            "         end; \n" +
            "      end if; \n" +
            "      l_db_name := sys_context('USERENV','CON_NAME'); \n" +
            "      -- Check if the ords schema and ords public user are common users \n" +
            REPLACE_FOR_LOOP +
            "    $ELSE \n" +
            "      -- DB version 11g \n" +
            "      l_db_name := sys_context('USERENV','DB_NAME'); \n" +
            "      -- check if ORDS_METADATA and ORDS_PUBLIC_USER exists; \n" +
            "      for c1 in (select username from sys.all_users \n" +
            "                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER')) \n" +
            "      loop \n" +
            "        if (c1.username = 'ORDS_METADATA') then \n" +
            "          l_ords_schema := c1.username; \n" +
            "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n" +
            "          l_public_user := c1.username; \n" +
            "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'APEX_PUBLIC_USER') then \n" +
            "          l_apex_public_user := c1.username; \n" +
            "        end if; \n" +
            "      end loop; \n" +
            "   $END \n" +
            "   if (l_total_users = 0) then \n" +
            "      l_version := ''; \n" +
            "   elsif (l_total_users=2) then \n" +
            "      select count(*) into l_version_view_exists from all_views where owner='ORDS_METADATA' and view_name='ORDS_VERSION'; \n" +
            "      if l_version_view_exists >= 1 then \n" +
            "       begin \n" +
            "        if sys.dbms_db_version.VERSION >= 12 then \n" +
            "          if l_version_view_exists = 1 then \n" +
            "            execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n" +
            "               into l_version_origin_con_id; \n" +
            "          elsif l_version_view_exists > 1 then \n" +
            "              execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n" +
            "                              || ' and origin_con_id = 1' \n" +
            "                into l_version_origin_con_id; \n" +
            "          end if; \n" +
            "        end if; \n" +
            "        execute immediate 'select version from ords_metadata.ords_version' into l_version; \n" +
            "       exception \n" +
            "          when others then \n" +
            "            null; \n" +
            "       end; \n" +
            "      else \n" +
            "        if l_is_root = 'NO' then \n" +
            "          l_err := 100; \n" +
            "        end if; \n" +
            "      end if; \n" +
            "   elsif (l_total_users = 1) then \n" +
            "      if (l_ords_schema is null and l_public_user is not null) then \n" +
            "         l_err := 101; \n" +
            "      elsif (l_public_user is null and l_ords_schema is not null) then \n" +
            "         l_err := 102; \n" +
            "      end if; \n" +
            "   end if; \n" +
            "  \n" +
            "   begin \n" +
            "   -- Get the APEX Release \n" +
            "   execute immediate 'select version_no from apex_release' into l_apex_version; \n" +
            "   exception \n" +
            "     when others then \n" +
            "      null; \n" +
            "   end; \n" +
            "   -- PL/SQL Gateway user \n" +
            "   if (c_runtime_user is not null) and (length(c_runtime_user) > 0) then \n" +
            "     begin  \n" +
            "       l_schema_name := dbms_assert.schema_name(c_runtime_user);  \n" +
            "       select count(*) into l_view_exist from sys.all_objects where object_name = 'PLSQL_GATEWAY_CONFIG' and owner = 'ORDS_METADATA' and object_type='VIEW'; \n" +
            "       if l_view_exist > 0 then \n" +
            "           execute immediate c_query_gateway_config into l_gateway_user, l_runtime_user using c_runtime_user; \n" +
            "           dbms_output.put_line('Found PLSQL Gateway User = ' || l_gateway_user || ' l_runtime_user=' || l_runtime_user); \n" +
            "       end if; \n" +
            "     exception \n" +
            "       when no_data_found then \n" +
            "         null; \n" +
            "       when others then \n" +
            "         dbms_output.put_line('Checking ORDS_METDATA.PLSQL_GATEWAY_CONFIG, ' || sqlerrm); \n" +
            "     end; \n" +
            "   end if; \n" +
            "   execute immediate c_select_ver_query into l_db_product, l_db_version;  \n" +
            "   for row in (select property_name, property_value from database_properties where upper(property_name) \n" +
            "       in ('DEFAULT_PERMANENT_TABLESPACE', 'DEFAULT_TEMP_TABLESPACE')) \n" +
            "   loop \n" +
            "     if row.property_name = 'DEFAULT_PERMANENT_TABLESPACE' then \n" +
            "       def_perm_tbs := row.property_value; \n" +
            "     elsif row.property_name = 'DEFAULT_TEMP_TABLESPACE' then \n" +
            "       def_temp_tbs := row.property_value; \n" +
            "      end if; \n" +
            "   end loop; \n" +
            "   begin \n" +
            "     execute immediate 'select tablespace_name from dba_tablespaces where tablespace_name = ''SYSAUX''' into def_perm_sysaux; \n" +
            "   exception \n" +
            "     when others then \n" +
            "       null; \n" +
            "   end; \n" +
            "   select count(*) into l_view_exist from sys.all_objects where object_name = 'DBA_ORDS_SCHEMAS' and owner = 'ORDS_METADATA' and object_type='VIEW';  \n" +
            "   if l_view_exist > 0  then  \n" +
            "     begin  \n" +
            "       execute immediate c_list_schemas into l_list_schemas;  \n" +
            "       execute immediate c_count_schemas into l_count_schemas;  \n" +
            "     exception   \n" +
            "     when no_data_found then  \n" +
            "       null;  \n" +
            "     when others then  \n" +
            "       dbms_output.put_line('Checking ORDS_METDATA.ORDS_SCHEMAS, ' || sqlerrm);  \n" +
            "     end;  \n" +
            "   end if;  \n" +
            "   ? := l_version; \n" +
            "   ? := l_err; \n" +
            "   ? := l_total_users; \n" +
            "   ? := l_version_view_exists; \n" +
            "   ? := l_version_origin_con_id; \n" +
            "   ? := l_ords_schema; \n" +
            "   ? := l_public_user; \n" +
            "   ? := l_common_ords_schema; \n" +
            "   ? := l_common_pub_user; \n" +
            "   ? := l_tbs_def_ords_schema; \n" +
            "   ? := l_tbs_tmp_ords_schema; \n" +
            "   ? := l_tbs_def_pub_user; \n" +
            "   ? := l_tbs_tmp_pub_user; \n" +
            "   ? := l_is_root; \n" +
            "   ? := l_appl_name; \n" +
            "   ? := l_apex_version; \n" +
            "   ? := l_apex_public_user; \n" +
            "   ? := l_gateway_user; \n" +
            "   ? := l_runtime_user; \n" +
            "   ? := l_db_product; \n" +
            "   ? := l_db_version; \n" +
            "   ? := l_db_name; \n" +
            "   ? := def_perm_tbs; \n" +
            "   ? := def_temp_tbs; \n" +
            "   ? := def_perm_sysaux; \n" +
            "   ? := l_list_schemas; \n" +
            "   ? := l_count_schemas; \n" +
            "   ? := l_db_domain; \n" +
            " end; \n";
    /**
     * Substituted when the session user is ORDS_PUBLIC_USER. It reads all_users, which has no
     * tablespace columns, so the four tablespace outputs keep their empty initial values and no
     * application name is looked up.
     */
    private static final String PUBLIC_USER_FOR_LOOP = 
            "      for c1 in (select username, common from sys.all_users \n" +
            "                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER')) \n" +
            "      loop \n" +
            "        if (c1.username = 'ORDS_METADATA') then \n" +
            "          l_common_ords_schema := c1.common; \n" +
            "          l_ords_schema := c1.username; \n" +
            "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n" +
            "          l_common_pub_user := c1.common; \n" +
            "          l_public_user := c1.username; \n" +
            "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'APEX_PUBLIC_USER') then \n" +
            "          l_apex_public_user := c1.username; \n" +
            "        end if; \n" +
            "      end loop; \n";
    /**
     * Substituted for every other session user and needs read access to dba_users. It also fills
     * the tablespaces and, on releases after 12.1 (version above 12, or 12 with release above 1),
     * the ORDS application name. Any failure of that lookup leaves the name empty.
     */
    private static final String SYS_FOR_LOOP = 
            "      for c1 in (select username, common, default_tablespace, temporary_tablespace from sys.dba_users \n" +
            "                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER')) \n" +
            "      loop \n" +
            "        if (c1.username = 'ORDS_METADATA') then \n" +
            "          l_common_ords_schema := c1.common; \n" +
            "          l_ords_schema := c1.username; \n" +
            "          l_tbs_def_ords_schema := c1.default_tablespace; \n" +
            "          l_tbs_tmp_ords_schema := c1.temporary_tablespace; \n" +
            "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n" +
            "          l_common_pub_user := c1.common; \n" +
            "          l_public_user := c1.username; \n" +
            "          l_tbs_def_pub_user := c1.default_tablespace; \n" +
            "          l_tbs_tmp_pub_user := c1.temporary_tablespace; \n" +
            "          l_total_users := l_total_users + 1; \n" +
            "        elsif (c1.username = 'APEX_PUBLIC_USER') then \n" +
            "          l_apex_public_user := c1.username; \n" +
            "        end if; \n" +
            "      end loop; \n" +
            "      if (sys.dbms_db_version.version > 12) or (sys.dbms_db_version.version = 12 and sys.dbms_db_version.release > 1) then \n" +
            "        begin \n" +
            "          execute immediate 'select app_name from sys.dba_applications where app_name = ''ORDS'' ' into l_appl_name; \n" +
            "        exception \n" +
            "          when others then \n" +
            "            null; \n" +
            "        end; \n" +
            "      end if; \n";
    /**
     * Exact open_mode strings from v$containers. The mode checks use equals, so case and spacing
     * must match what the view returns.
     */
    private static final String READ_WRITE = "READ WRITE";
    private static final String READ_ONLY = "READ ONLY";
    private static final String MIGRATE = "MIGRATE";
    private static final String MOUNTED = "MOUNTED";
    /**
     * Forces a mounted PDB open read write in restricted mode on all instances, so
     * containersORDSVersion can query it before CLOSE_FORCE closes it again.
     */
    private static final String OPEN_READ_WRITE_RESTRICTED= " open read write restricted force instances=all";
    /**
     * The YES/NO text that the common-user flags, the application flags and l_is_root take in the
     * query results.
     */
    private static final String NO = "NO";
    private static final String YES = "YES";
    private static final Log LOG = Log.get(CdbPdbInfo.class);

    /**
     * Connects as the DB admin user and gets the parameters.
     */
    protected Map<String,String> adminGetParameters(CommandConsole console, Map<String,String> installParams, Configuration conf) throws Exception {

        // Shows the connect message and is not auto-install mode, so the first attempt uses the
        // sys.user and sys.password parameters and prompting starts only on a retry.
        return adminGetParameters(console, installParams, conf, true, false);
    }

    /**
     * Connects as the DB admin user and gets the parameters. In interactive mode 
     * the user is prompted again after an invalid password.
     */
    protected Map<String,String> adminGetParameters(CommandConsole console, Map<String,String> installParams, 
            Configuration conf, boolean showConnectMsg, boolean isAutoInstall) throws Exception {

        Map<String, String> schemaParams = null;
        // db.url and conn.factory.type are layered over installParams, so the connection helpers
        // and error messages read one combined map. autoInstallGetParameters calls this with a
        // null conf.
        String dbUrl = UserConnect.getDBUrl(conf, installParams);
        String moniker = UserConnect.getConnectionFactoryType(conf, installParams).moniker();
        Map<String, String> connParams = 
                Immutables.maps().builder()
                    .add(installParams)
                    .add("db.url", dbUrl)
                    .add("conn.factory.type", moniker)
                    .build();

        // Setup and Install command prompts for DB Admin User and Password - this could be SYS with the 
        // SYSDBA connect option or if the JDBC connection fails, ask for the DB Admin User and Password. 
        int totalInvalidPwd = 0;
        // Set as soon as a non-null connection exists. A later SQLException from verifyDbInfo or
        // getParameters is then logged as a connection failure only when its code is 1017 or
        // 12514, though it is still rethrown.
        boolean connected = false;
        boolean interactive = InstallUtils.isInteractiveMode(connParams);
        Prompt adminUserPrompt = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
            .instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER"))
            .build();

        String username =  null;
        String password = null;
        // Auto-install callers arrive after a bequeath attempt has failed, so they are prompted at
        // once. Other callers first try the supplied credentials and are prompted only on a retry.
        boolean firstTimePrompt = isAutoInstall ? false : true;
        try {
            // At most three attempts. Only an interactive 1017 (ORA-01017, invalid
            // username/password) loops back. The count check lets that happen twice (0 to 1, then
            // 1 to 2); a third 1017 sees 2 + 1 > 2 and throws. Non-interactive runs make exactly
            // one attempt, because tryAgain never becomes true for them.
            while(!connected && totalInvalidPwd <= 2) {
                if(interactive && !firstTimePrompt) {
                    username = adminUserPrompt.prompt(console);
                    // checkUsername normalises both prompted and supplied names before connecting,
                    // so both paths pass the same form to getConnection.
                    username = UserConnect.checkUsername(username);
                    Prompt adminPasswordPrompt = Prompt.builder()
                        .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username),
                                     Prompt.Type.TRANSIENT_PASSWORD)
                        .build();
                    password = adminPasswordPrompt.prompt(console);
                } else {
                    username = connParams.get("sys.user");
                    username = UserConnect.checkUsername(username);
                    password = connParams.get("sys.password");
                    firstTimePrompt = false;
                }

                // The connection closes when this block ends, right after getParameters returns,
                // so subclasses must finish all database work inside that call.
                try ( Connection conn = UserConnect.getConnection(console, conf, connParams, username, password, showConnectMsg); ) {
                    // This InstallerException is not a SQLException, so it skips the retry
                    // handling below and leaves the method directly.
                    if (conn == null) {
                        String errMsg = SetupMessages.format("ERR_CONN_FAILED", username,  connParams.get("db.url"), "");
                        LOG.warning(errMsg);
                        throw new InstallerException(errMsg);
                    }
                    connected = true;
                    // Here autoInstall is false, so verifyDbInfo resolves a service name only when
                    // the parameters carry bequeath-connect=true. It throws for a 12c root session
                    // that is not SYS with SYSDBA.
                    Map<String, String> dbInfoMap = verifyDbInfo(conn, connParams);
                    // Adds the session details and the credentials that opened this connection, so
                    // getParameters sees the prompted values and not only those originally
                    // supplied.
                    Map<String, String> userInfoParams = // merge local map and conn options    
                            Immutables.maps().builder()
                                  .add(connParams)
                                  .add(dbInfoMap)
                                  .add("sys.user", username)
                                  .add("sys.password", password)
                                  .build();
                    schemaParams = getParameters(conn, userInfoParams);
                } catch (SQLException se) {
                    boolean tryAgain = false;
                    String errMsg = null;
                    int errCode = 0;
                    // Walks the chained exceptions and stops at the first code of 1017, 1031 or
                    // 1403. If none matches, errCode holds the last code in the chain; for example
                    // a chain of 17002 then 1017 yields 1017.
                    for (SQLException sqlEx = se; sqlEx != null; sqlEx = sqlEx.getNextException()) {
                        errCode = sqlEx.getErrorCode();
                        if(errCode == 1017 || errCode == 1031 || errCode == 1403) {
                            break;
                        }
                    }
                    // Only the invalid-password code retries, and only interactively. The message
                    // is printed untranslated with a try-again suffix, and the loop prompts again.
                    if(interactive && errCode == 1017) {     
                        if(totalInvalidPwd + 1 <= 2) {
                            errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
                            console.println(Translatables.notTranslatable(errMsg));
                            ++totalInvalidPwd;
                            tryAgain = true;
                        }
                    }
                    if(!tryAgain) {
                        // A failure before connecting, or a credential or 12514 error, is logged
                        // with the user and URL. Every non-retried SQLException is then rethrown
                        // wrapped in an InstallerException.
                        if(errCode == 1017 || errCode == 12514 || !connected) {
                            errMsg = SetupMessages.format("ERR_CONN_FAILED", username,  connParams.get("db.url"), se.getMessage());
                            LOG.severe(errMsg);
                        }
                        throw new InstallerException(se);
                    }
                }        
            }
        } finally {
            // Drops this method's reference to the password on every exit, successful or not.
            password = null;
        }
        return schemaParams;
    }

    /**
     * Gets the parameters through a bequeath connection.
     */
    protected Map<String, String> bequeathAdminGetParameters(oracle.dbtools.plugin.api.logging.Log log, Map<String, String> installParams) throws Exception {

        // Unlike autoInstallGetParameters, this path calls verifyDbInfo without the auto-install
        // flag. A service name is therefore resolved only if installParams has
        // bequeath-connect=true, and host, IP address and domain are not collected.
        Map<String, String> schemaParams = null;
        try (Connection conn = BequeathConnect.builder(log)
                .connectionParameters(installParams)
                .build()
                .getBequeathConnection()) {
            // A null bequeath connection is treated as a failure at once; there is no credential
            // fallback on this path.
            if (conn == null) {
                throw new InstallerException(SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", "The connection is null"));
            }
            Map<String, String> dbInfoMap = verifyDbInfo(conn, installParams);
            Map<String, String> userInfoParams = // merge local map and conn options    
                    Immutables.maps().builder()
                          .add(installParams)
                          .add(dbInfoMap)
                          .build();
            schemaParams = getParameters(conn, userInfoParams);
        } catch(Exception e) {
            throw e;
        }
        return schemaParams;
    }

    /**
     * Auto Install Get Parameters. Tries a bequeath connection first and, 
     * in interactive mode, falls back to the admin user prompts.
     */
    protected Map<String, String> autoInstallGetParameters(CommandConsole console, oracle.dbtools.plugin.api.logging.Log log, Map<String, String> installParams) throws Exception {

        // The result is null only when the method neither throws nor reaches a successful bequeath
        // run; interactive mode then fills it from adminGetParameters.
        Map<String, String> schemaParams = null;
        boolean interactive = InstallUtils.isInteractiveMode(installParams);
        // Set only when verifyDbInfo throws an InstallerException. The outer catch uses it to
        // decide which errors may fall back to prompting.
        boolean isDbInfoError = false; 
        // The bequeath builder's own connecting message is suppressed because the message logged
        // below also names the PDB once verifyDbInfo has resolved it.
        try (Connection conn = BequeathConnect.builder(log)
                .connectionParameters(installParams)
                .showConnectingMsg(false)
                .build()
                .getBequeathConnection()) {

            if (conn != null) {
                // Examine DB Info for Root, PDB and PDB Service Name
                Map<String, String> dbInfoMap = null;
                try {
                    // Auto-install mode makes verifyDbInfo resolve the service name or SID, switch
                    // into the matching PDB, and record the host, IP address and domain used by
                    // verifyConnectionDetails.
                    dbInfoMap = verifyDbInfo(conn, installParams, true);
                    InstallUtils.lookValues(log, dbInfoMap, "autoInstallGetParameters dbInfoMap:");
                } catch(InstallerException e) {
                    isDbInfoError = true;
                    throw e;
                }

                // Connect Message:  
                String usePdbName = dbInfoMap.get("use.pdbname");
                // The session user reported by the database, not a configured name, is shown as
                // the admin user. A use.pdbname other than CDB$ROOT means the session was switched
                // into that PDB.
                String sessUser = dbInfoMap.get(SESSION_USER_KEY);
                String adminUser = UserConnect.checkUsername(sessUser);    
                if(usePdbName != null && !CDB_ROOT.equals(usePdbName)) {
                    log.info ("\n" + InstallCommandLineMessages.format("MSG_CONNECTING_ADMIN_PDB", adminUser, usePdbName));
                }
                else {
                    log.info ("\n" + InstallCommandLineMessages.format("MSG_CONNECTING_ADMIN", adminUser));
                }

                // Verify Connection information
                if(!verifyConnectionDetails(log, installParams, dbInfoMap)) {
                    // In interactive mode a host mismatch falls through, closing this connection
                    // and prompting for admin credentials below; otherwise it aborts.
                    if(!interactive) {
                        throw new InstallerException(InstallCommandLineMessages.get("ERR_BEQUEATH_CONN_INVALID"));
                    }
                } else {
                    // merge local map and conn options    
                    Map<String, String> userInfoParams = Immutables.maps().builder()
                          .add(installParams)
                          .add(dbInfoMap)
                          .add("bequeath-connect", "true")
                          .build();
                    // bequeath-connect=true is added so later verifyDbInfo or getDbinfo calls made
                    // with these parameters treat the connection as bequeath.
                    schemaParams = getParameters(conn, userInfoParams);
                    return schemaParams;
                }
            } else {
                // A null connection aborts only non-interactive runs; interactive runs log it at
                // fine level and fall back to prompting.
                String errMsg = SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", "The connection is null"); 
                if(!interactive) {
                    throw new InstallerException(errMsg);
                } else {
                    log.fine(errMsg);        
                }
            }
        } catch(Exception e) {
            // Every failure is fatal without interaction. Interactive runs also rethrow an
            // InstallerException raised by verifyDbInfo unless it is an AutoInstallException.
            // Anything else, such as a SQLException or an unresolved service name, leads to the
            // credential prompts.
            if(!interactive) {
                throw e;
            }
            if(isDbInfoError && !(e instanceof AutoInstallException)) {
                throw e;
            }
            log.fine("Cannot do a bequeath connection. Reason: " + e.getLocalizedMessage());        
        }
        // Fallback with a null configuration, no connect message and auto-install mode, so the
        // user is prompted from the first attempt.
        if(interactive) { 
            schemaParams = adminGetParameters(console, installParams, null, false, true);
        } 
        InstallUtils.lookValues(log, schemaParams, "autoInstallGetParameters schemaParams:");
        return schemaParams;
    }

    /**
     * Verify Hostname, IP Address and Domain Name.
     */
    private boolean verifyConnectionDetails(oracle.dbtools.plugin.api.logging.Log log, Map<String, String> installParams, Map<String, String> dbInfoMap) {

        // These three values exist only because verifyDbInfo ran in auto-install mode; on other
        // paths they would be null.
        String dbHostname = dbInfoMap.get(SERVER_HOST);
        String dbIpAddress = dbInfoMap.get(SERVER_IP_ADDRESS);
        String dbDomain = dbInfoMap.get(CON_DB_DOMAIN);

        // Get the Host, ServiceName or SID.
        Map<String,String> connMap = getConnDetails(installParams);
        // The host comes from the same parsed connection details that verifyDbInfo used for the
        // service name or SID. verifyhostname makes the actual comparison.
        String hostname = connMap.get("db.hostname");
        InstallUtils.lookValues(log, connMap, "verifyConnectionDetails connMap:");

        return InteractiveConnectionDetails.verifyhostname(dbHostname, dbIpAddress, dbDomain, hostname);
    }

    /**
     * Template method for subclasses to get the parameters.
     */
    protected Map<String, String> getParameters(Connection conn, Map<String,String> installParams) throws Exception {
        // Default hook, returning an empty map. It receives an open connection that may already be
        // switched into a PDB, together with the merged session details and install parameters.
        return Maps.empty();
    }

    /**
     * Determine if an operation can be done on a PDB.  If there is any inconsistency 
     * with the ORDS_PUBLIC_USER and ORDS_METADATA schema in the root, the operation 
     * will not be allowed in the PDB.
     * @param pdbName - is not the same as the current container
     * @param installerType - install, upgrade or restart.  
     */
    protected boolean allowToProcessORDSInPDB(Connection conn, String pdbName, String prodVer, String installerType) throws Exception {
        // Decision table from the root's ORDS users. Neither user: allowed. Only ORDS_PUBLIC_USER:
        // allowed. Both: allowed only when the root schema version matches prodVer under
        // sameVersionJuilianDay; otherwise a warning is logged for install or upgrade and the
        // result is false. Only ORDS_METADATA: false.
        boolean allow = false;
        // The session leaves the PDB here, and the finally block below switches back to pdbName
        // whether the check succeeds or throws.
        try(Statement alterStmt = ((OracleConnection)conn).createStatement()) {

            // Switch to CDB$ROOT
            alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);

            // Runs in CDB$ROOT. If the root has ORDS_METADATA but its version view cannot be read,
            // the block raises and this method throws.
            try (CallableStatement callStmt = conn.prepareCall(GET_ORDS_USER_INFO)) {
                callStmt.registerOutParameter(1, java.sql.Types.VARCHAR);
                callStmt.registerOutParameter(2, java.sql.Types.VARCHAR);
                callStmt.registerOutParameter(3, java.sql.Types.VARCHAR);
                callStmt.registerOutParameter(4, java.sql.Types.VARCHAR);
                callStmt.registerOutParameter(5, java.sql.Types.VARCHAR);
    
                callStmt.execute();
                String schemaVersion = callStmt.getString(1);
                String pubUser =  callStmt.getString(2);
                String ordsSchema =  callStmt.getString(3);
    
                // Determine if the ORDS_PUBLIC_USER and ORDS_METADATA schema information is 
                // consistent and the schema version is equal to the product version.
                if(NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    allow = true;
                }
                else if( !NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    allow = true; 
                }
                else if( !NullOrEmpty.nullOrEmpty(pubUser) && !NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    // An empty version, or any mismatch, refuses. The warning message key depends
                    // on installerType; other types such as restart get no warning.
                    if(!NullOrEmpty.nullOrEmpty(schemaVersion) && sameVersionJuilianDay(prodVer, schemaVersion)) {
                        allow = true;
                    }
                    else if("install".equals(installerType)) {
                        String warnMsg = SetupMessages.format("ERR_INSTALL_PDB_VER_DIFFER", pdbName, schemaVersion, prodVer);
                        LOG.warning(warnMsg);
                    }
                    else if("upgrade".equals(installerType)) {
                        String warnMsg = SetupMessages.format("ERR_UPGRADE_PDB_VER_DIFFER", pdbName, schemaVersion, prodVer);
                        LOG.warning(warnMsg);
                    }
                }
                LOG.fine(" ordsSchemaVer=" + schemaVersion + " pubUser=" + pubUser + " ordsSchema=" + ordsSchema + " pdbName=" + pdbName + " prodVer=" + prodVer);
            }
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            // Revert back to the PDB
            String sql = ALTER_SET_CONTAINER_SQL + InstallUtils.enquote(pdbName);
            // Failure to return to the PDB is only logged, so the session can stay in CDB$ROOT
            // when this method returns.
            try(Statement revertContainer = ((OracleConnection)conn).createStatement()) {
                revertContainer.executeUpdate(sql);
            } catch(Exception e) {
                LOG.warning(e.getLocalizedMessage());
            }
        }
        return allow;
    }

    /**
     * Checks if there are any Application Containers that will be skipped within 
     * the operation and warns the user that they will not be processed.
     */
    protected void checkAppContainers(List<String> appCons, String processType) {

        // An empty list logs nothing. A null list would throw here, so callers pass an empty list
        // when there is nothing to report.
        if(appCons.size() == 0) return;

        StringBuilder appConNames = new StringBuilder();
        // Joins names with commas and no spaces; for example PDB_A and PDB_B give "PDB_A,PDB_B".
        for(int i = 0; i < appCons.size(); i++) {
            if(i == 0) {
                appConNames.append(appCons.get(i));
            }
            else {
                appConNames.append(",").append(appCons.get(i));
            }
        }

        // Singular or plural message key depending on the count. The follow-up text depends on
        // processType; install, upgrade and any unlisted type share the same text.
        String key = appCons.size() == 1 ?  "PDB_APP_CON_NAME" : "PDBS_APP_CON_NAMES";
        String msg = SetupMessages.format(key, appConNames.toString());
        String docMsg = null;
        switch(processType) {
            case "install":
                docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
                break;
            case "uninstall":
                docMsg = SetupMessages.get("APP_CON_DOC_UNINSTALL");
                break;
            case "upgrade":
                docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
                break;
            case "validate":
                docMsg = SetupMessages.get("APP_CON_DOC_VALIDATE");
                break;
            default:
                docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
                break;
        }
        // Written to the console log as a warning only; the listed application containers are
        // still left out by isApplicationContainer in the processing methods.
        msg += "\n" + docMsg + "\n";
        LOG.console(msg);
    }

    /**
     * Get the Container ORDS Version Information.
     */
    protected Map<String, Map<String, String>> containersORDSVersion(Connection conn, 
            Map<String, Map<String, String>> containers, Map<String, String> pdbOptions, String sessUser) throws Exception {

        // Passes no runtime user, so the gateway user and runtime user values come back empty for
        // every container.
        return containersORDSVersion(conn, containers, pdbOptions, sessUser, null);
    }

    /**
     * Get the Container ORDS Version Information.  Switches into each container,
     * opening closed PDBs when requested, and gets the ORDS information.
     */
    protected Map<String, Map<String, String>> containersORDSVersion(Connection conn, 
            Map<String, Map<String, String>> containers, Map<String, String> pdbOptions, 
            String sessUser, String runtimeUser) throws Exception {

        // pdb.open.asneeded parses to false when absent. The read-write set always contains
        // PDB$SEED and holds upper-case names, so it is matched against
        // containerName.toUpperCase().
        boolean pdbOpenAsNeeded = Boolean.parseBoolean(pdbOptions.get("pdb.open.asneeded"));
        Set<String> pdbsOpenReadWrite = getPdbsOpenReadWrite(pdbOptions.get("pdb.open.readwrite"));
        // With a single entry, such as the NON_CDB map from getNonCdbInfo, the session is never
        // switched and the query runs in whatever container the connection already uses. alterStmt
        // is then null, which try-with-resources allows, and every use of it is guarded by
        // useAlterStmt.
        boolean useAlterStmt = containers.size() > 1;
        StringBuilder errMsg = new StringBuilder();
        String userRuntime = runtimeUser == null ? "" : runtimeUser;

        // Progress output: one dot per container entry, with a newline once the loop finishes
        // successfully.
        Console console = Console.instance();
        if(console != null) {
            console.format("%n%s", SetupMessages.getString("RETRIEVE_INFO"));
        }
        ImmutableMap.Builder<String, Map<String,String>> processContainers = Immutables.maps().<String, Map<String,String>>builder();
        // The call is prepared once, with the loop variant chosen by the session user, and
        // re-executed in each container after the session switches into it.
        try(Statement alterStmt = useAlterStmt ? ((OracleConnection)conn).createStatement() : null; 
            CallableStatement callStmt = conn.prepareCall(getSqlOrdsVersion(sessUser));) {

            LOG.fine("containersORDSVersion, runtimeUser=" + runtimeUser + " sessUser=" + sessUser);
            LOG.fine("\n" + getSqlOrdsVersion(sessUser) + "\n");
            for(String containerName: containers.keySet()) {

                if(console != null) {
                    console.format(".");
                }
                ImmutableMap.Builder<String,String> values = Immutables.maps().<String, String>builder();
                Map<String,String> params = containers.get(containerName);
                // Null entries and application containers are skipped without any result entry, so
                // the returned map can have fewer keys than the input.
                if(params == null) continue;
                if(isApplicationContainer(params)) continue;

                values.add(params);
                String mode = params.get(CON_MODE);
                // For example, a MOUNTED pdb2 is queried only when pdb.open.asneeded is true or
                // PDB2 is in pdb.open.readwrite. PDB$SEED qualifies whenever it is MOUNTED. Other
                // modes, READ ONLY included, are queried as they are and never opened.
                boolean processClosedPdb = !NullOrEmpty.nullOrEmpty(mode) && 
                        mode.equals(MOUNTED) && 
                        (pdbOpenAsNeeded || pdbsOpenReadWrite.contains(containerName.toUpperCase()));

                if(!NullOrEmpty.nullOrEmpty(mode) && mode.equals(MOUNTED) && !processClosedPdb) {
                    continue;
                }

                // The open is issued from CDB$ROOT, and the PDB stays open in restricted mode only
                // until the close after its results are stored.
                if(useAlterStmt && processClosedPdb) {
                    alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);
                    String openSql = ALTER_PLUGGABLE_DATABASE + InstallUtils.enquote(containerName) + OPEN_READ_WRITE_RESTRICTED;
                    alterStmt.executeUpdate(openSql);
                }

                if(useAlterStmt) {
                    String connectSql = ALTER_SET_CONTAINER_SQL + InstallUtils.enquote(containerName);
                    alterStmt.executeUpdate(connectSql);
                }

                LOG.fine(" setting runtimeUser: " + userRuntime);
                // The runtime-user bind is set again for each execution. With no runtime user an
                // empty string is bound, and the PL/SQL's not-null and length check then skips the
                // gateway lookup.
                callStmt.setString(1, userRuntime);
                // Positions 2 to 29 must match, in order, the '? :=' assignments at the end of
                // GET_ORDS_VERSION_SQL; position 1 is the input bind set above.
                callStmt.registerOutParameter(2, java.sql.Types.VARCHAR);         //  version
                callStmt.registerOutParameter(3, java.sql.Types.INTEGER);         //  errNum
                callStmt.registerOutParameter(4, java.sql.Types.INTEGER);         //  total ORDS users: 0, 1, 2
                callStmt.registerOutParameter(5, java.sql.Types.INTEGER);         //  ORDS version exists
                callStmt.registerOutParameter(6, java.sql.Types.INTEGER);         //  origin_con_id for ORDS_VERSION View

                callStmt.registerOutParameter(7, java.sql.Types.VARCHAR);         //  ords schema
                callStmt.registerOutParameter(8, java.sql.Types.VARCHAR);         //  ords pub user
                callStmt.registerOutParameter(9, java.sql.Types.VARCHAR);         //  common ords schema
                callStmt.registerOutParameter(10, java.sql.Types.VARCHAR);        //  common ords pub user

                callStmt.registerOutParameter(11, java.sql.Types.VARCHAR);        //  schema default tbs
                callStmt.registerOutParameter(12, java.sql.Types.VARCHAR);        //  schema temporary tbs
                callStmt.registerOutParameter(13, java.sql.Types.VARCHAR);        //  pub user default tbs
                callStmt.registerOutParameter(14, java.sql.Types.VARCHAR);        //  pub user temporary tbs

                callStmt.registerOutParameter(15, java.sql.Types.VARCHAR);        //  isRoot
                callStmt.registerOutParameter(16, java.sql.Types.VARCHAR);        //  application container name
                callStmt.registerOutParameter(17, java.sql.Types.VARCHAR);        //  apex release
                callStmt.registerOutParameter(18, java.sql.Types.VARCHAR);        //  apex public user
                callStmt.registerOutParameter(19, java.sql.Types.VARCHAR);        //  gateway user
                callStmt.registerOutParameter(20, java.sql.Types.VARCHAR);        //  runtime user

                callStmt.registerOutParameter(21, java.sql.Types.VARCHAR);        //  DB product
                callStmt.registerOutParameter(22, java.sql.Types.VARCHAR);        //  DB version
                callStmt.registerOutParameter(23, java.sql.Types.VARCHAR);        //  DB NAME
                callStmt.registerOutParameter(24, java.sql.Types.VARCHAR);        //  DEFAULT_PERMANENT_TABLESPACE
                callStmt.registerOutParameter(25, java.sql.Types.VARCHAR);        //  DEFAULT_TEMP_TABLESPACE
                callStmt.registerOutParameter(26, java.sql.Types.VARCHAR);        //  SYSAUX
                callStmt.registerOutParameter(27, java.sql.Types.VARCHAR);        //  LIST SCHEMAS
                callStmt.registerOutParameter(28, java.sql.Types.INTEGER);        //  COUNT SCHEMAS
                callStmt.registerOutParameter(29, java.sql.Types.VARCHAR);        //  DB DOMAIN
                    
                callStmt.execute();

                String version = callStmt.getString(2);
                int errNum = callStmt.getInt(3);
                int versionViewExists = callStmt.getInt(5);

                String ordsSchema =  callStmt.getString(7);
                String pubUser =  callStmt.getString(8);
                String commonOrdsSchema =  callStmt.getString(9);
                String commonPubUser =  callStmt.getString(10);
                String schemaDefTbs =  callStmt.getString(11);
                String schemaTmpTbs =  callStmt.getString(12);
                String pubUserDefTbs =  callStmt.getString(13);
                String pubUserTmpTbs =  callStmt.getString(14);
                String isRoot = callStmt.getString(15);
                String appName = callStmt.getString(16);

                String apexRelease = callStmt.getString(17);
                String apexPublicUser = callStmt.getString(18);
                String gatewayUser = callStmt.getString(19);
                String rtUser = callStmt.getString(20);

                String dbProduct = callStmt.getString(21);
                String dbVersion = callStmt.getString(22);
                String dbName = callStmt.getString(23);
                String dbDefPermTbs = callStmt.getString(24);
                String dbDefTempTbs = callStmt.getString(25);
                String dbSysAuxPermTbs = callStmt.getString(26);

                String listSchemas = callStmt.getString(27);
                int countSchemas = callStmt.getInt(28);
                String dbDomain = callStmt.getString(29);

                LOG.fine("containersORDSVersion(), dbName: " + dbName + " version: " + version + " ordsSchema: " + 
                        ordsSchema + " ordsPubUser: " + pubUser + " gatewayUser: " + gatewayUser + 
                        " commonSchema: " + commonOrdsSchema + " commonPubUser: " + commonPubUser + 
                        " versionViewExists: " + versionViewExists +
                        " appName: " + appName + " errNum:" + errNum + " apexRelease: " + apexRelease + " gotten runtimeUser: " + rtUser + " dbProduct: " + dbProduct + 
                        " dbVersion: " + dbVersion + " dbDefPermTbs: " + dbDefPermTbs + " dbDefTempTbs: " + dbDefTempTbs + " dbSysAuxPermTbs:" + dbSysAuxPermTbs + 
                        " dbDomain: " + dbDomain);

                // Normalising nulls to empty strings lets callers read every key without null
                // checks. The version stays "UNKNOWN" when the ORDS schema exists but its version
                // could not be read.
                values.add(CON_ORDS_VERSION, NullOrEmpty.nullOrEmpty(version) ? "" : version); 
                values.add(CON_SCHEMA_DEF_TBS, NullOrEmpty.nullOrEmpty(schemaDefTbs) ? "" : schemaDefTbs);
                values.add(CON_SCHEMA_TMP_TBS, NullOrEmpty.nullOrEmpty(schemaTmpTbs) ? "" : schemaTmpTbs);
                values.add(CON_PUB_USER_DEF_TBS, NullOrEmpty.nullOrEmpty(pubUserDefTbs) ? "" : pubUserDefTbs);
                values.add(CON_PUB_USER_TMP_TBS, NullOrEmpty.nullOrEmpty(pubUserTmpTbs) ? "" : pubUserTmpTbs);
                values.add(CON_APP_NAME, NullOrEmpty.nullOrEmpty(appName) ? "" : appName);

                values.add(CON_APEX_RELEASE, NullOrEmpty.nullOrEmpty(apexRelease) ? "" : apexRelease);
                values.add(CON_APEX_PUBLIC_USER, NullOrEmpty.nullOrEmpty(apexPublicUser) ? "" : apexPublicUser);
                values.add(CON_PROXIED_GATEWAY_USER, NullOrEmpty.nullOrEmpty(gatewayUser) ? "" : gatewayUser);
                values.add(CON_RUNTIME_USER, NullOrEmpty.nullOrEmpty(rtUser) ? "" : rtUser);

                values.add(CON_DB_PRODUCT, NullOrEmpty.nullOrEmpty(dbProduct) ? "" : dbProduct);
                values.add(CON_DB_VERSION, NullOrEmpty.nullOrEmpty(dbVersion) ? "" : dbVersion);
                values.add(CON_NAME_KEY, NullOrEmpty.nullOrEmpty(dbName) ? "" : dbName);
                values.add(CON_DB_DEF_PERM_TBS_KEY, NullOrEmpty.nullOrEmpty(dbDefPermTbs) ? "" : dbDefPermTbs);
                values.add(CON_DB_DEF_TEMP_TBS_KEY, NullOrEmpty.nullOrEmpty(dbDefTempTbs) ? "" : dbDefTempTbs);
                values.add(CON_DEF_PERM_TBS_KEY, NullOrEmpty.nullOrEmpty(dbSysAuxPermTbs) ? "" : dbSysAuxPermTbs);

                values.add(CON_LIST_SCHEMAS, NullOrEmpty.nullOrEmpty(listSchemas) ? "" : listSchemas);
                // l_count_schemas starts at 0, so a container without DBA_ORDS_SCHEMAS stores "0".
                values.add(CON_COUNT_SCHEMAS, String.valueOf(countSchemas));
                values.add(CON_DB_DOMAIN, NullOrEmpty.nullOrEmpty(dbDomain) ? "" : dbDomain);

                String err = null;
                // Classification by which users exist. Neither gives NONE. Both, with a version
                // view, map the YES/NO common flags: YES/YES gives common schema, public YES with
                // schema NO gives local schema, NO/NO gives local user; any other pair is an
                // invalid install. Only the public user is valid solely in the root as a common
                // user. Only the schema is always an error.
                if(NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    values.add(CON_ORDS_INSTALL_TYPE, ORDS_NOT_INSTALLED);
                }
                else if( !NullOrEmpty.nullOrEmpty(pubUser) && !NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    // Both users present but no ORDS_VERSION view stores no type here. Outside the
                    // root the PL/SQL then reports errNum 100, which becomes ERR_MISSING_VERSION
                    // below; in the root the container is left without an install type.
                    if(versionViewExists > 0) {
                        if(YES.equals(commonPubUser) && YES.equals(commonOrdsSchema)) {
                            values.add(CON_ORDS_INSTALL_TYPE, COMMON_USER_COMMON_SCHEMA); 
                        }
                        else if(YES.equals(commonPubUser) && NO.equals(commonOrdsSchema)) {
                            values.add(CON_ORDS_INSTALL_TYPE, COMMON_USER_LOCAL_SCHEMA); 
                        }
                        else if(NO.equals(commonPubUser) && NO.equals(commonOrdsSchema)) {
                            values.add(CON_ORDS_INSTALL_TYPE, LOCAL_USER_LOCAL_SCHEMA); 
                        }
                        else {
                            err = SetupMessages.format("ERR_INVALID_ORDS_INSTALL", 
                                    pubUser, commonPubUser, ordsSchema, commonOrdsSchema);
                        }
                    }
                }
                else if( !NullOrEmpty.nullOrEmpty(pubUser) && NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    if(YES.equals(isRoot) && YES.equals(commonPubUser)) {
                        values.add(CON_ORDS_INSTALL_TYPE, COMMON_USER); 
                    }
                    else {
                        err = SetupMessages.getString("ERR_MISSING_ORDS_METADATA");
                    }
                }
                else if(NullOrEmpty.nullOrEmpty(pubUser) && !NullOrEmpty.nullOrEmpty(ordsSchema)) {
                    err = SetupMessages.getString("ERR_MISSING_PUBLIC_USER");
                }

                // The PL/SQL code 100 is reported only when no classification error was found, so
                // a more specific message takes precedence.
                if(errNum == 100 && NullOrEmpty.nullOrEmpty(err)) {
                    err = SetupMessages.getString("ERR_MISSING_VERSION");
                }
                if(err != null) {
                    String name = containerName;
                    // The container names NON_CDB and ORDS_PUBLIC_USER get the bare message.
                    // CDB$ROOT gets the root prefix, and every other name gets the PDB prefix with
                    // the name filled in.
                    if("ORDS_PUBLIC_USER".equals(name) || NON_CDB.equals(name)) {
                        values.add(CON_ERROR_MSG, err);
                    }
                    else {
                        if(CDB_ROOT.equals(name)) {
                            values.add(CON_ERROR_MSG, SetupMessages.format("CON_ROOT_MSG", name, err));
                        }
                        else {
                            values.add(CON_ERROR_MSG, SetupMessages.format("CON_PDB_MSG", name, err));
                        }
                    }
                    errMsg.append(values.get(CON_ERROR_MSG)).append("\n");
                    // Error cases never stored a type earlier, so UNKNOWN is the only install type
                    // recorded for them.
                    values.add(CON_ORDS_INSTALL_TYPE, UNKNOWN);
                }
                // Containers with errors are still returned, and the collected errors are logged
                // only at fine level, so callers must check CON_ERROR_MSG or an UNKNOWN type
                // themselves.
                processContainers.add(containerName, values.build());
                // The close must also be issued from the root, so the session switches back before
                // closing the PDB that was opened for this pass.
                if(useAlterStmt && processClosedPdb) {
                    alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);
                    String closeSql = ALTER_PLUGGABLE_DATABASE + InstallUtils.enquote(containerName) + CLOSE_FORCE;
                    alterStmt.executeUpdate(closeSql);
                }
            }
            // Leaves the session in CDB$ROOT after a multi-container pass, whatever container it
            // started in.
            if(useAlterStmt) {
                alterStmt.executeUpdate(ALTER_SET_CONTAINER_SQL + CDB_ROOT);
            }
            if(errMsg.length() > 0) {
                LOG.fine(errMsg.toString());
            }
            if(console != null) {
                console.format("%n");
            }
        }
        catch(SQLException e) {
            // A SQL failure is not caught per container, so the session stays in the last
            // container entered and any PDB opened for the pass stays open. Non-SYS sessions also
            // log the admin-privilege hint before the exception propagates.
            if(!isSysUser(sessUser)) {
                LOG.severe(InstallCommandLineMessages.getString("ERR_ADMIN_PRIV"));
            }
            throw e;
        }
        return processContainers.build();
    }

    /**
     * Must be 2 elements in passed in.
     */
    protected String formatContainerInfo(String name, String value1, String value2) {

        // Builds name^value1^value2, with value2 replaced by "null" when empty. For example
        // ("PDB1", "READ WRITE", null) gives "PDB1^READ WRITE^null". value1 is appended as given.
        StringBuilder fmt = new StringBuilder();
        fmt.append(name).append("^").append(value1).append("^");
        if(!NullOrEmpty.nullOrEmpty(value2)) {
            fmt.append(value2);
        }
        else {
            fmt.append("null");
        }
        return fmt.toString();
    }

    /**
     * Must be 3 elements in passed in.
     */
    protected String formatContainerInfo(String name, String value1, String value2, String value3) {
        // Same layout with a third value; value2 and value3 fall back to NULL_STR, value1 is
        // appended as given.
        StringBuilder fmt = new StringBuilder();
        String val2 = !NullOrEmpty.nullOrEmpty(value2) ?  value2 : NULL_STR;
        String val3 = !NullOrEmpty.nullOrEmpty(value3) ?  value3 : NULL_STR;
        fmt.append(name).append("^").append(value1).append("^").append(val2).append("^").append(val3);
        return fmt.toString();
    }

    /**
     * Format a String with a variable # of arguments.
     */
    protected String formatTablespaceInfo(String name, String... values) {

        // Appends '^' and each value in turn, so ("PDB1", "USERS", "") gives "PDB1^USERS^null".
        // With no values the result is just the name.
        StringBuilder fmt = new StringBuilder();
        fmt.append(name);
        for(String value: values) {
            fmt.append("^");
            String val = !NullOrEmpty.nullOrEmpty(value) ? value : NULL_STR;
            fmt.append(val);
        }
        return fmt.toString();
    }

    /**
     * Get Mode and Restricted Mode Message
     */
    protected String getContainerModeMsg(String mode, String restricted) {
        String msg = "";
        // Returns an empty string for READ WRITE, MIGRATE or an empty mode. READ ONLY uses
        // CON_MODE with CON_READONLY and the open-read-write text; READ ONLY with restricted YES
        // switches to the restricted mode and message keys.
        if(!NullOrEmpty.nullOrEmpty(mode) && (mode.equals(READ_ONLY) || mode.equals(MOUNTED))) {
            String conMode = SetupMessages.getString("CON_READONLY");
            String modeKey = "CON_MODE";
            String msgKey = "CON_MODE_OPEN_RW";
            if(mode.equals(READ_ONLY)) {
                if(!NullOrEmpty.nullOrEmpty(restricted) && restricted.equals(YES)) {
                    modeKey = "CON_MODE_RESTRICTED";
                    msgKey = "CON_MODE_OPEN_RW_RESTRICTED";
                }
            }
            else if(mode.equals(MOUNTED)) {
                // MOUNTED keeps the plain CON_MODE key but shows CON_MOUNTED and always uses the
                // restricted open message.
                conMode = SetupMessages.getString("CON_MOUNTED");
                msgKey = "CON_MODE_OPEN_RW_RESTRICTED";
            }
            msg = SetupMessages.format(msgKey, SetupMessages.format(modeKey, conMode));
        }
        return msg;
    }

    /**
     * Gets a container message.
     */
    protected String getContainerMsg(String msgKey, String name, String schemaVer) {

        // Null, empty or UNKNOWN versions are shown as an empty string, so the message never
        // prints a placeholder version.
        String tmpSchemaVer = schemaVer;
        if( NullOrEmpty.nullOrEmpty(tmpSchemaVer) || tmpSchemaVer.equals(UNKNOWN)) {
            tmpSchemaVer = "";
        }
        String msg = SetupMessages.format(msgKey, tmpSchemaVer);
        // name must not be null. Only an exact CDB$ROOT gets the root prefix.
        String conKeyMsg = name.equals(CDB_ROOT) ?
                "CON_ROOT_MSG" : "CON_PDB_MSG";
        return SetupMessages.format(conKeyMsg, name, msg);
    }

    /**
     * Get containers that can be processed - application containers and excluded PDBs are skipped.
     */
    protected Map<String, Map<String,String>> getContainersToProcess(Connection conn, 
            Map<String, String> installParams, String processType) throws Exception {

        // A true pdb.open.asneeded overrides the skip flags and the read-write list: they stay
        // false and null, and every READ ONLY or MOUNTED container is taken.
        boolean pdbOpenAsNeeded = false;
        if(installParams.containsKey("pdb.open.asneeded")) {
            pdbOpenAsNeeded = Boolean.valueOf(installParams.get("pdb.open.asneeded"));
        }
        boolean skipReadOnly = false;
        boolean skipClosed = false;
        Set<String> pdbsOpenReadWrite = null;
        if(!pdbOpenAsNeeded) {
            if(installParams.containsKey("pdb.skip.readonly")) {
                skipReadOnly = Boolean.valueOf(installParams.get("pdb.skip.readonly"));
            }
            if(installParams.containsKey("pdb.skip.closed")) {
                skipClosed = Boolean.valueOf(installParams.get("pdb.skip.closed"));
            }
            // The list always includes PDB$SEED, so a read-only or mounted seed is taken unless
            // pdb.open.asneeded is set.
            pdbsOpenReadWrite = getPdbsOpenReadWrite(installParams.get("pdb.open.readwrite"));
        }
        // Exclusions are upper-cased but compared with the v$containers name exactly.
        Set<String> pdbsExclude =  extractPdbs(installParams.get("pdb.exclude"));
        Map<String, Map<String,String>> containers = getContainersInfo(conn);
        if(NullOrEmpty.nullOrEmpty(containers)) {
            throw new InstallerException(SetupMessages.getString("ERR_CON_INFO_MISSING"));
        }

        // Determine containers to process using the open mode.
        ImmutableMap.Builder<String, Map<String,String>> processContainers = Immutables.maps().<String, Map<String,String>>builder();
        StringBuilder errMsg = new StringBuilder();
        for(String name: containers.keySet()) {
            Map<String,String> params = containers.get(name);
            String mode = params.get(CON_MODE);
            String conKeyMsg = name.equals(CDB_ROOT) ?
                    "CON_ROOT_MSG" : "CON_PDB_MSG";
            // Application containers and excluded PDBs are dropped before any mode check, so they
            // are never reported as errors.
            if(isApplicationContainer(params)) continue;
            if(pdbsExclude.contains(name)) continue;
            ImmutableMap.Builder<String,String> values = Immutables.maps().<String, String>builder();
            // READ WRITE and MIGRATE are always taken. READ ONLY or MOUNTED is taken when opening
            // is allowed. Otherwise it is dropped silently if pdb.skip.readonly or pdb.skip.closed
            // is true, or recorded as an error line. Any other open_mode is neither taken nor
            // reported.
            if(mode.equals(READ_WRITE)) {
                processContainers.add(name, values.add(params).build());
            } 
            else if(mode.equals(READ_ONLY)) {
                if(pdbOpenAsNeeded || 
                        (!NullOrEmpty.nullOrEmpty(pdbsOpenReadWrite) && pdbsOpenReadWrite.contains(name))) {
                    processContainers.add(name, values.add(params).build());
                }
                else if(!skipReadOnly) {
                    errMsg.append(SetupMessages.format(conKeyMsg, name, mode)).append("\n");
                }
            }
            else if(mode.equals(MOUNTED)) {
                if(pdbOpenAsNeeded || 
                        (!NullOrEmpty.nullOrEmpty(pdbsOpenReadWrite) && pdbsOpenReadWrite.contains(name))) {
                    processContainers.add(name, values.add(params).build());
                }
                else if(!skipClosed) {
                    errMsg.append(SetupMessages.format(conKeyMsg, name, mode)).append("\n");
                }
            }
            else if(mode.equals(MIGRATE)) {
                processContainers.add(name, values.add(params).build());               
            }
        }
        // One recorded container aborts the whole call. The message key follows processType, with
        // the upgrade key as default; for example validate with PDB1 READ ONLY and no skip flag
        // throws ERR_CON_REQ_READWRITE_VALIDATE listing PDB1.
        if(errMsg.length() != 0) {
            String msgKey = null;
            if("install".equals(processType)) {
                msgKey= "ERR_CON_REQ_READWRITE_INSTALL";
            }
            else if("upgrade".equals(processType)) {
                msgKey= "ERR_CON_REQ_READWRITE_UPGRADE";
            }
            else if("cdb.upgrade".equals(processType)) {
                msgKey= "ERR_CON_REQ_READWRITE_CDB_UPGRADE";
            }
            else if("validate".equals(processType)) {
                msgKey= "ERR_CON_REQ_READWRITE_VALIDATE";
            }
            else if("uninstall".equals(processType)) {
                msgKey= "ERR_CON_REQ_READWRITE_UNINSTALL";
            }
            else if("restart.only".equals(processType)) {
                msgKey= "ERR_CON_REQ_READWRITE_RESTART";
            }
            else if("cdb.migrate".equals(processType)) {
                msgKey= "ERR_CON_REQ_READWRITE_MIGRATE";
            }
            else {
                msgKey= "ERR_CON_REQ_READWRITE_UPGRADE";
            }
            throw new InstallerException(SetupMessages.format(msgKey, errMsg.toString()));
        }
        return processContainers.build();
    }

    /**
     * @return true if there is no schema version and ORDS is not installed.
     */
    protected boolean isInstall(String version, String ordsInstallType) {

        // Both conditions are required: an empty version with type NONE returns true, while an
        // empty version with type UNKNOWN or a null type returns false.
        if(NullOrEmpty.nullOrEmpty(version) && 
                !NullOrEmpty.nullOrEmpty(ordsInstallType) && 
                ordsInstallType.equals(ORDS_NOT_INSTALLED)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the product version is earlier than the schema version.
     */
    protected boolean isInvalidProductVersion(String schemaVersion, String productVersion) throws Exception {

        // An empty or UNKNOWN schema version, or an empty product version, returns false without
        // calling VersionFormat.
        if(!NullOrEmpty.nullOrEmpty(schemaVersion) && 
                !UNKNOWN.equals(schemaVersion) && !NullOrEmpty.nullOrEmpty(productVersion) && 
                VersionFormat.isEarlierVersion(productVersion, schemaVersion)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the schema version is earlier than the product version.
     */
    protected boolean isUpgrade(String schemaVersion, String productVersion) throws Exception {

        // Same guards as isInvalidProductVersion with the arguments swapped, so an UNKNOWN schema
        // version is never reported as needing an upgrade.
        if(!NullOrEmpty.nullOrEmpty(schemaVersion) && 
                !UNKNOWN.equals(schemaVersion) && 
                !NullOrEmpty.nullOrEmpty(productVersion) &&   
                VersionFormat.isEarlierVersion(schemaVersion, productVersion)) {
            return true;
        }
        return false;
    }

    /**
     * true if the JulianDay Number are the same using the Product Version
     * and Schema Version.
     */
    protected boolean sameVersionJuilianDay(String productVer, String schemaVer) {
        // Either version empty gives false. Otherwise both strings go through
        // VersionFormat.getReleaseFormat, and the results are compared with equals.
        if(!NullOrEmpty.nullOrEmpty(productVer) && !NullOrEmpty.nullOrEmpty(schemaVer)) {
            VersionNumber pVer = VersionFormat.getReleaseFormat(productVer);
            VersionNumber sVer = VersionFormat.getReleaseFormat(schemaVer);
            if(pVer.equals(sVer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extract the comma separated PDB names, trimmed and in upper case.
     * 
     * @return set of PDBs
     */
    private Set<String> extractPdbs(String pdbs) {

        // A LinkedHashSet keeps the first-seen order and drops duplicates; for example " pdb1 ,
        // Pdb2,PDB1" gives PDB1 then PDB2. A null or empty input gives an empty mutable set.
        Set<String> pdbSet = new LinkedHashSet<>();
        if(!NullOrEmpty.nullOrEmpty(pdbs)) {
            String[] listPdbs = pdbs.split(",");
            if(listPdbs.length > 0) {
                for(String name: listPdbs) {
                    pdbSet.add(name.trim().toUpperCase());
                }
            }
        }
        return pdbSet;
    }

    /**
     * Gets information about the containers to process.
     */
    private Map<String, Map<String, String>> getContainersInfo(Connection conn) throws Exception {

        // The full version string decides which container query to run, so a missing value stops
        // here with an InstallerException.
        String fullDbVerStr = getFullDBVersion(conn);
        if(NullOrEmpty.nullOrEmpty(fullDbVerStr)) {
            throw new InstallerException("ERR_GET_DB_VERSION");
        }

        // Only the "12.1." prefix selects the reduced query; every other version string, older
        // ones included, uses the full one.
        String sql = fullDbVerStr.startsWith("12.1.") ? ALL_CONTAINERS_REL12_1_SQL : ALL_CONTAINERS_INFO_SQL;
        ImmutableMap.Builder<String, Map<String,String>> containers = Immutables.maps().<String, Map<String,String>>builder();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery();) {
            while(rs.next()) {
                ImmutableMap.Builder<String, String> info = Immutables.maps().<String, String>builder();
                info.add(CON_ID, rs.getString("con_id"));
                info.add(CON_MODE, rs.getString("open_mode"));
                info.add(CON_RESTRICTED, rs.getString("restricted"));

                // Must match the query choice above; the 12.1 result set has no application
                // columns to read.
                if(!fullDbVerStr.startsWith("12.1."))  {
                    info.add(CON_APP_ROOT, rs.getString("application_root"));
                    info.add(CON_APP_PDB, rs.getString("application_pdb"));
                    info.add(CON_APP_SEED, rs.getString("application_seed"));
                }

                String name = rs.getString("name");
                // Every row other than CDB$ROOT, including PDB$SEED, is typed PDB.
                info.add(CON_DB_TYPE, name.equals(CDB_ROOT) ? CDB : PDB);                    
                containers.add(name, info.build());
            }
        }
        return containers.build();
    }

    /**
     * Get containers that should be open read-write.  Always add PDB$SEED.
     */
    private Set<String> getPdbsOpenReadWrite(String pdbs) {
        // The seed is added to the mutable set on every call, so callers always see PDB$SEED even
        // when the parameter is absent.
        Set<String> pdbsOpenReadWrite = extractPdbs(pdbs);
        pdbsOpenReadWrite.add(PDB_SEED);
        return pdbsOpenReadWrite;
    }

    /**
     * Build the ORDS version query for 11g, 12c and 18c or above releases.
     * 
     * @param sessionUser
     */
    private String getSqlOrdsVersion(String sessionUser) {

        // Only an exact ORDS_PUBLIC_USER session gets the all_users loop. Every other user, SYS
        // included, gets the dba_users loop and so needs access to it.
        String sql = "";
        // ORDS_PUBLIC_USER reads ALL_USERS, other users read DBA_USERS with the tablespaces
        if("ORDS_PUBLIC_USER".equals(sessionUser)) {
            sql = GET_ORDS_VERSION_SQL.replace(REPLACE_FOR_LOOP, PUBLIC_USER_FOR_LOOP);
        }     
        else {
            sql = GET_ORDS_VERSION_SQL.replace(REPLACE_FOR_LOOP, SYS_FOR_LOOP);
        }
        return sql;
    }

    /**
     * Case-insensitive match on SYS only; a null name returns false.
     */
    private boolean isSysUser(String username) { 
        if(username != null && username.toUpperCase().equals("SYS")) {
            return true;
        }
        return false;
    }

    /**
     * Verify Database Version for Root, CDBS, and PDBs during a Bequeath Connection.
     * The PDB param could be a TNS Service Name or a PDB Name.
     */
    private Map<String,String> verifyDbInfo(Connection conn, Map<String, String> connParams) throws Exception {
        // Called from the admin and bequeath-only paths, so host, IP address and domain are not
        // added and the service name is used only when bequeath-connect is set.
        return verifyDbInfo(conn, connParams, false);
    }

    /**
     * Verify Database Version for Root, CDBS, and PDBs during a Bequeath Connection.
     * The PDB param could be a TNS Service Name or a PDB Name.
     */
    private Map<String,String> verifyDbInfo(Connection conn, Map<String, String> connParams, boolean autoInstall) throws Exception {

        ImmutableMap.Builder<String,String> dbInfoMap = Immutables.maps().<String, String>builder();
        // Runs GET_DB_INFO_2: bind 1 is the service name or SID, and outs 2 to 13 are con id, con
        // name, root flag, session user, major release, SYSDBA flag, DB_NAME, matched PDB, open
        // mode, server host, IP address and db_domain. The PL/SQL resolves the name only in
        // CDB$ROOT: first through cdb_services, then, when db_domain is set, by a container name
        // plus that domain, and otherwise by reading the open mode of a container with that exact
        // name.
        try (CallableStatement callStmt = conn.prepareCall(GET_DB_INFO_2)) {

            boolean bequeathConnect = Boolean.parseBoolean(connParams.get("bequeath-connect"));
            Map<String, String> connInfoMap = getConnDetails(connParams);

            // Get the Host, ServiceName or SID.
            String dbServiceName = connInfoMap.get("db.servicename");
            String dbSid = connInfoMap.get("db.sid");
            String inNameParameter = null;
            // A service name wins over a SID. On other paths the bind is null, so the PL/SQL skips
            // the lookup.
            if(bequeathConnect || autoInstall) {
                inNameParameter = dbServiceName != null ? dbServiceName : dbSid != null ? dbSid : null;
            }

            // Verify Database Version for a Bequeath Connection
            callStmt.setString(1, inNameParameter);
            callStmt.registerOutParameter(2, java.sql.Types.INTEGER);
            callStmt.registerOutParameter(3, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(4, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(5, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(6, java.sql.Types.INTEGER);
            callStmt.registerOutParameter(7, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(8, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(9, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(10, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(11, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(12, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(13, java.sql.Types.VARCHAR);

            callStmt.execute();
            // In the PL/SQL, a name such as PDB1.DOM with db_domain "dom" has its first dot at
            // position 5. The prefix PDB1 matches the container, and "pdb1.dom" equals the
            // lower-cased name, so PDB1 comes back as the matched PDB.
            int con_id = callStmt.getInt(2);
            String conName = callStmt.getString(3);
            String isRootStr = callStmt.getString(4);
            String sessUser = callStmt.getString(5);
            int dbVersion = callStmt.getInt(6);

            // The PL/SQL reports SYSDBA only when session_privs lists it, and the IP address only
            // for a SYS session; these are 'false' and empty otherwise.
            boolean isSysDba = Boolean.parseBoolean(callStmt.getString(7));
            String databaseName = callStmt.getString(8);
            String outPdbName = callStmt.getString(9);
            String openMode = callStmt.getString(10);
            String hostName = callStmt.getString(11);
            String ipAddress = callStmt.getString(12);
            String dbDomain = callStmt.getString(13);

            // con_id stays 0 when the 12c block is compiled out, so releases before 12 always
            // report a non-CDB here.
            boolean isCdb = (con_id > 0) ? true : false;

            LOG.fine("verifyDbInfo(),  cdb=" + isCdb + " isRootStr=" + isRootStr + " conId=" + con_id + " conName=" + conName + " sessUser=" + sessUser + " databaseName=" + databaseName + " bequeath outPdbName =" + outPdbName + 
                         " inNameParameter=" + inNameParameter + " hostname=" + hostName + " ipAddress=" + ipAddress +  " dbVersion=" + dbVersion + " dbDomain=" + dbDomain + " openMode" + openMode);

            // Root sessions on 12c and later must be SYS with SYSDBA on any path; a root session
            // as any other user throws INFO_CDB_SYS_LOGIN. PDB and pre-12 sessions skip all these
            // checks.
            if(dbVersion >= 12) {
                boolean isRoot = Boolean.parseBoolean(isRootStr);
                if(isRoot) {
                    // Bequeath Connection for 12c
                    if("SYS".equalsIgnoreCase(sessUser.toUpperCase()) && isSysDba) {
                        // Name resolution runs only for bequeath or auto-install connections; a
                        // plain admin connection to the root stays in the root.
                        LOG.fine("Connected to Root: SYS AS SYSDBA");
                        if(bequeathConnect || autoInstall) {
                            // Without a service name or SID the target container cannot be chosen,
                            // so the bequeath root session is refused.
                            if(inNameParameter == null) {
                                throw new AutoInstallException(InstallCommandLineMessages.get("ERR_BEQUEATH_CONN_INVALID"));
                            }
                            else if (!NullOrEmpty.nullOrEmpty(outPdbName)) {
                                // Switch to the PDB that matches the service name.
                                try (Statement stmt = ((OracleConnection)conn).createStatement();) {
                                    // Moves this same connection into the matched PDB for all
                                    // later work, and records the PDB under use.pdbname for the
                                    // messages and the session map.
                                    String sql = ALTER_SET_CONTAINER_SQL + InstallUtils.enquote(outPdbName);
                                    stmt.executeUpdate(sql);
                                    dbInfoMap.add("use.pdbname", outPdbName);
                                } catch(Exception e) {
                                    throw new AutoInstallException(e);
                                }
                            }
                            else {
                                // No PDB matched a service name. An open mode means a container
                                // with that name exists, so a MOUNTED one gets the closed-service
                                // message and any other mode gets a mode message; with no open
                                // mode the name is invalid.
                                if(dbSid == null) {
                                    if(!NullOrEmpty.nullOrEmpty(openMode)) {
                                        if(MOUNTED.equalsIgnoreCase(openMode)) {
                                            throw new AutoInstallException(InstallCommandLineMessages.format(
                                                    "ERR_BEQUEATH_CLOSED_SERVICENAME", inNameParameter));
                                        }
                                        else {
                                            throw new AutoInstallException(InstallCommandLineMessages.format(
                                                    "ERR_BEQUEATH_SERVICENAME", inNameParameter, openMode));
                                        }
                                    }
                                    throw new AutoInstallException(InstallCommandLineMessages.format(
                                            "ERR_BEQUEATH_INVALID_SERVICENAME", inNameParameter));
                                }
                                else if(databaseName == null || !databaseName.toLowerCase().equals(dbSid.toLowerCase())) {
                                    // database name could be null if SID is not defined
                                    throw new AutoInstallException(InstallCommandLineMessages.format(
                                            "ERR_BEQUEATH_SID_MISMATCH", dbSid, databaseName));
                                }
                            }
                        }
                    } else {
                        // A 12c root session is accepted only as SYS with SYSDBA.
                        String msg = SetupMessages.getString("INFO_CDB_SYS_LOGIN")+ "\n";
                        throw new InstallerException(msg);
                    }
                }
            }

            // When switched to a PDB, report that PDB as the container
            if(dbInfoMap.containsKey("use.pdbname")) {
                // After a switch, the session map names the matched PDB; it is marked as root only
                // if that name is CDB$ROOT.
                dbInfoMap.add(CON_NAME_KEY, outPdbName); 
                if(CDB_ROOT.equalsIgnoreCase(outPdbName)) {
                    dbInfoMap.add(IS_ROOT_KEY, "true");
                }
                else {
                    dbInfoMap.add(IS_ROOT_KEY, "false");                    
                }
            }
            else {
                // Without a switch the container name and root flag come straight from the PL/SQL.
                dbInfoMap.add(CON_NAME_KEY, conName)
                    .add(IS_ROOT_KEY, isRootStr);
            }
            dbInfoMap.add(SESSION_USER_KEY, sessUser)
                .add(DB_VERSION_KEY, String.valueOf(dbVersion));

            // A db.release.year already supplied by the caller is kept; otherwise the major
            // release number fills it.
            if(!connParams.containsKey("db.release.year")) {
                dbInfoMap.add("db.release.year", String.valueOf(dbVersion));
            }
            // Only auto-install needs these for verifyConnectionDetails; the values can be null,
            // for example the IP address for a non-SYS session.
            if(autoInstall) {
                dbInfoMap.add(SERVER_HOST, hostName);
                dbInfoMap.add(SERVER_IP_ADDRESS, ipAddress);
                dbInfoMap.add(CON_DB_DOMAIN, dbDomain);
            }
            dbInfoMap.add(IS_CDB_KEY, String.valueOf(isCdb));
        }
        catch(SQLException se) {
            int errCode = 0;
            // Same chain scan as in adminGetParameters: it stops at 942 (table or view does not
            // exist) or 6550 (PL/SQL compilation error), otherwise it keeps the last code.
            for (SQLException sqlEx = se; sqlEx != null; sqlEx = sqlEx.getNextException()) {
                errCode = sqlEx.getErrorCode();
                if(errCode == 942 || errCode == 6550) {
                    break;
                }
            }
            // These codes log the admin-privilege hint unless the configured admin user is SYS AS
            // SYSDBA; the original exception is always rethrown.
            if(errCode == 942 || errCode == 6550) {
                String adminUser = connParams.get("sys.user");
                adminUser = UserConnect.checkUsername(adminUser);
                if(adminUser != null && !adminUser.toUpperCase().equals("SYS AS SYSDBA")) {
                    LOG.severe(InstallCommandLineMessages.getString("ERR_ADMIN_PRIV"));
                }
            }
            throw se;
        }
        return dbInfoMap.build();
    }

    /**
     * Get the TNS Host and ServiceName or SID
     */
    private Map<String,String> getConnDetails(Map<String, String> connParams) {
        return InteractiveConnectionDetails.extractHostPortServicename(connParams);
    }

    /**
     * Get DB Info from the parameters when present, otherwise from the database. 
     */
    protected Map<String,String> getDbinfo(Connection conn, Map<String, String> connParams) throws SQLException {

        // Reuses session details already merged by verifyDbInfo, which avoids a round trip and
        // keeps a switched PDB's name. Both the session user and root flag must be present.
        // CON_ID_KEY is not copied on this path.
        if(connParams.containsKey(SESSION_USER_KEY) && connParams.containsKey(IS_ROOT_KEY)) {
            ImmutableMap.Builder<String,String> dbInfoMap = Immutables.maps().<String, String>builder();        
            dbInfoMap.add(CON_NAME_KEY, connParams.get(CON_NAME_KEY))
                     .add(IS_ROOT_KEY, connParams.get(IS_ROOT_KEY))
                     .add(SESSION_USER_KEY, connParams.get(SESSION_USER_KEY))
                     .add(DB_VERSION_KEY, connParams.get(DB_VERSION_KEY))
                     .add(IS_CDB_KEY, connParams.get(IS_CDB_KEY));
            String usePdbName = connParams.get("use.pdbname");
            if(!NullOrEmpty.nullOrEmpty(usePdbName)) {
                dbInfoMap.add("use.pdbname", connParams.get("use.pdbname"));
            }
            return dbInfoMap.build();
        }
        // Falls back to GET_DB_INFO, which reports the container the connection is in at the time
        // of the call.
        return getDbinfo(conn);
    }

    /**
     * Get DB Info -- container id and name, root, session user and DB version. 
     */
    protected Map<String,String> getDbinfo(Connection conn) throws SQLException {
        // Out positions 1 to 5 follow the order of the '? :=' lines in GET_DB_INFO.
        ImmutableMap.Builder<String,String> dbInfoMap = Immutables.maps().<String, String>builder();        
        try (CallableStatement callStmt = conn.prepareCall(GET_DB_INFO)) {

            callStmt.registerOutParameter(1, java.sql.Types.INTEGER);
            callStmt.registerOutParameter(2, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(3, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(4, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(5, java.sql.Types.INTEGER);
            
            callStmt.execute();
            int con_id = callStmt.getInt(1);
            String conName = callStmt.getString(2);
            String isRootStr = callStmt.getString(3);
            String sessUser = callStmt.getString(4);
            int dbVersion = callStmt.getInt(5);
            
            dbInfoMap.add(CON_ID_KEY, String.valueOf(con_id)).add(CON_NAME_KEY, conName)
                     .add(IS_ROOT_KEY, isRootStr).add(SESSION_USER_KEY, sessUser)
                     .add(DB_VERSION_KEY, String.valueOf(dbVersion));

            // A CDB is assumed whenever the container id is positive; below release 12 the id
            // stays 0.
            boolean isCdb = (con_id > 0) ? true : false;
            dbInfoMap.add(IS_CDB_KEY, String.valueOf(isCdb));

            LOG.fine(" cdb=" + isCdb + " isRootStr=" + isRootStr + " conName=" + conName + " sessUser=" + sessUser);
        }
        return dbInfoMap.build();
    }

    /**
     * Get Integer DB Version stored in the Map.
     */
    protected int getDBVersion(Map<String,String> dbInfo) throws SQLException {
        // Throws NumberFormatException when the key is missing or not numeric, as Integer.parseInt
        // rejects null and non-numeric text.
        return Integer.parseInt(dbInfo.get(DB_VERSION_KEY));
    }

    /**
     * Get Full DB Version from the database.
     */
    protected String getFullDBVersion(Connection conn) throws SQLException {
        String dbVersion = null;
        // The single out parameter comes from GET_FULL_DB_VERSION; a database without a matching
        // product row raises an error instead of returning null.
        try (CallableStatement callStmt = conn.prepareCall(GET_FULL_DB_VERSION)) {
            callStmt.registerOutParameter(1, java.sql.Types.VARCHAR);
            callStmt.execute();
            dbVersion = callStmt.getString(1);
        }
        return dbVersion;
    }

    /**
     * Get database information for a non-CDB.
     * @return the <code>Map</code>
     */
    protected Map<String, Map<String, String>> getNonCdbInfo() throws Exception {

        // A one-entry map whose size of 1 makes containersORDSVersion query in place without any
        // container switch; the entry carries only the NON_CDB type.
        Map<String, String> info = Immutables.maps().builder()
            .add(CON_DB_TYPE, NON_CDB)
            .build();

        Map<String, Map<String,String>> nonCdb = 
            Immutables.maps().
                builder().
                add(NON_CDB, info)
                .build();

        return nonCdb;
    }

    /**
     * Get ORDS Install Type for the Root CDB.  An invalid install type throws an 
     * exception.  If the common schema install type is found the schema version 
     * will be placed in the installParams Map.
     */
    protected String getRootInstallInfo(Connection conn, Map<String, String> installParams)  throws Exception {

        // Expects a session in CDB$ROOT. The result is NONE, COMMON_USER or the common-user
        // common-schema type; every other combination throws, so UNKNOWN is never actually
        // returned.
        String rootInstallType = UNKNOWN;
        try (CallableStatement callStmt = conn.prepareCall(GET_ORDS_USER_INFO)) {

            callStmt.registerOutParameter(1, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(2, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(3, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(4, java.sql.Types.VARCHAR);
            callStmt.registerOutParameter(5, java.sql.Types.VARCHAR);

            callStmt.execute();
            String schemaVersion = callStmt.getString(1);
            String pubUser =  callStmt.getString(2);
            String ordsSchema =  callStmt.getString(3);
            String commonPubUser =  callStmt.getString(4);
            String commonOrdsSchema =  callStmt.getString(5);

            LOG.fine("Root container ords install info: " + 
                    " schemaVersion=" + schemaVersion + 
                    " pubUser=" + pubUser + 
                    " commonPubUser=" + commonPubUser + 
                    " ordsSchema=" + ordsSchema + 
                    " commonOrdsSchema=" + commonOrdsSchema);

            // The root allows only these shapes: no users; a common ORDS_PUBLIC_USER without
            // ORDS_METADATA; or both users common. For example, a common ORDS_METADATA without the
            // public user throws ERR_MISSING_PUBLIC_USER, and any local user throws
            // ERR_ROOT_INSTALL.
            if( NullOrEmpty.nullOrEmpty(ordsSchema) && NullOrEmpty.nullOrEmpty(pubUser)) {
                rootInstallType = ORDS_NOT_INSTALLED;
            }
            else if( NullOrEmpty.nullOrEmpty(ordsSchema) &&  !NullOrEmpty.nullOrEmpty(pubUser) &&
                     YES.equals(commonPubUser))  {
                rootInstallType = COMMON_USER;
            }
            else if( !NullOrEmpty.nullOrEmpty(ordsSchema) &&  YES.equals(commonOrdsSchema) &&  
                     !NullOrEmpty.nullOrEmpty(pubUser) && YES.equals(commonPubUser)) {
                rootInstallType = COMMON_USER_COMMON_SCHEMA;
                // Writes into the caller's map, so installParams must be mutable. The version is
                // recorded only for this install type.
                installParams.put("schema.version", schemaVersion);
            }
            else if( !NullOrEmpty.nullOrEmpty(ordsSchema) &&  YES.equals(commonOrdsSchema) &&  NullOrEmpty.nullOrEmpty(pubUser)) {
                throw new InstallerException(SetupMessages.getString("ERR_MISSING_PUBLIC_USER"));                
            }
            else {
                throw new InstallerException(SetupMessages.getString("ERR_ROOT_INSTALL"));                
            }
        }
        return rootInstallType;
    }

    /**
     * Gets the runtime user from the parameters.
     */
    protected String getRuntimeUser(Map<String,String> installParams) {
        // Returns null when runtime.user is absent; containersORDSVersion turns null into an empty
        // bind.
        return installParams.get("runtime.user");
    }

    /**
     * Determines if the container happens to be an Application Container.
     * @return true if the container is an application container.
     */
    protected boolean isApplicationContainer(Map<String, String> values) {

        // A YES in any one flag qualifies. Missing keys, as on 12.1 or in the NON_CDB map, count
        // as not YES, so those containers are never skipped by this check.
        return (YES.equals(values.get(CON_APP_ROOT)) ||  
                YES.equals(values.get(CON_APP_PDB)) ||
                YES.equals(values.get(CON_APP_SEED))) ? true : false;
    }
}
