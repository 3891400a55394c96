/*
 * Runs CONNECT -SAVE commands through SQLScripts with no connection, then reads the store back
 * through ConnectionStorage. The store lives under the dbtools.home system property. The BeforeAll
 * hook points that property at a temporary folder before any test runs.
 */
package oracle.dbtools.core.connections.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.SQLScripts;

/**
 * Connections saved by CONNECT -SAVE in the store under the tools' home folder: one folder per
 * name, readable by its owner only, without the password; a name is not saved twice.
 */
class ConnectionStorageTest {

    /**
     * The field is static so the BeforeAll hook can read it; one folder serves the whole class.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void useTemporaryHome() {
        // This must be set before any storage lookup, or the store would be looked for elsewhere.
        System.setProperty("dbtools.home", home.toString());
    }

    @Test
    void connectSaveStoresTheConnectionWithoutItsPassword() throws Exception {
        String url = "jdbc:oracle:thin:@localhost:1521/connectionstoragetest";
        // There are three commands. The first saves my/db:1 with -replace, so an old entry cannot
        // block it. The second tries the same name without -replace, and the third uses a name
        // containing a backtick.
        String out = SQLScripts.execute(null, "connect -replace -save my/db:1 scott/tiger@" + url + "\n"
                + "connect -save my/db:1 scott/tiger@" + url + "\nconnect -save bad`name scott/tiger@" + url + "\n");
        assertTrue(out.contains("Connection my/db:1 saved."), out);
        assertTrue(out.contains("A connection named my/db:1 is saved already; use -REPLACE to replace it."), out);
        assertTrue(out.contains("Invalid connection name: bad`name"), out);

        ConnectionStorage storage = ConnectionStorage.instance();
        // The folder name is the connection name with each / and : turned into _, so my/db:1
        // becomes my_db_1.
        assertTrue(storage.listConnectionDirectories().contains("my_db_1"), storage.listConnectionDirectories().toString());
        ConnectionDefinition saved = storage.loadConnection("my_db_1");
        assertEquals("my/db:1", saved.getConnectionName());
        assertEquals("scott", saved.getDbtoolsProperties().getProperty(PropertyNames.USER_NAME_KEY));
        assertEquals(url, saved.getDbtoolsProperties().getProperty(PropertyNames.URL_KEY));
        Path dir = saved.getConnectionDirectory();
        // Only the owner has access: the folder is rwx------ and the properties file below is
        // rw-------.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir)));
        Path properties = dir.resolve(PropertyNames.DBTOOLS_PROPERTIES);
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(properties)));
        // The password tiger from the command line does not appear in the saved file.
        assertFalse(Files.readString(properties).contains("tiger"));
    }
}
