/*
 * Builds a class loader over a given parent that adds Oracle client jars from the directory named
 * by ORACLE_HOME. When that variable is set and not empty, it adds jlib/orai18n.jar and the first
 * JDBC jar it finds in jdbc/lib; otherwise it returns the parent unchanged.
 */
package oracle.dbtools.launcher.executable.jar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

final class OracleHomeClassLoader extends URLClassLoader {
    private static final String ORAI18N_LIBRARY = "orai18n.jar";
    private static final String DEFAULT_NLS_DIR = "jlib";


    private OracleHomeClassLoader(ClassLoader parent) {
        super(new URL[] {}, parent);
    }

    /**
     * addURL is protected, so it is wrapped here; a File's URI always forms a valid file URL.
     */
    private void addFile(File f) {
        try {
            addURL(f.toURI().toURL());
        }
        catch (MalformedURLException e) {
            // can't fail
        }
    }

    static ClassLoader reparentClassLoader(ClassLoader parent) {
        ClassLoader cl = parent;
        String oh = System.getenv("ORACLE_HOME");
        if (oh != null && oh.length() > 0) {
            OracleHomeClassLoader ohcl = new OracleHomeClassLoader(parent);
            File home = new File(oh);
            File nlsDir = new File(home, DEFAULT_NLS_DIR);
            if (nlsDir.exists() && nlsDir.isDirectory()) {
                File f = new File(nlsDir, ORAI18N_LIBRARY);
                if (f.exists())
                    ohcl.addFile(f);
            }
            File jdbcDir = new File(home, DEFAULT_JDBC_DIR);
            if (jdbcDir.exists() && jdbcDir.isDirectory()) {
                for (String jar: JDBC_LIBRARIES) {
                    File f = new File(jdbcDir, jar);
                    if (f.exists()) {
                        ohcl.addFile(f);
                        // Only the first jar found is added. For example, if both ojdbc7.jar and
                        // ojdbc8.jar exist, only ojdbc7.jar is used.
                        break;
                    }
                }
            }
            // The new loader is returned even when no jar was found, and it then just delegates to
            // the parent.
            cl = ohcl;
        }
        return cl;
    }

    /**
     * The array order sets which jar wins in reparentClassLoader.
     */
    static final String[] JDBC_LIBRARIES = new String[] { "ojdbc7.jar", "ojdbc8.jar", "ojdbc6.jar" };
    
    static final String DEFAULT_JDBC_DIR = "jdbc" + File.separator + "lib";
}
