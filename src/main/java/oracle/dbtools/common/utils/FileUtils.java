package oracle.dbtools.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * File and URL helpers of the script runner.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * A "file:" URL becomes the path it names, with its escapes decoded; any other text is
	 * returned as it is.
	 */
	public static String decodeIfFile(String ref) {
		// The prefix check ignores case, so "FILE:/a.sql" is decoded too. Null comes back as null.
		if (ref == null || !ref.toLowerCase(Locale.US).startsWith("file:")) {
			return ref;
		}
		try {
			// A URI that File can't take, such as the opaque "file:a.sql", throws
			// IllegalArgumentException and goes to the fallback below.
			return new File(new URI(ref)).getPath();
		} catch (URISyntaxException | IllegalArgumentException e) {
			try {
				// Strips the scheme and decodes the escapes directly, so "file:a%20b.sql" gives "a
				// b.sql".
				return URLDecoder.decode(ref.substring("file:".length()), "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
				return ref;
			}
		}
	}

	/**
	 * The folder holding the file the URL names, for example "/w/s" for "file:/w/s/a.sql".
	 */
	public static String getDirFromFileURL(URL url) throws IOException {
		if ("file".equalsIgnoreCase(url.getProtocol())) {
			try {
				File file = new File(url.toURI());
				// A folder URL names its own folder; a file URL names the folder it sits in.
				return file.isDirectory() ? file.getPath() : file.getParent();
			} catch (URISyntaxException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}
		String text = url.toExternalForm();
		int slash = text.lastIndexOf('/');
		return slash < 0 ? text : text.substring(0, slash);
	}

	/**
	 * The URL of a file: an http, https or ftp reference is taken as it is, anything else as a
	 * path, relative to the folder of base when base is given. With mustExist, a missing file
	 * gives null.
	 */
	public static URL getFile(URL base, String name, boolean mustExist) {
		try {
			if (startsWithHttpOrFtp(name.toLowerCase(Locale.US)) && !name.toLowerCase(Locale.US).startsWith("file:")) {
				return new URL(name.replace('\\', '/'));
			}
			File file = new File(decodeIfFile(name));
			// A relative name under a non-file base is resolved as a URL against that base.
			// Existence is not checked for such URLs.
			if (!file.isAbsolute() && base != null && !"file".equalsIgnoreCase(base.getProtocol())) {
				return new URL(base, name.replace('\\', '/'));
			}
			if (!file.isAbsolute() && base != null && "file".equalsIgnoreCase(base.getProtocol())) {
				// Resolved against the folder of a file base, so "b.sql" under "file:/w/s/a.sql"
				// becomes /w/s/b.sql.
				file = new File(getDirFromFileURL(base), file.getPath());
			}
			if (mustExist && !file.exists()) {
				return null;
			}
			return file.toURI().toURL();
		} catch (IOException e) {
			Logger.getLogger(FileUtils.class.getName()).log(Level.FINE, name, e);
			return null;
		}
	}

	/**
	 * Every resource with the extension directly under the package folder (for example
	 * "META-INF/aliases/") on the class path, from folders and archives alike.
	 */
	public static List<Path> getFilesInPackage(String packagePath, String extension) {
		List<Path> result = new ArrayList<Path>();
		// The trailing slash makes getResources find the folder entry itself.
		String folder = packagePath.endsWith("/") ? packagePath : packagePath + '/';
		String suffix = "." + extension;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = FileUtils.class.getClassLoader();
			}
			Enumeration<URL> urls = loader.getResources(folder);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				// Folders and archives on the class path both give a Path. Other URL kinds give
				// null and are skipped.
				Path dir = toPath(url, folder);
				if (dir != null && Files.isDirectory(dir)) {
					try (Stream<Path> files = Files.list(dir)) {
						// Only direct children are listed, not subfolders. The same folder in
						// several class path entries adds the files of each one.
						files.filter(p -> p.getFileName().toString().endsWith(suffix)).forEach(result::add);
					}
				}
			}
		} catch (IOException e) {
			Logger.getLogger(FileUtils.class.getName()).log(Level.WARNING, packagePath, e);
		}
		// Sorted by path text so the order doesn't depend on class path order. Files gathered
		// before an IOException are still returned.
		Collections.sort(result, (a, b) -> a.toString().compareTo(b.toString()));
		return result;
	}

	private static Path toPath(URL url, String folder) throws IOException {
		try {
			URI uri = url.toURI();
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				return Paths.get(uri);
			}
			if ("jar".equalsIgnoreCase(uri.getScheme())) {
				FileSystem fs;
				try {
					// The archive file system is left open because the returned paths belong to
					// it. One that is already open is reused.
					fs = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
				} catch (FileSystemAlreadyExistsException e) {
					fs = FileSystems.getFileSystem(uri);
				}
				// The file system spans the whole archive, so the folder is looked up again inside
				// it.
				return fs.getPath(folder);
			}
		} catch (URISyntaxException | IllegalArgumentException e) {
			Logger.getLogger(FileUtils.class.getName()).log(Level.FINE, url.toString(), e);
		}
		return null;
	}

	/**
	 * True when the file lies directly in the current folder of the script runner (its CD path,
	 * else the working folder of this program).
	 */
	public static boolean isFileOnCWD(File file, ScriptRunnerContext ctx) {
		String cwd = null;
		if (ctx != null && ctx.getProperty(ScriptRunnerContext.CDPATH) != null) {
			cwd = ctx.getProperty(ScriptRunnerContext.CDPATH).toString();
		}
		// An empty CD path counts as unset.
		if (cwd == null || cwd.isEmpty()) {
			cwd = System.getProperty("user.dir");
		}
		return sameFolder(file, new File(cwd));
	}

	/**
	 * True when the file lies directly in one of the folders of the SQLPATH environment variable.
	 */
	public static boolean isFileOnSQLPATH(File file, ScriptRunnerContext ctx) {
		String sqlPath = System.getenv("SQLPATH");
		if (sqlPath == null || sqlPath.isEmpty()) {
			return false;
		}
		// Entries are split on the platform separator, ";" on Windows and ":" elsewhere. Empty
		// entries, as in "a::b", are skipped.
		for (String dir : sqlPath.split(File.pathSeparator)) {
			if (!dir.isEmpty() && sameFolder(file, new File(dir))) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameFolder(File file, File folder) {
		try {
			// Canonical forms resolve ".." and links before the compare. Only the direct parent
			// counts, not folders further up.
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(folder.getCanonicalFile());
		} catch (IOException e) {
			// A path that can't be resolved never counts as in the folder.
			return false;
		}
	}

	/**
	 * Expects lower-case text: true for http, https, ftp and file references.
	 */
	public static boolean startsWithHttpOrFtp(String lower) {
		if (lower == null) {
			return false;
		}
		// The backslash forms cover references typed with Windows separators, such as
		// "http:\\h\a.sql".
		return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("http:\\\\")
				|| lower.startsWith("https:\\\\") || lower.startsWith("ftp://") || lower.startsWith("ftp:\\\\")
				|| lower.startsWith("file:");
	}
}
