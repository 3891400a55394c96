package oracle.dbtools.launcher.executable.jar;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Loads classes and resources from the jars nested in archives laid out as a web archive: the
 * classes in the archive's {@code WEB-INF/classes/} folder and the jars in its
 * {@code WEB-INF/lib/} folder, in that order, the jars in name order. The nested jars are read in
 * memory; their resources are served through {@code exejar:} URLs of the form
 * {@code exejar:/<archive file name>/<nested root>!/<entry>}, such as
 * {@code exejar:/app.war/WEB-INF/lib/a.jar!/META-INF/x}.
 * <p>
 * As usual the parent is asked first, so classes at the root of the archive (such as this
 * launcher) come from the class path. Classes and resources found nowhere else are taken from the
 * jars in the {@code lib/ext/} folder next to the first archive, which see the classes of this
 * loader.
 */
public class NestedJarClassLoader extends ClassLoader {

    static {
        // Lets loadClass lock per class name. index and roots are filled only in the constructor
        // and only read afterwards.
        ClassLoader.registerAsParallelCapable();
    }

    /** The folder of the nested jars. */
    static final String NESTED_JARS = "WEB-INF/lib/";

    /** The folder of the nested classes. */
    static final String NESTED_CLASSES = "WEB-INF/classes/";

    /**
     * Read and written only inside the synchronized setup.
     */
    private static boolean handlerInstalled;

    /**
     * The root of the classes of one nested jar, or of the nested classes folder.
     */
    private static final class Root {
        private final String id;
        private final ProtectionDomain domain;
        private Manifest manifest;
        private boolean manifestRead;
        private final Path path;

        Root(String id, Path path, ProtectionDomain domain) {
            this.id = id;
            this.path = path;
            this.domain = domain;
        }

        /**
         * The manifest of the nested jar, null if it has none.
         */
        synchronized Manifest manifest() throws IOException {
            // If reading throws, manifestRead stays false, so the next call tries again.
            if (!manifestRead) {
                Path file = path.resolve(ExecutableJar.MANIFEST_PATH);
                if (Files.isRegularFile(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        manifest = new Manifest(in);
                    }
                }
                manifestRead = true;
            }
            return manifest;
        }
    }

    /**
     * Serves the content of a nested entry.
     */
    private static final class NestedConnection extends URLConnection {
        private final byte[] content;

        NestedConnection(URL url, byte[] content) {
            super(url);
            this.content = content;
        }

        @Override
        public void connect() {
            // Nothing is opened here. The content was read in full when the connection was made.
            connected = true;
        }

        @Override
        public long getContentLengthLong() {
            return content.length;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }
    }

    private final ExtensionLibraryClassLoader extensions;
    private final Map<String, List<Root>> index = new HashMap<>();
    private final Map<String, Root> roots = new LinkedHashMap<>();

    private NestedJarClassLoader(ClassLoader parent, Collection<Path> archives) throws IOException {
        super(parent);
        for (Path archive : archives) {
            addArchive(archive);
        }
        // Only the first archive's lib/ext folder is used. With no archives the extension loader
        // has no jars.
        Path first = archives.isEmpty() ? null : archives.iterator().next();
        extensions = first == null ? new ExtensionLibraryClassLoader() : new ExtensionLibraryClassLoader(first, this);
    }

    /**
     * The loader of the jars in the {@code lib/ext/} folder next to the first archive.
     *
     * @return the extension loader, without jars when there is no such folder.
     */
    public ExtensionLibraryClassLoader extensionLibraryClassLoader() {
        return extensions;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // For example, "a.b.C" becomes "a/b/C.class".
        String entry = name.replace('.', '/') + ".class";
        List<Root> found = index.get(entry);
        if (found == null) {
            return extensions.findClass(name);
        }
        // The first root wins: the classes folder of the first archive, then its jars in name
        // order, then the next archive. Copies in later roots are never defined.
        Root root = found.get(0);
        try {
            byte[] bytes = Files.readAllBytes(root.path.resolve(entry));
            // The package is defined before its first class so it carries the manifest attributes
            // of the jar that holds that class.
            definePackage(name, root);
            return defineClass(name, bytes, 0, bytes.length, root.domain);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected URL findResource(String name) {
        List<Root> found = index.get(name);
        if (found == null) {
            return extensions.findResource(name);
        }
        return url(found.get(0), name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>();
        List<Root> found = index.get(name);
        if (found != null) {
            for (Root root : found) {
                urls.add(url(root, name));
            }
        }
        // Nested roots come first, in root order, and extension jars come after them.
        urls.addAll(Collections.list(extensions.findResources(name)));
        return Collections.enumeration(urls);
    }

    /**
     * Reads nested resources directly, whatever the context class loader of the thread.
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        // getResource asks the parent first, so the URL may also use a protocol other than exejar.
        URL url = getResource(name);
        if (url == null) {
            return null;
        }
        try {
            if (NestedResourceHandler.PROTOCOL.equals(url.getProtocol())) {
                // Opened through this loader rather than URL.openStream, which would use the
                // process-wide handler installed by setup.
                return resource(url).getInputStream();
            }
            return url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "NestedJarClassLoader [roots=" + roots.keySet() + "]";
    }

    /**
     * Opens a connection to a nested resource of this loader.
     *
     * @param url an {@code exejar:} URL made by this loader.
     * @return the connection.
     * @throws IOException if the URL names no nested resource of this loader.
     */
    URLConnection resource(URL url) throws IOException {
        // For "/app.war/WEB-INF/lib/a.jar!/META-INF/x" the root id is "app.war/WEB-INF/lib/a.jar"
        // and the entry is "META-INF/x". The first "!/" splits them.
        String path = url.getPath();
        int separator = path.indexOf("!/");
        if (separator == -1) {
            throw new FileNotFoundException(url.toExternalForm());
        }
        Root root = roots.get(path.substring(1, separator));
        String entry = path.substring(separator + 2);
        // A folder entry is not a regular file, so it also gives FileNotFoundException.
        if (root == null || !Files.isRegularFile(root.path.resolve(entry))) {
            throw new FileNotFoundException(url.toExternalForm());
        }
        return new NestedConnection(url, Files.readAllBytes(root.path.resolve(entry)));
    }

    private void addArchive(Path archive) throws IOException {
        FileSystem outer = FileSystems.newFileSystem(archive, (ClassLoader) null);
        String archiveName = archive.getFileName().toString();
        CodeSource codeSource = new CodeSource(archive.toUri().toURL(), (Certificate[]) null);
        // All roots of one archive share this domain, whose code source is the outer archive.
        ProtectionDomain domain = new ProtectionDomain(codeSource, null, this, null);

        Path classes = outer.getPath(NESTED_CLASSES);
        if (Files.isDirectory(classes)) {
            // The id drops the trailing slash, for example "app.war/WEB-INF/classes".
            addRoot(new Root(archiveName + "/" + NESTED_CLASSES.substring(0, NESTED_CLASSES.length() - 1), classes, domain));
        }
        Path lib = outer.getPath(NESTED_JARS);
        if (Files.isDirectory(lib)) {
            List<Path> jars;
            try (Stream<Path> listing = Files.list(lib)) {
                // Uses String.compareTo, so the order is case-sensitive: "B.jar" comes before
                // "a.jar".
                jars = listing
                    .filter(jar -> jar.getFileName().toString().endsWith(".jar") && Files.isRegularFile(jar))
                    .sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                    .collect(Collectors.toList());
            }
            for (Path jar : jars) {
                FileSystem nested = FileSystems.newFileSystem(jar, (ClassLoader) null);
                // The id has the form "app.war/WEB-INF/lib/a.jar" and must match what resource()
                // parses out of URLs.
                addRoot(new Root(archiveName + "/" + NESTED_JARS + jar.getFileName(), nested.getPath("/"), domain));
            }
        }
    }

    private void addRoot(Root root) throws IOException {
        roots.put(root.id, root);
        try (Stream<Path> entries = Files.walk(root.path)) {
            entries.forEach(entry -> {
                if (entry.equals(root.path)) {
                    return;
                }
                // Gives names such as "a/b/C.class". A folder gets a trailing slash, as in "a/b/",
                // to match folder lookups.
                String name = root.path.relativize(entry).toString();
                if (Files.isDirectory(entry)) {
                    name = name + "/";
                }
                // A name in several roots lists them in the order the roots were added, which is
                // the first-wins order used by findClass and findResource.
                index.computeIfAbsent(name, key -> new ArrayList<>(1)).add(root);
            });
        } catch (UncheckedIOException e) {
            // Files.walk reports read errors as UncheckedIOException. Unwrapping it lets the
            // constructor throw a plain IOException.
            throw e.getCause();
        }
    }

    /**
     * Defines the package of a class, once, with the attributes of the nested jar's manifest.
     */
    private void definePackage(String className, Root root) throws IOException {
        int dot = className.lastIndexOf('.');
        // A class in the unnamed package has no package to define.
        if (dot == -1) {
            return;
        }
        String packageName = className.substring(0, dot);
        if (getDefinedPackage(packageName) != null) {
            return;
        }
        Manifest manifest = root.manifest();
        // With no manifest, every attribute passed below is null.
        Attributes main = manifest == null ? new Attributes() : manifest.getMainAttributes();
        try {
            definePackage(packageName,
                main.getValue(Attributes.Name.SPECIFICATION_TITLE),
                main.getValue(Attributes.Name.SPECIFICATION_VERSION),
                main.getValue(Attributes.Name.SPECIFICATION_VENDOR),
                main.getValue(Attributes.Name.IMPLEMENTATION_TITLE),
                main.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
                main.getValue(Attributes.Name.IMPLEMENTATION_VENDOR),
                null);
        } catch (IllegalArgumentException e) {
            // defined meanwhile by another thread
        }
    }

    private static URL url(Root root, String name) {
        try {
            // The handler is passed explicitly, so URLs can be built even before setup installs
            // the factory.
            return new URL(NestedResourceHandler.PROTOCOL, null, -1, "/" + root.id + "!/" + name, NestedResourceHandler.INSTANCE);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a loader of the jars nested in archives.
     *
     * @param parent the parent loader.
     * @param useOracleHome whether the JDBC and NLS jars of the {@code ORACLE_HOME} environment
     *     variable come between the parent and the new loader.
     * @param jars the archives.
     * @return the loader.
     * @throws IOException if an archive cannot be read.
     */
    public static ClassLoader classLoader(ClassLoader parent, boolean useOracleHome, Path[] jars) throws IOException {
        ClassLoader effectiveParent = useOracleHome ? OracleHomeClassLoader.reparentClassLoader(parent) : parent;
        // List.of throws NullPointerException for a null array or a null element.
        return new NestedJarClassLoader(effectiveParent, List.of(jars));
    }

    /**
     * Creates a loader of the jars nested in archives.
     *
     * @param parent the parent loader.
     * @param archives the archives.
     * @return the loader.
     * @throws IOException if an archive cannot be read.
     */
    public static ClassLoader classLoader(ClassLoader parent, Collection<Path> archives) throws IOException {
        // Copies the collection, so later changes by the caller have no effect. Its iteration
        // order decides which archive is first.
        return new NestedJarClassLoader(parent, new ArrayList<>(archives));
    }

    /**
     * Installs the handler of {@code exejar:} URLs for the whole process, once.
     */
    public static synchronized void setup() {
        if (!handlerInstalled) {
            // setURLStreamHandlerFactory throws an Error if any factory is already set in the JVM.
            // The flag only guards repeat calls of this method.
            URL.setURLStreamHandlerFactory(new HandlerFactory());
            handlerInstalled = true;
        }
    }
}
