/*
 * Runs a named class's static main(String[]) inside a class loader built from the .jar and .war
 * files found under a set of base locations. Builder gathers the base locations, the main class,
 * the arguments and an optional output stream, either from calls or from option lists. launcherFor
 * reads the args file from the root folder before the real command line. call() swaps System.out,
 * the context class loader and the system properties while main runs, and restores all three
 * afterwards.
 */
package oracle.dbtools.launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.launcher.executable.jar.NestedJarClassLoader;

public class Launcher implements Callable<Void> {
    /**
     * Thrown by build() when neither Builder.mainClass nor the MAIN_CLASS_PROPERTY system property
     * supplies a class name.
     */
    public static final class MainClassNotSpecifiedException extends IllegalStateException {
        private static final long serialVersionUID = -6399923411283506342L;

        private MainClassNotSpecifiedException() {
        }

    }

    private static final String _PACKAGE = Launcher.class.getPackage().getName();
    /**
     * build() reads this system property only when no main class was set on the Builder.
     */
    public static final String MAIN_CLASS_PROPERTY = _PACKAGE + ".mainClass";
    private static final Logger LOG = Logger.getLogger(_PACKAGE);

    private static final String MAIN_METHOD = "main";

    // Command line options.
    private static final String BASE_LOCATION_OPTION = "--base";
    private static final String MAIN_CLASS_OPTION = "--main";

    /**
     * Splits --base values, so on a platform whose separator is ":" the value "lib:ext" yields two
     * base locations.
     */
    private static final String PATH_SEPARATOR = System.getProperty("path.separator", ":");
    private static final String LAUNCHER_ARGS_RESOURCE = "dbtools-launcher.args";

    /**
     * Insertion-ordered, so the jars from earlier locations come first in the URL class loader,
     * and a duplicate real path is kept once.
     */
    private final Set<Path> baseLocations;

    /** Main class to use. */
    private final String mainClass;

    /** Command line arguments. */
    private final List<String> args;

    private final OutputStream stdout;

    /**
     * Copies both collections, so later changes to the Builder do not reach a built Launcher.
     */
    private Launcher(Set<Path> baseLocations, OutputStream stdout, String mainClass, List<String> args) {
        this.baseLocations = Collections.unmodifiableSet(new LinkedHashSet<>(baseLocations));
        this.stdout = stdout;
        this.mainClass = mainClass;
        this.args = Collections.unmodifiableList(new ArrayList<>(args));
    }

    public static void main(String... args) throws Exception {
        launcherFor(Arrays.asList(args)).build().call();
    }

    /**
     * The file's arguments are parsed first, so its plain arguments come before the command-line
     * ones. A --main on the command line overwrites one from the file, because mainClass just
     * replaces the field.
     */
    public static Builder launcherFor(List<String> args) throws IOException {
        return using(defaultRootFolder()).discoverArgs().parse(args);
    }

    public static Builder using(Path rootFolder) {
        return new Builder(rootFolder);
    }

    /**
     * Uses the folder that contains the launcher's code-source location, such as the directory
     * holding the jar. If the location is missing or not a valid URI, it falls back to the working
     * directory.
     */
    private static Path defaultRootFolder() {
        CodeSource codeSource = Launcher.class.getProtectionDomain().getCodeSource();
        URL location = codeSource == null ? null : codeSource.getLocation();
        if (location != null) {
            try {
                return Paths.get(location.toURI()).getParent();
            } catch (URISyntaxException e) {
                LOG.log(Level.SEVERE, e, e::getMessage);
            }
        }
        return Paths.get(".");
    }

    public static class Builder {
        /**
         * Creates a launcher builder that resolves base locations against the
         * root folder.
         *
         * @param rootFolder top level folder to resolve base locations against.
         */
        public Builder(Path rootFolder) {
            this.parser = new CommandLineParser();
            this.rootFolder = rootFolder;
            this.baseLocations = new LinkedHashSet<>();
            for (Iterator<Path> baseFolder = baseLocations.iterator(); baseFolder.hasNext();) {
                baseLocations.add(baseFolder.next());
            }
        }

        public Builder args(String... args) {
            return args(Arrays.asList(args));
        }

        /**
         * Resolves against the root folder at call time, so a later rootFolder(...) call does not
         * move locations already added. If toRealPath fails, the resolved but unreal path is kept.
         */
        public Builder baseLocation(Path baseLocation) {
            Path resolved = realPath(rootFolder.resolve(baseLocation));
            LOG.fine("Add base location: " + resolved);
            baseLocations.add(resolved);
            return this;
        }

        public Builder rootFolder(Path rootFolder) {
            this.rootFolder = rootFolder;
            return this;
        }

        public Builder args(Iterable<String> args) {
            for (String arg: args) {
                arg(arg);
            }
            return this;
        }

        /**
         * --base and --main each consume the next element, so an option given last with no value
         * makes args.get throw IndexOutOfBoundsException. Example: ["--base", "lib:ext", "x"] adds
         * root/lib and root/ext and leaves the arguments as ["x"]. All other elements, including
         * unknown options, pass through as arguments.
         */
        public Builder parse(List<String> args) {
            for (int i = 0; i < args.size(); i++) {        
                String arg = args.get(i);
                if (BASE_LOCATION_OPTION.equals(arg)) {
                    i++;
                    String value = args.get(i);
                    String[] paths = value.split(PATH_SEPARATOR);
                    for (String path: paths) {
                        baseLocation(Paths.get(path.trim()));
                    }
                } else if (MAIN_CLASS_OPTION.equals(arg)) {
                    i++;
                    String value = args.get(i);
                    mainClass(value);
                } else {
                    arg(arg);
                }
            }
            return this;
        }

        private Builder arg(String arg) {
            args.add(arg);
            return this;
        }

        /**
         * Sets the main class to use. Will override main class specified by system
         * property.
         *
         * @param mainClass main class to use.
         */
        public Builder mainClass(String mainClass) {
            LOG.fine("Setting main class to: " + mainClass);
            this.mainClass = mainClass;
            return this;
        }

        public Builder stdout(OutputStream stdout) {
            this.stdout = stdout;
            return this;
        }

        public Launcher build() throws MainClassNotSpecifiedException {
            // A main class set on the Builder takes precedence over the system property.
            String mainClass = this.mainClass == null ? System.getProperty(MAIN_CLASS_PROPERTY) : this.mainClass;
            if (mainClass == null) {
                throw new MainClassNotSpecifiedException();
            }

            return new Launcher(baseLocations, stdout, mainClass, args);
        }

        /**
         * The file is split by CommandLineParser, with '#' lines dropped and quotes honoured, then
         * fed through parse, so it may itself contain --base and --main.
         */
        public Builder discoverArgs() throws IOException {
            Path argsResource = rootFolder.resolve(LAUNCHER_ARGS_RESOURCE);
            if (Files.exists(argsResource)) {
                LOG.fine("Reading command line arguments from:" + realPath(argsResource));
                return parse(parser.parse(Files.readAllLines(argsResource, StandardCharsets.UTF_8).stream()));
            }
            LOG.fine("Could not find " + LAUNCHER_ARGS_RESOURCE + " in: " + realPath(rootFolder));
            return this;
        }

        private final transient CommandLineParser parser;
        private final Set<Path> baseLocations;
        private final List<String> args = new ArrayList<>();
        private Path rootFolder;
        private String mainClass;
        private OutputStream stdout;
    }

    /**
     * Falls back to the given path when toRealPath fails, for example for a file that does not
     * exist. The failure is logged at FINE only.
     */
    private static final Path realPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            LOG.log(Level.FINE, e, e::getMessage);
            return path;
        }
    }

    @Override
    public Void call() throws Exception {
        // These values are captured before anything is changed, so the finally block can restore
        // them even when loading or main throws.
        PrintStream existingStdout = System.out;
        ClassLoader existingClassLoader = Thread.currentThread().getContextClassLoader();
        // Takes a copy, because System.getProperties returns the live object that main may change;
        // setProperties later puts the snapshot back.
        Properties existingProperties = (Properties) System.getProperties().clone();
        try {
            // When no stream was given, the current System.out is reinstalled unchanged.
            PrintStream stdout = this.stdout == null ? existingStdout : printStream(this.stdout);
            System.setOut(stdout);
            ClassLoader classLoader = classLoader(stdout, existingClassLoader);
            Thread.currentThread().setContextClassLoader(classLoader);
            Class<?> type = classLoader.loadClass(mainClass);
            String[] args = this.args.toArray(new String[this.args.size()]);

            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // The lookup is made with Launcher's access, so main must be static, return void, take
            // String[] and be accessible from here. Otherwise NoSuchMethodException or
            // IllegalAccessException is thrown.
            MethodHandle main = lookup.findStatic(type, MAIN_METHOD, MethodType.methodType(void.class, String[].class));
            main.invoke(args);
        } catch (Throwable t) {
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t);
        } finally {
            System.setProperties(existingProperties);
            Thread.currentThread().setContextClassLoader(existingClassLoader);
            System.setOut(existingStdout);
        }
        return null;
    }

    private PrintStream printStream(OutputStream stdout) {
        if (stdout instanceof PrintStream) {
            return (PrintStream) stdout;
        }
        return new PrintStream(stdout);
    }

    /**
     * Searches each base location to depth 4 for .jar files and puts them in one URLClassLoader
     * over the parent. .war files found the same way are then layered on top through
     * NestedJarClassLoader. If no jars are found, the parent is used directly; if no wars are
     * found, no extra layer is added.
     */
    private ClassLoader classLoader(PrintStream stdout, ClassLoader parent) throws IOException {
        Set<URL> jars = new LinkedHashSet<>();
        // Load standard jars.
        for (Path location: baseLocations) {
            jars.addAll(
                Files
                    .find(location, 4, Launcher::isJarFile)
                    .map(this::toURL)
                    .collect(Collectors.toList())
            );
        }
        ClassLoader classLoader = jars.isEmpty() ? parent : new URLClassLoader(jars.toArray(new URL[jars.size()]), parent);
        // Load war files.
        Set<Path> wars = new LinkedHashSet<>();
        for (Path location: baseLocations) {
            wars.addAll(
                Files
                    .find(location, 4, Launcher::isWarFile)
                    .collect(Collectors.toList())
            );
        }
        return wars.isEmpty() ? classLoader : NestedJarClassLoader.classLoader(classLoader, wars);
    }

    private URL toURL(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Case-sensitive suffix test on regular files only, so a directory named x.jar is skipped.
     */
    static boolean isJarFile(Path path, BasicFileAttributes attrs) {
        return path.getFileName().toString().endsWith(".jar") && attrs.isRegularFile();
    }

    static boolean isWarFile(Path path, BasicFileAttributes attrs) {
        return path.getFileName().toString().endsWith(".war") && attrs.isRegularFile();
    }
}
