/*
 * Builds, once at construction, an index from annotation type name to the classes, packages and
 * static final fields that carry that annotation, found in class folders on disk. The constructor
 * finds each super package's folder roots through the parent class loader. It then walks every
 * matching package folder, loads each class file through one FolderClassLoader shared by all
 * roots, and records every declared annotation as an AnnotationSite. Sites hold only a kind and a
 * name, so callers turn them back into reflective elements with asAnnotatedElement and a class
 * loader of their choice. The index and the roots are not changed after construction.
 */
package oracle.dbtools.common.reflect;

import static java.lang.reflect.Modifier.isFinal;
import static java.lang.reflect.Modifier.isStatic;
import static javax.lang.model.element.ElementKind.CLASS;
import static javax.lang.model.element.ElementKind.FIELD;
import static javax.lang.model.element.ElementKind.PACKAGE;
import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import javax.lang.model.element.ElementKind;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Provides access to a collection of annotated elements within a package.
 * 
 */
class AnnotatedElements {
    
    /**
     * The {@link AnnotatedElements} constructor.
     * 
     * @param log the log.
     * @param fs the file system.
     * @param parentClassLoader the parent class loader.
     * @param superPackages the super packages used to constrain the search.
     * @param includes contains the folders within the classes folder that will be searched; if {@code includes} is null or empty all folders will be searched; if not null or empty only folders that are contained in {@code includes}.
     */
    AnnotatedElements(final Log log, final FileSystem fs, final ClassLoader parentClassLoader, final Iterable<String> superPackages, final Iterable<String> includes)
    throws IOException
    {
        this.log = log;
        
        // Sites are accumulated in this builder, passed down through discovery, and frozen at the
        // end of the constructor.
        final ImmutableMultiMap.Builder<String,AnnotationSite> annotatedElements = Immutables.multiMaps().builder();
        
        final List<Path> roots = new ArrayList<Path>();
        
        for (final String superPackage : superPackages) {
            
            final String path = superPackage.replace('.', '/');
            // The resource name uses slashes, so super package "a.b" becomes "a/b", and each class
            // path directory of that name yields one URL.
            final Enumeration<URL> resources = parentClassLoader.getResources(path);
            
            if (resources != null) {
                while (resources.hasMoreElements()) {
                    final URL url = resources.nextElement();
                    // Only "file" URLs are used; entries inside a jar or reached through any other
                    // scheme are skipped, so classes packaged in archives are never indexed.
                    if (url.getProtocol().equals("file")) {
                        try {
                            // The root is the folder above the package path; for "a.b" found at
                            // /x/classes/a/b it is /x/classes.
                            final Path root = root(fs, superPackage, Files.file(url.toURI()).getPath());
                            if (isValidRoot(includes, root))
                                roots.add(root);                            
                        } catch (final URISyntaxException e) {
                            // A URL that cannot be turned into a URI is logged and skipped rather
                            // than failing construction.
                            log.fine(e);
                        }
                    }
                }
            }
            
        }
        
        if (roots.isEmpty()) {
            // With no roots found, construction fails unless the surefire.test.class.path system
            // property is set, in which case the index is left empty.
            final boolean runningInSureFire = System.getProperty("surefire.test.class.path") != null;
            if (!runningInSureFire) 
                throw new IllegalArgumentException("No root directories specified");
            else
                log.info("Running tests within SureFire, ignoring that no resources were found in classes folder");
        }
        
        this.roots = roots;
        
        // Guarded because FolderClassLoader rejects an empty root list, so in the test case above
        // no scanning happens at all.
        if (!NullOrEmpty.nullOrEmpty(roots)) {
            
            // One loader serves every root, so a class name present under several roots is defined
            // once, from the first root that contains it.
            final ClassLoader cl = new FolderClassLoader(parentClassLoader, superPackages, roots);
            
            for (final Path root : roots) {
                for (final String superPackage : superPackages) {
                    final String path = superPackage.replace('.', '/');
                    // Each root is checked for each super package, since a root found for one
                    // package may also hold another.
                    final Path pkgFolder = root.resolve(path);
                    if (java.nio.file.Files.exists(pkgFolder)) {
                        discoverAnnotatedElements(cl, annotatedElements, root, pkgFolder);
                    }
                }
            }
            
        }
        
        this.annotatedElements = annotatedElements.build();
        
    }
    
    /**
     * Produces a readable representation of the data within this object.
     * 
     * @return a String representation of this object.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AnnotatedElements [annotatedElements=");
        builder.append(this.annotatedElements);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Returns the set of annotated elements that are annotated with
     * {@code annotationType}.
     * 
     * @param annotationType the annotation type.
     * @return the set of annotated elements.
     */
    Iterable<AnnotationSite> annotatedElements(final String annotationType) {
        // The key is the annotation's binary class name as given by Class.getName; an unknown name
        // yields no sites.
        return this.annotatedElements.values(annotationType);
    }
    
    /**
     * Gets the set of annotation type names.
     * 
     * @return the set of annotation type names.
     */
    Iterable<String> annotationTypes() {
        return this.annotatedElements.keySet();
    }
    
    /**
     * Returns the roots that have been searched.
     * 
     * @return the roots that have been searched.
     */
    Iterable<Path> roots() {
        return this.roots;
    }

    /**
     * Records each annotation declared directly on a class or package, and for classes also those
     * on static final fields. Null elements are ignored, which covers classes and packages that
     * could not be loaded.
     */
    private void add(final ImmutableMultiMap.Builder<String, AnnotationSite> annotatedElements, final AnnotatedElement element) {
        if (element != null) {
            // Anything that is not a Package is recorded as CLASS; only Package and Class
            // instances reach this method.
            ElementKind kind = CLASS;
            if (element instanceof Package)
                kind = PACKAGE;
            
            String name = null;
            if (element instanceof Package)
                name = ((Package)element).getName();
            else if (element instanceof Class)
                name = ((Class<?>)element).getName();
                
            final Annotation[] declaredAnnotations = element.getDeclaredAnnotations();
            if (NullOrEmpty.nullOrEmpty(declaredAnnotations))
                log.finest(name + " has no annotations");
            else
                log.finest(name + " is annotated with: " + Arrays.toString(declaredAnnotations));

            // One site is added per annotation, so an element with three annotations appears under
            // three keys.
            for (final Annotation annotation : declaredAnnotations) {
                annotatedElements.add(annotation.annotationType().getName(), new AnnotationSite(kind, name));
            }

            if (element instanceof Class) {
                final Class<?> type = (Class<?>)element;
                try {
                    // Only fields that are both static and final are indexed; the site name joins
                    // the declaring class and the field, such as "a.b.C.NAME", the form
                    // asAnnotatedElement splits again.
                    for (final Field field : Reflections.fields(type)) {
                        final String fieldName = field.getDeclaringClass().getName() + "." + field.getName();
                        if (isFinal(field.getModifiers()) && isStatic(field.getModifiers())) {
                            final Annotation[] declaredFieldAnnotations = field.getDeclaredAnnotations();
                            if (NullOrEmpty.nullOrEmpty(declaredFieldAnnotations))
                                log.finest(fieldName + " has no annotations");
                            else
                                log.finest(fieldName + " is annotated with: " + Arrays.toString(declaredFieldAnnotations));
                            for (final Annotation annotation : declaredFieldAnnotations) {
                                annotatedElements.add(annotation.annotationType().getName(), new AnnotationSite(FIELD, fieldName));
                            }
                        }
                    }
                }
                catch (final Throwable ignore) {
                    // Any error while reading fields, linkage errors included, drops the remaining
                    // fields of that class but keeps the class-level sites already added.
                    log.finest(ignore);
                }
            }
        }
    }
    
    /**
     * Walks a folder depth first, indexing each loadable class file in it and in its subfolders;
     * the package of the folder itself is indexed after its children.
     */
    private void discoverAnnotatedElements(final ClassLoader loader, final ImmutableMultiMap.Builder<String, AnnotationSite> annotatedElements, final Path root, final Path folder) {
        
        try (final Stream<Path> stream = java.nio.file.Files.list(folder)) {
            stream.forEach(child -> {
                if (java.nio.file.Files.isDirectory(child)) {
                    this.discoverAnnotatedElements(loader, annotatedElements, root, child);
                }
                else {
                    if (child.getFileName().toString().endsWith(".class")) {
                        // package-info files are not loaded as classes; the folder's Package is
                        // indexed at the end of this method instead.
                        if (!"package-info.class".equals(child.getFileName().toString())) {
                            // Classes that fail to load come back null and are skipped, so one bad
                            // class file does not stop the walk.
                            final Class<?> type = clazz(loader, root, child);
                            if (type != null)
                                this.add(annotatedElements, type);
                        }
                    }
                }
            });
        }
        catch (final IOException e) {
            // An unreadable folder is logged, and its package is still looked up and indexed
            // below.
            log.severe(e);
        }
        
        final Package pkg = pkg(loader, root, folder);
        this.add(annotatedElements, pkg);
        
    }
    
    /**
     * Turns a folder into a package name relative to root: root /x/classes and folder
     * /x/classes/a/b give "a.b", the plus one dropping the separator after the root. The folder
     * must lie below root.
     */
    private Package pkg(final ClassLoader loader, final Path root, final Path child) {
        final String rootPath = root.toAbsolutePath().toString();
        final String childPath = child.toAbsolutePath().toString();
        final String relativePath = childPath.substring(rootPath.length() + 1);
        final String name = relativePath.substring(0, relativePath.length());
        final String pkgName = name.replace(File.separatorChar, '.');
        return getPackage(loader, pkgName);
    }
    
    /**
     * Same path arithmetic with the ".class" suffix removed: /x/classes/a/b/C.class gives "a.b.C",
     * and a nested Outer$Inner.class gives the binary name "a.b.Outer$Inner". Any Throwable while
     * loading, linkage errors included, yields null.
     */
    private static Class<?> clazz(final ClassLoader loader, final Path root, final Path child) {
        final String rootPath = root.toAbsolutePath().toString();
        final String childPath = child.toAbsolutePath().toString();
        final String relativePath = childPath.substring(rootPath.length() + 1);
        final String name = relativePath.substring(0, relativePath.length() - ".class".length());
        final String className = name.replace(File.separatorChar, '.');
        try {
            return loader.loadClass(className);
        }
        catch (final Throwable ignore) {
            return null;
        }
    }
    
    /**
     * Looks the package up through a fresh PackageLoader whose parent is loader, and defines it on
     * that wrapper when the lookup finds nothing.
     */
    private static Package getPackage(final ClassLoader loader, final String pkgName) {
        final PackageLoader pkgLoader = new PackageLoader(loader);
        Package pkg = pkgLoader.getPackage(pkgName);
        if (pkg == null)
            pkg = pkgLoader.definePackage(pkgName);
        return pkg;
    }
    
    /**
     * A null or empty includes accepts every root; otherwise the root's last name must equal an
     * entry exactly, so ["classes"] accepts /x/classes but not /x/test-classes.
     */
    private static boolean isValidRoot(final Iterable<String> includes, final Path root) {
        if (nullOrEmpty(includes))
            return true;
        
        final String name = root.getFileName().toString();
        for (final String include : includes) {
            if (include.equals(name))
                return true;
        }
        
        return false;
    }

    /**
     * Strips the package path from the end of the folder path: package "a.b" and folder
     * /x/classes/a/b leave /x/classes/. The folder path must end with the package path.
     */
    private static Path root(final FileSystem fs, final String packageName, final String packagePath) {
        final String path = packageName.replace('.', File.separatorChar);
        final String base = packagePath.substring(0, packagePath.length() - path.length());
        return fs.getPath(base);
    }
    
    /**
     * Identifies an annotated element by kind and name only, holding no reflective object;
     * asAnnotatedElement rebuilds one on demand.
     */
    static class AnnotationSite {
        
        AnnotationSite(final ElementKind kind, final String name) {
            this.kind = kind;
            this.name = name;
        }
        
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            // Any kind other than PACKAGE or FIELD prints as "class".
            switch (this.kind) {
                case PACKAGE:
                    builder.append("package ");
                    break;
                case FIELD:
                    builder.append("field ");
                    break;
                default:
                    builder.append("class ");
                    break;
            }
            builder.append(this.name);
            return builder.toString();
        }
        
        /**
         * Resolves the site through the given loader, which may differ from the scanning loader,
         * so the returned element belongs to that loader's copy of the class. A missing class or
         * field becomes an IllegalStateException carrying only the message.
         */
        AnnotatedElement asAnnotatedElement(final ClassLoader parent) {
            try {
                if (CLASS == this.kind) {
                    return parent.loadClass(this.name);
                }
                else if (FIELD == this.kind) {
                    // Splits at the last period, since a field name has none: "a.b.C.NAME" gives
                    // class "a.b.C" and field "NAME".
                    final int lastPeriod = this.name.lastIndexOf('.');
                    final String declaringClassName = this.name.substring(0, lastPeriod);
                    final String fieldName = this.name.substring(lastPeriod + 1);
                    final Class<?> declaringClass = parent.loadClass(declaringClassName);
                    final Field field = Reflections.field(declaringClass, fieldName);
                    return field;
                }
                else {
                    // Packages are found, or defined when absent, through the same helper used
                    // during scanning.
                    return AnnotatedElements.getPackage(parent, this.name);
                }
                
            }
            catch (final ClassNotFoundException | NoSuchFieldException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
        
        ElementKind kind() {
            return this.kind;
        }
        
        String name() {
            return this.name;
        }
        
        private final ElementKind kind;
        private final String name;
        
    }
    
    /**
     * Defines classes of the super packages straight from the root folders instead of asking its
     * parent first, and sends every other name to the system class loader.
     */
    private static class FolderClassLoader extends ClassLoader {
        
        public FolderClassLoader(final ClassLoader parent, final Iterable<String> packagePrefixes, final Iterable<Path> roots) {
            
            super(parent);
            if (nullOrEmpty(roots))
                throw new IllegalArgumentException("No root directories specified");
            this.roots = roots;
            this.packagePrefixes = packagePrefixes;
        }
        
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            // A class this loader already defined is returned as is, since defining the same name
            // twice in one loader fails with a LinkageError.
            Class<?> c = this.findLoadedClass(name);
            if (c == null) {
                boolean matchedPrefix = false;
                for (final String packagePrefix : this.packagePrefixes) {
                    // The prefix test is a plain string match on the binary name.
                    if (name.startsWith(packagePrefix)) {
                        matchedPrefix = true;
                        break;
                    }
                }
                // Names with a matching prefix are read from the roots; if no root holds the file,
                // the null result falls through to the system class loader.
                if (matchedPrefix)
                    c = this.loadClassFromFolder(name);
                // if a class is not found in the local folder, defer to the system class loader
                if (c == null)
                    c = this.findSystemClass(name);
            }
            // resolve is honoured for both the folder and the system paths.
            if (resolve)
                this.resolveClass(c);
            return c;
        }
        
        /**
         * Roots are searched in discovery order and the first root containing the file wins; null
         * means none has it.
         */
        private Path findFile(final String filename) {
            for (final Path root : this.roots) {
                final Path f = root.resolve(filename);
                if (java.nio.file.Files.exists(f)) {
                    return f;
                }
            }
            return null;
        }
        
        /**
         * Reads the whole class file into memory, using the file size only to presize the buffer;
         * a file in no root raises ClassNotFoundException that lists every root.
         */
        private byte[] loadClassData(final String filename) throws IOException, ClassNotFoundException {
            final Path f = this.findFile(filename);
            if (f == null) {
                throw new ClassNotFoundException("Could not find file named: " + filename + " it does not exist within any of the following folders: " + Iterables.join(this.roots, ", "));
            }
            // read the class data
            final int size = (int)java.nio.file.Files.size(f);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            try (final InputStream fis = java.nio.file.Files.newInputStream(f)) {
                StreamCopy.drain(fis, bytes);
            }
            return bytes.toByteArray();
        }
        
        /**
         * Maps "a.b.C" to a/b/C.class under the roots. It returns null when no root holds the file
         * so loadClass can fall back, and turns read errors into ClassNotFoundException.
         */
        private Class<?> loadClassFromFolder(final String name) throws ClassNotFoundException, ClassFormatError {
            Class<?> c = null;
            final String filename = name.replace('.', File.separatorChar) + ".class";
            if (this.findFile(filename) == null)
                return null;
            try {
                final byte[] data = this.loadClassData(filename);
                // create the class
                c = this.defineClass(name, data, 0, data.length);
                if (c == null) {
                    throw new ClassNotFoundException(name);
                }
                return c;
            }
            catch (final IOException e) {
                throw new ClassNotFoundException("Error reading file: " + filename);
            }
        }
        
        private final Iterable<Path> roots;
        private final Iterable<String> packagePrefixes;
        
    }
    
    /**
     * Exposes ClassLoader's protected package lookup and definition so getPackage can use them on
     * behalf of any parent loader.
     */
    private static class PackageLoader extends ClassLoader {
        
        public PackageLoader(final ClassLoader loader) {
            super(loader);
        }
        
        public Package definePackage(final String pkgName) {
            // The nulls leave the specification and implementation titles, versions and vendors,
            // and the seal URL, all unset.
            return super.definePackage(pkgName, null, null, null, null, null, null, null);
        }
        
        public Package getPackage(final String name) {
            final Package pkg = super.getPackage(name);
            return pkg;
        }
        
    }
    
    /**
     * Maps each annotation type's binary name to every site carrying it.
     */
    private final MultiMap<String, AnnotationSite> annotatedElements;
    private final Log log;
    /**
     * The roots searched, in discovery order; empty only in the surefire case.
     */
    private final Iterable<Path> roots;
        
}
