package oracle.dbtools.launcher.executable.jar;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entry point of a rewritten jar. It loads the class named in the manifest through a nested-jar
 * loader over this same jar.
 */
public class ExecutableJarEntrypoint {
    private ExecutableJarEntrypoint(ClassLoader parent, Path jar) {
        this.parent = parent;
        this.jar = jar;
    }
    /** Parent class loader. */
    private final ClassLoader parent;

    /** Jar file to use to create new classloader. */
    private final Path jar;


    /**
     * @param main main class to invoke main method of.
     * @param args arguments for main method.
     * @throws Exception
     */
    public void invoke(String main, String... args) throws Exception {
        // True when the arguments contain "install" without "adb", or contain "uninstall". Matches
        // whole arguments at any position.
        boolean checkUseOracleHome = this.checkUseOracleHomeProperty(args);
        ClassLoader cl = oracle.dbtools.launcher.executable.jar.NestedJarClassLoader.classLoader(parent, checkUseOracleHome, new Path[] { jar });
        Class<?> mainClass = cl.loadClass(main);
        // Set only after the class loads, so a failed load leaves the caller's context loader in
        // place.
        Thread.currentThread().setContextClassLoader(cl);
        Method mainMethod = method(mainClass, "main", String[].class);
        if (mainMethod == null) {
            throw new IllegalStateException(
                "Class: " + main + " does not have a method with signature: " + "public static void main(String[])");
        }
        
        // Set before main runs so the launched code can find this jar's absolute path.
        System.setProperty(JAR_PATH_SYSTEM_PROPERTY, jar.toAbsolutePath().toString());
        // Tells the installer that the driver jars of ORACLE_HOME were put before the program's.
        String oracleHome = System.getenv("ORACLE_HOME");
        if (checkUseOracleHome && oracleHome != null && oracleHome.length() > 0) {
            System.setProperty(USE_ORACLE_HOME_SYSTEM_PROPERTY, "true");
        }
        // Wrapping in Object[] passes the whole array as main's single parameter instead of
        // spreading the strings.
        mainMethod.invoke(null, new Object[] { args });
    }

    private boolean checkUseOracleHomeProperty(String... args) {
        boolean detectedADBCloudApp = false;
        Set<String> cliCmd = new LinkedHashSet<String>(Arrays.asList(args));
        if (cliCmd != null && !cliCmd.isEmpty()) {
            if (cliCmd.contains("install")) {
                if (!cliCmd.contains("adb")) {
                    detectedADBCloudApp = true;
                }
            } else if (cliCmd.contains("uninstall")) {
                detectedADBCloudApp = true;
            } 
        }
        return detectedADBCloudApp;
    }
    

    /**
     * Invokes the main method of the class named by the Executable-Jar-Main-Class
     * manifest attribute.
     *
     * @param args command line arguments.
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // The context loader is both searched for the manifest and used as parent of the nested
        // loader.
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        String main = main(parent);
        Path jar = jar(ExecutableJarEntrypoint.class);
        // Runs before invoke builds the first nested loader.
        NestedJarClassLoader.setup();
        ExecutableJarEntrypoint entrypoint = new ExecutableJarEntrypoint(parent, jar);
        try {
            entrypoint.invoke(main, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Retry once if the invocation failed with a LinkageError.
            if (LinkageError.class != cause.getClass()) {
                throw e;
            }
            entrypoint.invoke(main, args);
        } catch (Throwable t) {
            LOG.println(t.getMessage());
            t.printStackTrace(LOG);
        }
    }

    /**
     * Returns null when main is missing, not public, or access is denied.
     */
    private static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        return null;
    }

    /**
     * Gets the enclosing JAR for class.
     *
     * @param classInJar class in the JAR.
     * @return JAR containing class or throws NullPointerException if it cannot be
     *         determined.
     */
    static Path jar(Class<?> classInJar) throws IOException {
        URL url = classInJar.getProtectionDomain().getCodeSource().getLocation();
        // Only logged. Paths.get then throws the NullPointerException described above.
        if (url == null) {
            severe("Cannot determine code source location of: " + classInJar.getName());
        }
        try {
            Path file = Paths.get(url.toURI());
            return file;
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Gets the Executable-Jar-Main-Class attribute that specifies the main class to
     * invoke.
     *
     * @param cl classloader.
     * @return Executable-Jar-Main-Class attribute.
     * @throws IOException
     */
    private static String main(ClassLoader cl) throws IOException {
        Enumeration<URL> urls = cl.getResources(ExecutableJar.MANIFEST_PATH);
        // The first manifest on the loader's path carrying the attribute wins. Manifests from
        // other jars without it are skipped.
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (url != null) {
                try (InputStream props = url.openStream()) {
                    JarManifest manifest = JarManifest.read(props);
                    String mainClass = manifest.get(ExecutableJar.EXECUTABLE_JAR_MAIN_CLASS);
                    if (mainClass == null) {
                        continue;
                    }
                    return mainClass;
                }
            }
        }
        // No manifest names a main class.
        throw new IllegalStateException("Cannot load: " + ExecutableJar.MANIFEST_PATH + " from classloader: " + cl);
    }

    /**
     * Prints a message at SEVERE level.
     *
     * @param msg message.
     */
    private static void severe(String msg) {
        LOG.println("SEVERE: " + msg);
    }

    // System property holding the path of the launched JAR.
    private static final String JAR_PATH_SYSTEM_PROPERTY = ExecutableJarEntrypoint.class.getPackageName() + ".path";

    // System property telling the installer to use the ORACLE_HOME database connection.
    private static final String USE_ORACLE_HOME_SYSTEM_PROPERTY = "useOracleHome";
    
    private static final PrintStream LOG = System.out;
}
