/*
 * Defines the PL/SQL anonymous blocks the OWA gateway runs. Each block is bound to named IN and
 * OUT parameters through the StatementsProvider call builder and exposed as an enum constant
 * holding the built Statement and its encoded text. The init blocks load request headers into the
 * OWA CGI environment and reset the htp buffer in the session. GET_PAGE then gathers what htp
 * produced into a string or a CLOB and reports whether a wpg_docload download was set, which the
 * DOWNLOAD blocks fetch. SAVE_COOKIE hands one cookie string to an ORDS package.
 */
package oracle.dbtools.apex;

import java.io.InputStream;
import java.io.Reader;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.jdbc.OracleBfile;

/**
 * OWA needs specific type of statement , prepared statement replacing variables.
 */
public enum OWAStatement {
    /**
     * Both download constants read the document registered with wpg_docload. GET_PAGE's is_file
     * output says whether such a download exists.
     */
    DOWNLOAD_BFILE(Statements.DOWNLOAD_BFILE_STMT),
    DOWNLOAD_BLOB(Statements.DOWNLOAD_BLOB_STMT),
    GET_PAGE(Statements.GET_PAGE_STMT),
    INIT(Statements.INIT_STMT),
    INIT_APEX(Statements.INIT_APEX_STMT),
    SAVE_COOKIE(Statements.SAVE_COOKIE_STMT),
    /**
     * INIT_OUT and INIT_OUT_DEBUG do the same setup as INIT and also return the gateway patch flag
     * and version. The debug form returns the session id as well.
     */
    INIT_OUT(Statements.INIT_OUT_STMT),
    INIT_OUT_DEBUG(Statements.INIT_OUT_STMT_DEBUG);


    /**
     * The built statement with its named parameters. text is its Statement.encode form, computed
     * once per constant in the constructor.
     */
    private final Statement stmt;
    private final transient String text;

    /**
     * Runs while the enum constants initialize, which first initializes the nested Statements
     * class, so every Statement field is already built when it is passed here.
     */
    OWAStatement(final Statement stmt) {
        this.stmt = stmt;
        this.text = Statement.encode(stmt);
    }

    public Statement stmt() {
        return stmt;
    }

    public String text() {
        return text;
    }

    //
    // The actual PL/SQL statements
    //
    private static final class Statements {
        /**
         * Fetches the BFILE locator set for download and opens it with dbms_lob.fileopen before
         * returning it, so the caller receives an already opened file through the OracleBfile OUT
         * parameter.
         */
        private static final String DOWNLOAD_BFILE_SQL =
                "declare" +
                        " l_bfile bfile;" +
                        " begin" +
                        " wpg_docload.get_download_bfile(p_bfile=>l_bfile);" +
                        " dbms_lob.fileopen(l_bfile);" +
                        " :content := l_bfile;" +
                        " end;";
        private static final Statement DOWNLOAD_BFILE_STMT = StatementsProvider.getInstance().call()
                .append(DOWNLOAD_BFILE_SQL)
                .parameter("content", OracleBfile.class, ParameterAccess.OUT)
                .build();

        /**
         * Binds the download BLOB directly to :content, which the Java side reads as an
         * InputStream.
         */
        private static final String DOWNLOAD_BLOB_SQL =
                "begin wpg_docload.get_download_blob(p_blob=>:content); end;";
        private static final Statement DOWNLOAD_BLOB_STMT = StatementsProvider.getInstance().call()
                .append(DOWNLOAD_BLOB_SQL)
                .parameter("content", InputStream.class, ParameterAccess.OUT)
                .build();

        //
        // This block gets the OWA page text from the DB so it can be written out to the client.
        // The page may be a single (small) string that fits into l_buff (32K),
        // or a CLOB if the total bytes exceed the buffer size.
        //
        // So, what this block does is:
        // 1. loops through each of the lines in the OWA buffer accumulating in l_buff.
        // 2. Before adding each line, check to see if it would make l_buff overflow.
        //    If it is going to overflow, create the LOB the first time, write out l_buff
        //    to the LOB and restart l_buff with the current line.
        // 3. Overflow has occurred) write out the remaining contents of l_buff to the lob
        // 4. Overflow has not occurred) return the contents of l_buff through :text
        //
        private static final String GET_PAGE_SQL =
                "declare\n" +
                        " nlns        number := 99999999999;\n" +
                        " l_clob      CLOB;\n" +
                        " lines       htp.htbuf_arr;\n" +
                        " l_buff      varchar2(32767);\n" +
                        " l_clob_init boolean:= false;\n" +
                        " l_file      varchar2(5);\n" +
                        " l_doc_info  varchar2(1000);\n" +
                        "begin\n" +
                        " OWA.GET_PAGE(lines, nlns);\n" +
                        " if (nlns > 1) then\n" +
                        "  for i in 1..nlns loop\n" +
                        "   if (length(lines(i)) > 0) then\n" +
                        "    if ((lengthb(l_buff) + lengthb(lines(i)))  > 32766) then\n" +
                        "     if (NOT l_clob_init) then\n" +
                        "      dbms_lob.createtemporary(l_clob, TRUE);\n" +
                        "      dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n" +
                        "      l_clob_init:=true;\n" +
                        "     end if;\n" +
                        "     dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" +
                        "     l_buff := lines(i);\n" +
                        "    else\n" +
                        "     l_buff := l_buff || lines(i);\n" +
                        "    end if;\n" +
                        "   end if;\n" +
                        "  end loop;\n" +
                        " end if;\n" +
                        " if (l_clob_init) then\n" +
                        "  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" +
                        "  l_buff := '';\n" +
                        " end if;\n" +
                        " begin\n" +
                        "  :text := l_buff;\n" +
                        " exception when value_error then\n" +
                        "  if (not l_clob_init) then\n" +
                        "   dbms_lob.createtemporary(l_clob, true);\n" +
                        "   dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n" +
                        "   l_clob_init:=true;\n" +
                        "  end if;\n" +
                        "  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" +
                        " end;\n" +
                        " :lob := l_clob;\n" +
                        " if (wpg_docload.is_file_download) then\n" +
                        "  l_file:='TRUE';\n" +
                        "  wpg_docload.get_download_file(l_doc_info);\n" +
                        " else\n" +
                        "  l_file := 'FALSE';\n" +
                        " end if;\n" +
                        " :is_file := l_file;\n" +
                        " :doc_info := l_doc_info;\n" +
                        "end;";

        /**
         * OWA.GET_PAGE gets nlns = 99999999999 as the line limit and sets it to the count
         * returned. l_buff starts null, so on the first line lengthb(l_buff) is null, the overflow
         * test is not true and the line is simply appended. Flushes happen past 32766 bytes:
         * 32,000 buffered plus a 1,000-byte line gives 33,000, so the buffer goes to the CLOB and
         * restarts with that line. Once a CLOB exists, :text comes back null, as '' is null in
         * PL/SQL. A value_error when assigning :text also diverts the buffer to the CLOB. :lob is
         * null when no CLOB was made, and :is_file is 'TRUE' or 'FALSE'.
         */
        private static final Statement GET_PAGE_STMT = StatementsProvider.getInstance().call()
                .append(GET_PAGE_SQL)
                .parameter("text", String.class, ParameterAccess.OUT)
                .parameter("lob", Reader.class, ParameterAccess.OUT)
                .parameter("is_file", String.class, ParameterAccess.OUT)
                .parameter("doc_info", String.class, ParameterAccess.OUT)
                .build();

        /**
         * The bound header arrays are copied into owa.vc_arr locals for owa.init_cgi_env. htp.init
         * then resets the session's output buffer before HTBUF_LEN is set, so a page generated
         * afterwards starts empty.
         */
        private static final String INIT_SQL = "declare\n" +
                " nm owa.vc_arr := :header_names;\n" +
                " vl owa.vc_arr := :header_values;\n" +
                "begin\n" +
                " owa.init_cgi_env( :num_headers, nm, vl );\n" +
                " htp.init;\n" +
                " htp.HTBUF_LEN := 63;\n" +
                "end;";
        /**
         * num_headers is the count owa.init_cgi_env takes from the two arrays, which pair names
         * and values by index. For example, 3 headers means both arrays must hold at least 3
         * entries.
         */
        private static final Statement INIT_STMT = StatementsProvider.getInstance().call()
                .append(INIT_SQL)
                .parameter("num_headers", Integer.class, ParameterAccess.IN)
                .parameter("header_names", String[].class, ParameterAccess.IN)
                .parameter("header_values", String[].class, ParameterAccess.IN)
                .build();
        private static final String INIT_APEX_SQL = "declare\n" +
                " nm owa.vc_arr := :header_names;\n" +
                " vl owa.vc_arr := :header_values;\n" +
                "begin\n" +
                " owa.init_cgi_env( :num_headers, nm, vl );\n" +
                " htp.init;\n" +
                " htp.HTBUF_LEN := 63;\n" +
                "end;";
        private static final Statement INIT_APEX_STMT = StatementsProvider.getInstance().call()
                .append(INIT_SQL)
                .parameter("num_headers", Integer.class, ParameterAccess.IN)
                .parameter("header_names", String[].class, ParameterAccess.IN)
                .parameter("header_values", String[].class, ParameterAccess.IN)
                .build();

        /**
         * Passes the single cookie string to ords_metadata.ords_http_write.save_secure_cookie and
         * binds nothing back.
         */
        private static final String SAVE_COOKIE_SQL = "begin ords_metadata.ords_http_write.save_secure_cookie(p_cookie => :cookie); end;";
        private static final Statement SAVE_COOKIE_STMT = StatementsProvider.getInstance().call()
                .append(SAVE_COOKIE_SQL)
                .parameter("cookie", String.class, ParameterAccess.IN)
                .build();
        /**
         * Does the INIT setup, then finds the gateway patch flag and version. Both lookups use
         * EXECUTE IMMEDIATE, so the block still compiles where the properties view or apex_release
         * is absent, and each lookup's errors are caught. A scalar subquery gives null when its
         * key row is missing, so a missing patching key also triggers the fallback, while any
         * version already found is kept. The fallback resolves APEX_RELEASE with
         * DBMS_UTILITY.NAME_RESOLVE, then reads patch_applied. If either step fails, L_PATCH
         * becomes 'N' and :VERSION stays null.
         */
        private static final String INIT_OUT_SQL =
                "DECLARE\n" +
                        "    NM         OWA.VC_ARR := :HEADER_NAMES;\n" +
                        "    VL         OWA.VC_ARR := :HEADER_VALUES;\n" +
                        "    L_PATCH    VARCHAR2(10) := null;\n" +
                        "    L_VERSION  VARCHAR2(100) := null;\n" +
                        "    SCHEMA     VARCHAR2(30);\n" +
                        "    PART1      VARCHAR2(30);\n" +
                        "    PART2      VARCHAR2(30);\n" +
                        "    DBLINK     VARCHAR2(30);\n" +
                        "    PART1_TYPE NUMBER(10);\n" +
                        "    OBJECT_NUM NUMBER(10);\n" +
                        "BEGIN\n" +
                        "    OWA.INIT_CGI_ENV(:NUM_HEADERS, NM, VL);\n" +
                        "    HTP.INIT;\n" +
                        "    HTP.HTBUF_LEN := 63;\n" +
                        " \n" +
                        "  --CHECK THE SCHEMA OVERRIDE FOR PL/SQL GATEWAY APPLICATION DETAILS\n" +
                        "  DECLARE\n" +
                        "    GATEWAY_DETAILS VARCHAR2(2000) := q'[ SELECT    \n" +
                        "                                    (SELECT VALUE FROM ORDS_METADATA.USER_ORDS_PROPERTIES WHERE KEY = 'plsql.gateway.patching') as patchingValue, \n" +
                        "                                    (SELECT VALUE FROM ORDS_METADATA.USER_ORDS_PROPERTIES WHERE KEY = 'plsql.gateway.version') as versionValue \n" +
                        "                                    FROM dual]';\n" +
                        "  BEGIN\n" +
                        "    BEGIN\n" +
                        "       EXECUTE IMMEDIATE GATEWAY_DETAILS INTO L_PATCH, L_VERSION;\n" +
                        "    EXCEPTION\n" +
                        "       WHEN OTHERS THEN\n" +
                        "           -- ignore exception and leave l_patch as null so fallback is executed\n" +
                        "           NULL;\n" +
                        "    END;\n" +
                        " \n" +
                        "    IF L_PATCH IS NULL THEN\n" +
                        "    -- L_PATCH  IS NULL, EITHER AN OLDER VERSION OF APEX IS PRESENT OR APEX IS NOT INSTALLED\n" +
                        "    -- CHECK IF APEX PRESENT\n" +
                        "      DECLARE\n" +
                        "        L_SQL VARCHAR2(200) := 'select patch_applied from apex_release';\n" +
                        "      BEGIN\n" +
                        "        DBMS_UTILITY.NAME_RESOLVE('APEX_RELEASE', 0, SCHEMA, PART1, PART2, DBLINK, PART1_TYPE, OBJECT_NUM);\n" +
                        "        EXECUTE IMMEDIATE L_SQL INTO L_PATCH;\n" +
                        "      EXCEPTION\n" +
                        "        WHEN OTHERS THEN\n" +
                        "        -- Could not access apex_release. Default l_patch to 'N' so it's still served \n" +
                        "          L_PATCH :='N';\n" +
                        "      END;\n" +
                        "    END IF;\n" +
                        "  END;\n" +
                        "    :PATCH := L_PATCH;\n" +
                        "    :VERSION :=L_VERSION; \n" +
                        "END;";

        /**
         * Same block as INIT_OUT_SQL, plus :sid, the session id from sys_context('USERENV','SID').
         * It is assigned before the lookups, whose errors are all caught inside the block.
         */
        private static final String INIT_OUT_SQL_DEBUG =
                "DECLARE\n" +
                        "    NM         OWA.VC_ARR := :HEADER_NAMES;\n" +
                        "    VL         OWA.VC_ARR := :HEADER_VALUES;\n" +
                        "    L_PATCH    VARCHAR2(10) := null;\n" +
                        "    L_VERSION  VARCHAR2(100) := null;\n" +
                        "    SCHEMA     VARCHAR2(30);\n" +
                        "    PART1      VARCHAR2(30);\n" +
                        "    PART2      VARCHAR2(30);\n" +
                        "    DBLINK     VARCHAR2(30);\n" +
                        "    PART1_TYPE NUMBER(10);\n" +
                        "    OBJECT_NUM NUMBER(10);\n" +
                        "BEGIN\n" +
                        "    OWA.INIT_CGI_ENV(:NUM_HEADERS, NM, VL);\n" +
                        "    HTP.INIT;\n" +
                        "    HTP.HTBUF_LEN := 63;\n" +
                        "    :sid := sys_context('USERENV','SID');\n" +
                        " \n" +
                        "  --CHECK THE SCHEMA OVERRIDE FOR PL/SQL GATEWAY APPLICATION DETAILS\n" +
                        "  DECLARE\n" +
                        "    GATEWAY_DETAILS VARCHAR2(2000) := q'[ SELECT    \n" +
                        "                                    (SELECT VALUE FROM ORDS_METADATA.USER_ORDS_PROPERTIES WHERE KEY = 'plsql.gateway.patching') as patchingValue, \n" +
                        "                                    (SELECT VALUE FROM ORDS_METADATA.USER_ORDS_PROPERTIES WHERE KEY = 'plsql.gateway.version') as versionValue \n" +
                        "                                    FROM dual]';\n" +
                        "  BEGIN\n" +
                        "    BEGIN\n" +
                        "       EXECUTE IMMEDIATE GATEWAY_DETAILS INTO L_PATCH, L_VERSION;\n" +
                        "    EXCEPTION\n" +
                        "       WHEN OTHERS THEN\n" +
                        "           -- ignore exception and leave l_patch as null so fallback is executed\n" +
                        "           NULL;\n" +
                        "    END;\n" +
                        " \n" +
                        "    IF L_PATCH IS NULL THEN\n" +
                        "    -- L_PATCH  IS NULL, EITHER AN OLDER VERSION OF APEX IS PRESENT OR APEX IS NOT INSTALLED\n" +
                        "    -- CHECK IF APEX PRESENT\n" +
                        "      DECLARE\n" +
                        "        L_SQL VARCHAR2(200) := 'select patch_applied from apex_release';\n" +
                        "      BEGIN\n" +
                        "        DBMS_UTILITY.NAME_RESOLVE('APEX_RELEASE', 0, SCHEMA, PART1, PART2, DBLINK, PART1_TYPE, OBJECT_NUM);\n" +
                        "        EXECUTE IMMEDIATE L_SQL INTO L_PATCH;\n" +
                        "      EXCEPTION\n" +
                        "        WHEN OTHERS THEN\n" +
                        "        -- Could not access apex_release. Default l_patch to 'N' so it's still served \n" +
                        "          L_PATCH :='N';\n" +
                        "      END;\n" +
                        "    END IF;\n" +
                        "  END;\n" +
                        "    :PATCH := L_PATCH;\n" +
                        "    :VERSION :=L_VERSION; \n" +
                        "END;";

        /**
         * The three header inputs must agree in the same way as for INIT. patch and version are
         * the values read back.
         */
        private static final Statement INIT_OUT_STMT = StatementsProvider.getInstance().call()
                .append(INIT_OUT_SQL)
                .parameter("num_headers", Integer.class, ParameterAccess.IN)
                .parameter("header_names", String[].class, ParameterAccess.IN)
                .parameter("header_values", String[].class, ParameterAccess.IN)
                .parameter("patch", String.class, ParameterAccess.OUT)
                .parameter("version", String.class, ParameterAccess.OUT)
                .build();

        /**
         * Same binds as INIT_OUT_STMT, plus the sid OUT that matches the extra :sid in the debug
         * block.
         */
        private static final Statement INIT_OUT_STMT_DEBUG = StatementsProvider.getInstance().call()
                .append(INIT_OUT_SQL_DEBUG)
                .parameter("num_headers", Integer.class, ParameterAccess.IN)
                .parameter("header_names", String[].class, ParameterAccess.IN)
                .parameter("header_values", String[].class, ParameterAccess.IN)
                .parameter("sid", String.class, ParameterAccess.OUT)
                .parameter("patch", String.class, ParameterAccess.OUT)
                .parameter("version", String.class, ParameterAccess.OUT)
                .build();
    }
}
