/*
 * Writes tnsnames.ora files into a temporary folder and checks what TNSHelper reads from them. The
 * first test points the oracle.net.tns_admin system property at the folder, then reads the entries
 * and connects through one of them with SQLScripts. The second test gives the folder to the
 * program's settings as db.tnsDirectory and names an alias from an included file. When serve
 * starts, that alias is resolved into the pool. The system property is state shared by the whole
 * JVM, so it is cleared after each test.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.common.install.InstallConstants;

/**
 * tnsnames.ora found in the folder the TNS admin setting names and read into entries: several
 * names for one descriptor, comments, an alias of an alias, an included file; CONNECT by a name;
 * the pool of a TNS alias, which {@code serve} connects through the file of its TNS folder.
 */
class TNSHelperTest {

    /**
     * Being an instance field, the folder is a new one for each test.
     */
    @TempDir
    Path admin;

    @AfterEach
    void forgetTheFolder() {
        // Without this, a later test in the same JVM would still find the tnsnames.ora of a
        // finished test.
        System.clearProperty("oracle.net.tns_admin");
    }

    @Test
    void readsTheEntriesOfTheTnsAdminFolder() throws Exception {
        // Several forms are in one file: two names for one descriptor, a whole-line comment, a
        // trailing comment, a one-line descriptor, an alias whose value is another name, and an
        // IFILE naming a file relative to this folder.
        Files.writeString(admin.resolve("tnsnames.ora"), "# test entries\n"
                + "ORCL, ORCL2 =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = 1521)) # local\n"
                + "    (CONNECT_DATA = (SERVICE_NAME = tnshelpertest))\n  )\n"
                + "OTHER = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h2)(PORT=1522))(CONNECT_DATA=(SID=XE)))\n"
                + "ALIASED = ORCL\nIFILE = more.ora\n");
        Files.writeString(admin.resolve("more.ora"),
                "EXTRA = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h3)(PORT=1523))(CONNECT_DATA=(SERVICE_NAME=x)))\n");
        // The property is set only once both files exist.
        System.setProperty("oracle.net.tns_admin", admin.toString());

        List<TCPTNSEntry> entries = TNSHelper.getTNSEntries();
        // The list is sorted by name and holds both ORCL and ORCL2, EXTRA from more.ora and
        // ALIASED, while IFILE itself is no entry.
        assertEquals(List.of("ALIASED", "EXTRA", "ORCL", "ORCL2", "OTHER"),
                entries.stream().map(TCPTNSEntry::getName).collect(Collectors.toList()));
        // The lower-case name still finds ORCL2, so lookup ignores case.
        TCPTNSEntry orcl2 = TNSHelper.getEntry("orcl2");
        assertEquals("localhost", orcl2.getHostname());
        assertEquals("1521", orcl2.getPortno());
        assertEquals("tnshelpertest", orcl2.getServicename());
        // ALIASED names ORCL, and ORCL2 shares ORCL's descriptor, so the two descriptors are
        // equal.
        assertEquals(orcl2.getDescriptor(), TNSHelper.getEntry("aliased").getDescriptor());
        assertEquals("XE", TNSHelper.getEntry("OTHER").getSid());
        assertEquals("h3", TNSHelper.getEntry("EXTRA").getHostname());
        // The path given is that of the main file, not of more.ora.
        assertEquals(admin.resolve("tnsnames.ora").toString(), TNSHelper.getTnsnamesFile());

        // CONNECT by orcl2 goes through the descriptor read above, and the query then runs on that
        // connection.
        String out = SQLScripts.execute(null, "connect scott/tiger@orcl2\nselect 1 as one from sysibm.sysdummy1;\n");
        assertTrue(out.contains("Connected.\n"), out);
        assertTrue(out.contains("ONE\n---\n1\n"), out);
    }

    @Test
    void poolOfAnAliasInAnIncludedFileConnectsToItsDatabase(@TempDir Path config) throws Exception {
        // The table is made in the database of service tnsincluded, which only the included entry
        // names, so the insert below can only succeed if the pool used that entry.
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:tnsincluded", "HR", "hr"); Statement stmt = conn.createStatement()) {
            stmt.execute("create table marker (x int)");
        }
        // Here IFILE is an absolute path into a subfolder, and OTHER names another service, in
        // which marker does not exist.
        Files.writeString(admin.resolve("tnsnames.ora"), "OTHER = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))"
                + "(CONNECT_DATA=(SERVICE_NAME=tnsother)))\nIFILE = " + admin.resolve("sub/more.ora") + "\n");
        Files.writeString(Files.createDirectories(admin.resolve("sub")).resolve("more.ora"),
                "INCLUDED = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=tnsincluded)))\n");
        Program program = new Program(config);
        program.run("", "config", "set", "db.connectionType", "tns");
        program.run("", "config", "set", "db.tnsDirectory", admin.toString());
        program.run("", "config", "set", "db.tnsAliasName", "INCLUDED");
        program.run("", "config", "set", "db.username", "HR");
        program.run("hr\n", "config", "secret", "--password-stdin", "db.password");
        program.run("", "config", "set", "restEnabledSql.active", "true");
        // With this setting, a request counts as HTTPS only if it carries this header, so the
        // request below sends it.
        program.run("", "config", "set", "--global", "security.httpsHeaderCheck", "X-Forwarded-Proto:https");
        program.run("tiger\n", "config", "user", "add", "--password-stdin", "scott", InstallConstants.ORDS_SQLDEV_ROLE);
        try (Program.Server server = program.serve()) {
            HttpResponse<String> sql = server.send(Program.Server.basic(server.request("/ords/_/sql"), "scott:tiger")
                    .header("X-Forwarded-Proto", "https").header("Content-Type", "application/sql")
                    .POST(HttpRequest.BodyPublishers.ofString("insert into marker values (1)")));
            assertEquals(200, sql.statusCode(), sql.body());
            // The body reports one inserted row, which proves that marker was found.
            assertTrue(sql.body().contains("\"response\":[\"\\n1 row inserted.\\n\\n\"]"), sql.body());
        }
    }
}
