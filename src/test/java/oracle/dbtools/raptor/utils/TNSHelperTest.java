package oracle.dbtools.raptor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.Scripts;

/**
 * tnsnames.ora found in the folder the TNS admin setting names and read into entries: several
 * names for one descriptor, comments, an alias of an alias, an included file; CONNECT by a name.
 */
class TNSHelperTest {

    @TempDir
    Path admin;

    @AfterEach
    void forgetTheFolder() {
        System.clearProperty("oracle.net.tns_admin");
    }

    @Test
    void readsTheEntriesOfTheTnsAdminFolder() throws Exception {
        Files.writeString(admin.resolve("tnsnames.ora"), "# test entries\n"
                + "ORCL, ORCL2 =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = 1521)) # local\n"
                + "    (CONNECT_DATA = (SERVICE_NAME = tnshelpertest))\n  )\n"
                + "OTHER = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h2)(PORT=1522))(CONNECT_DATA=(SID=XE)))\n"
                + "ALIASED = ORCL\nIFILE = more.ora\n");
        Files.writeString(admin.resolve("more.ora"),
                "EXTRA = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h3)(PORT=1523))(CONNECT_DATA=(SERVICE_NAME=x)))\n");
        System.setProperty("oracle.net.tns_admin", admin.toString());

        List<TCPTNSEntry> entries = TNSHelper.getTNSEntries();
        assertEquals(List.of("ALIASED", "EXTRA", "ORCL", "ORCL2", "OTHER"),
                entries.stream().map(TCPTNSEntry::getName).collect(Collectors.toList()));
        TCPTNSEntry orcl2 = TNSHelper.getEntry("orcl2");
        assertEquals("localhost", orcl2.getHostname());
        assertEquals("1521", orcl2.getPortno());
        assertEquals("tnshelpertest", orcl2.getServicename());
        assertEquals(orcl2.getDescriptor(), TNSHelper.getEntry("aliased").getDescriptor());
        assertEquals("XE", TNSHelper.getEntry("OTHER").getSid());
        assertEquals("h3", TNSHelper.getEntry("EXTRA").getHostname());
        assertEquals(admin.resolve("tnsnames.ora").toString(), TNSHelper.getTnsnamesFile());

        String out = Scripts.run(new ScriptRunnerContext(), null, "connect scott/tiger@orcl2\nselect 1 as one from sysibm.sysdummy1;\n");
        assertTrue(out.contains("Connected.\n"), out);
        assertTrue(out.contains("ONE\n---\n1\n"), out);
    }
}
