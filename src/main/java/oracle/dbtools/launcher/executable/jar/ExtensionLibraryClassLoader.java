package oracle.dbtools.launcher.executable.jar;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ExtensionLibraryClassLoader - used to load jar files that are 
 * found in the lib/ext/ directory next to the given path.
 *
 */
public class ExtensionLibraryClassLoader extends URLClassLoader {
    /*
     * Load the jars in the lib/ext/ directory that is a sibling
     * of the given path.
     */
    ExtensionLibraryClassLoader(Path path, ClassLoader parent) {
        // extensionPath is computed twice because nothing can be stored before the super call.
        super(classpath(extensionPath(path)), parent);
        this.extensionPath = extensionPath(path);
    }

    ExtensionLibraryClassLoader(Path path) {
        super(classpath(extensionPath(path)));
        this.extensionPath = extensionPath(path);
    }
    
    ExtensionLibraryClassLoader() {
    	// A null path gives an empty classpath and a null extensionPath, so hasJars() is false.
    	this(null);
    }
    
    public Path extensionPath() {
        return this.extensionPath;
    }
    
    /**
     * Request whether hasJars for this classloader
     */
    public boolean hasJars() {
        return this.getURLs().length > 0;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException  {
    	// cache of classes already found
    	if (classes.get(name) != null) {
    		return classes.get(name);
    	}
    	Class foundClass = super.findClass(name);
    	if (foundClass != null) {
    		classes.put(name, foundClass);
    	}
    	return foundClass;
    }

    static URL[] classpath(Path extPath) {
        if (extPath != null) {
            // Only direct children are scanned, not subfolders, and in the order Files.list
            // returns them.
            if (Files.isDirectory(extPath)) {
                try (Stream<Path> stream = Files.list(extPath)) {
                    List<File> jarFiles = 
                    stream
                        .filter(entry -> Files.isRegularFile(entry))
                        .filter(filePath -> filePath.toString().endsWith(ExtensionLibraryClassLoader.JAR_FILE_EXTENSION))
                        .map(Path::toFile)
                        .collect(Collectors.toList());
                   // No jars or a listing error yields an empty array, so lookups fall through to
                   // the parent.
                   if (!jarFiles.isEmpty()) {
                       URL[] jarURLs = new URL[jarFiles.size()];
                       int index = 0;
                       for (File f : jarFiles) {
                    	   jarURLs[index++] = f.toURI().toURL();            
                       }
                       return jarURLs;
                   }
                } catch (IOException e) {
                    //ignore, will return empty URL[]
                }
            }
        }
        return new URL[0];
    }
    
    /*
     * return the lib/ext/ directory next to the given path
     */
    static Path extensionPath(Path path) {
        if (path != null) {
            // For /opt/app/ords.war this gives /opt/app/lib/ext.
            return path.resolveSibling(LIB_EXT);
        }
        return null;
    }

    private final Path extensionPath;
    private static final String JAR_FILE_EXTENSION = ".jar"; //$NON-NLS$
    private static final String LIB_EXT = "lib/ext/";
    private final Map<String, Class> classes = new HashMap<>();
}
