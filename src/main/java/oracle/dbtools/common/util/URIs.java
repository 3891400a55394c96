package oracle.dbtools.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.uri.WebURI;

/**
 * A factory class for reliably creating and transforming {@code URI} instances.
 */
public abstract class URIs {
  private URIs() {
    /* prevent instantiation */ }

  /**
   * Creates a new URI instance for the given URI.
   *
   * @param text The URI string.
   * @return The created URI.
   * @throws IllegalURIException If the given URI is not well-formed.
   */
  public static URI create(String text) throws IllegalURIException {
    // Null in gives null out. The String overloads of pathInfo and relativeTo depend on this.
    if (text == null) {
      return null;
    }

    try {
      // Normalizing before parsing lets Windows-style paths through. For example, "C:\dir\\a"
      // becomes "C:/dir//a", then "C:/dir/a", then "file:/C:/dir/a".
      String normalized = normalize(text);
      URI uri = new URI(normalized);
      return uri;
    } catch (URISyntaxException e) {
      throw illegalUri(e);
    }
  }

  /**
   * Tells whether the file or folder identified by the given URI exists.
   *
   * @param uri The URI.
   * @return {@code true} if it exists, {@code false} otherwise.
   */
  public static boolean exists(URI uri) {
    return status(uri) != Status.DOES_NOT_EXIST;
  }

  /**
   * Creates an appropriate exception for the given URISyntaxException.
   *
   * @param e The URISyntaxException
   * @return The IllegalURIException
   */
  public static IllegalURIException illegalUri(URISyntaxException e) {
    return new IllegalURIException(e);
  }

  /**
   * Creates an input stream, which reads from the resource identified by the given URI. Caller is responsible for
   * closing it.
   *
   * @param uri The URI.
   * @return The created input stream.
   * @throws IOException If the input stream could not be created.
   */
  public static InputStream inputStream(URI uri) throws IOException {
    // This is an exact, lower-case match. "FILE:" URIs go through URL.openStream instead.
    if (FILE_SCHEME.equals(uri.getScheme())) {
      return Files.inputStream(Files.file(uri));
    }

    URL url = uri.toURL();
    return url.openStream();
  }

  /**
   * Tells whether the given URI refers to a path-style file URI.
   *
   * @param uri The URI.
   * @return {@code true} if the given URI refers to a path-style file URI, {@code false} otherwise.
   */
  public static boolean isFile(URI uri) {
    String scheme = uri.getScheme();
    String pathText = uri.getPath();
    if (!FILE_SCHEME.equalsIgnoreCase(scheme) && (scheme != null || pathText == null)) {
      return false;
    }
    return true;
  }

  /**
   * Tells whether the given URI refers to a path-style folder. Please note that this method only
   * considers the URI itself so it does not necesserilly mean that the resource the URI refers to is actual a folder.
   *
   * @param uri The URI.
   * @return {@code true} if the given URI refers to a path-style folder, {@code false} otherwise.
   */
  public static boolean isFolder(URI uri) {
    if (uri != null) {
      if (uri.isOpaque()) {
        // Opaque URIs have no path, so the scheme-specific part is checked. For example,
        // "jar:file:/a.jar!/dir/" is a folder.
        return uri.getSchemeSpecificPart().endsWith(PATH_SEPARATOR);
      }
      return uri.getPath().endsWith(PATH_SEPARATOR);
    }
    return false;
  }

  /**
   * Retrieves the path component of the given URI, or {@code null} if the path is undefined.
   *
   * @param uri The URI.
   * @return The path component of the given URI, or {@code null} if the path is undefined.
   */
  public static String path(URI uri) {
    // For archive URIs this returns the path inside the archive. "jar:file:/a.jar!/x/y" gives
    // "/x/y".
    if (isJarUri(uri)) {
      Pair<URI, URI> parsed = parseJarUri(uri);
      return parsed.second().getPath();
    }
    return uri.getPath();
  }

  /**
   * Retrieves the path info portion of the request URI.
   *
   * @param contextPath The context path.
   * @param uri         The URI string.
   * @return The path info, or {@code null} if {@code uri} is {@code null} or not under {@code contextPath}.
   */
  public static String pathInfo(String contextPath, String uri) {
    return pathInfo(contextPath, create(uri));
  }

  /**
   * Retrieves the path info portion of the request URI.
   *
   * @param contextPath The context path.
   * @param uri         The URI.
   * @return The path info, or {@code null} if {@code uri} is {@code null} or not under {@code contextPath}.
   */
  public static String pathInfo(String contextPath, URI uri) {
    if (uri != null) {
      /* Decode the path info so that, for example, encoded plus ('+') characters are not considered to be space
       * ' '.
       */
      if (!uri.isOpaque()) {
        // The raw path is matched, so contextPath must be given in encoded form. It is decoded
        // only after stripping. Context "/c" with path "/c/a%2Bb" gives "/a+b".
        String path = uri.getRawPath();
        if (path.startsWith(contextPath)) {
          path = path.substring(contextPath.length());
          return URLEncoding.decode(path);
        }
      }
    }

    return null;
  }

  /**
   * Computes the relative URI for <em>path</em> (i.e.,&nbsp;the shortest sub-URI such that the resulting <em>base</em>
   * URI {@linkplain #resolve(URI, URI) resolved} against it is equal to {@code path}) and starts with the given
   * <em>base</em>. If {@code path} is not properly contained in {@code base}, returns {@code null}.
   *
   * @param base The base URI string to relativize {@code path} from
   * @param path The path URI string
   * @return The shortest sub-URI or {@code null} if {@code path} is not properly contained in {@code base}
   * @see       #relativeTo(URI,URI)
   */
  @SuppressWarnings("javadoc")
  public static String relativeTo(String base, String path) {
    return relativeTo(create(base), create(path));
  }

  /**
   * Computes the relative URI for <em>path</em> (i.e.,&nbsp;the shortest sub-URI such that the resulting <em>base</em>
   * URI {@linkplain #resolve(URI, URI) resolved} against it is equal to {@code path}) and starts with the given
   * <em>base</em>. If {@code path} is not properly contained in {@code base}, returns {@code null}.
   *
   * @param base The base URI to relativize {@code path} from
   * @param path The path
   * @return The shortest sub-URI, or {@code null} if {@code path} is not properly contained in {@code base}
   * @see       URI#normalize()
   */
  public static String relativeTo(URI base, URI path) {
    // Resolving first lets path be relative or absolute. Null is returned when the result falls
    // outside base or ends in two or more slashes.
    URI resolved = resolve(base, path);
    if (within(base, resolved) && !endsWithRepeatedTrailingSlashes(resolved)) {
      URI relativePath = base.relativize(resolved);
      return relativePath.toASCIIString();
    }
    return null;
  }

  /**
   * Determines whether <em>path</em> ends with a folder-like suffix (i.e.&nbsp;has two or more trailing slashes
   * <kbd>/</kbd>).
   *
   * @param resolved The URI to test for an ending folder URI
   * @return {@code true} when <em>path</em> ends with a folder-like suffix, {@code false} otherwise
   */
  @SuppressWarnings("javadoc")
  private static boolean endsWithRepeatedTrailingSlashes(URI resolved) {
    // Scans back from the end of the whole string. "a//" gives true, while "a/", "/" and "" give
    // false.
    char[] path = resolved.toASCIIString().toCharArray();

    int repeatedTrailingSlashesCount = 0;
    for (int i = path.length - 1; i >= 0; i--) {
      if (path[i] != '/') {
        return false;
      }
      if (++repeatedTrailingSlashesCount > 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolves the given relative URI against the given base URI.
   *
   * @param base The base URI.
   * @param path The relative URI.
   * @return The created URI.
   */
  public static URI resolve(URI base, String path) {
    URI pathUri = URIs.create(normalize(path));
    return resolve(base, pathUri);
  }

  /**
   * Resolves the given relative URI against the given base URI. Unlike {@link URI#resolve(URI)}, both URIs of
   * {@code null} scheme and of {@code jar} scheme are considered to be hierarchical even if they lack a path component.
   *
   * @param base The base URI.
   * @param path The relative URI.
   * @return The created URI.
   */
  public static URI resolve(URI base, URI path) {
    URI normalizedBase = normalizeBase(base);

    // A null or empty path yields the normalized base itself.
    if (NullOrEmpty.nullOrEmpty(path)) {
      return normalizedBase;
    }

    // URI.resolve returns the argument unchanged when the base is opaque, which every archive URI
    // is. So resolution is done against the path inside the archive instead.
    if (isJarUri(normalizedBase)) {
      return resolveJarUri(normalizedBase, path);
    }

    return normalizedBase.resolve(path);
  }

  /**
   * Retrieves the status of the file or folder identified by the given URI. Note that {@link #status(URI)} is not
   * guaranteed to return the appropriate status i.e., {@link Status#FILE} or {@link Status#FOLDER} depending on whether
   * the referenced resource is a file or a folder or not.
   *
   * @param uri The URI.
   * @return The status of the of file or folder. If there is such no file or folder, {@link Status#DOES_NOT_EXIST} is
   *         returned.
   */
  public static Status status(URI uri) {
    try {
      String scheme = uri.getScheme();
      if (scheme != null) {
        scheme = scheme.toLowerCase();
      }

      if (FILE_SCHEME.equals(scheme)) {
        return fileExists(uri);
      } else if (isJarUri(uri)) {
        return jarExists(uri);
      } else {
        // Any other scheme is probed by opening a stream. Folder versus file is decided only by a
        // trailing slash. Any IOException means DOES_NOT_EXIST.
        URLConnection conn = uri.toURL().openConnection();
        if (conn != null) {
          try (InputStream in = conn.getInputStream()) {
            if (in != null) {
              if (uri.toString().endsWith("/")) {
                return Status.FOLDER;
              } else {
                return Status.FILE;
              }
            }
          }
        }
      }
    } catch (IOException e) {
      // fall-thru
    }

    return Status.DOES_NOT_EXIST;
  }

  /**
   * Constructs the request URI from the given HTTP servlet request.
   *
   * @param request The HTTP servlet request.
   * @return The request URI.
   */
  public static URI uri(HttpServletRequest request) {
    StringBuilder builder = new StringBuilder();
    builder.append(request.getScheme());
    builder.append("://");
    builder.append(request.getServerName());
    int port = serverPort(request);
    if (port != -1) {
      builder.append(":");
      builder.append(port);
    }
    builder.append(request.getRequestURI());
    String query = request.getQueryString();
    if (query != null) {
      builder.append('?');
      builder.append(query);
    }
    // Passing through create applies the same normalization as any other URI, including the
    // collapse of duplicate slashes in the path.
    return create(builder.toString());
  }

  /**
   * Tells whether the given candidate URI is within the given URI, i.e.&nbsp;whether the resource locator the candidate
   * URI references is within the resource locator the given URI references.
   *
   * @param uri       The URI.
   * @param candidate The candidate URI.
   * @return {@code true} if the given candidate URI is within the given URI, {@code false} otherwise.
   */
  public static boolean within(URI uri, URI candidate) {
    // Both URIs must be of the same kind. Mixing archive, scheme-less and absolute URIs gives
    // false.
    if (isJarUri(uri) && isJarUri(candidate)) {
      return withinJarUri(uri, candidate);
    } else if (isPathUri(uri) && isPathUri(candidate)) {
      return withinPathUri(uri, candidate);
    } else if (uri.isAbsolute() && candidate.isAbsolute()) {
      // relativize returns candidate unchanged, and so still absolute, when uri is not its prefix.
      return !uri.relativize(candidate).isAbsolute();
    }
    return false;
  }

  private static String escapeUnwiseCharacters(String text) {
    WebURI uri = WebURI.from(text);
    String normalized = uri.toASCIIString();
    return normalized;
  }

  private static Status fileExists(URI uri) {
    File f = Files.file(uri);
    if (f.exists()) {
      if (f.isDirectory()) {
        return Status.FOLDER;
      }
      return Status.FILE;
    }

    return Status.DOES_NOT_EXIST;
  }

  private static boolean isJarUri(URI uri) {
    String scheme = uri.getScheme();
    if (scheme != null) {
      scheme = scheme.toLowerCase();
    }

    return JAR_SCHEME.equals(scheme) || ZIP_SCHEME.equals(scheme) || EXECUTABLE_JAR_SCHEME.equals(scheme);
  }

  private static boolean isPathUri(URI uri) {
    return uri.getScheme() == null && uri.getPath() != null;
  }

  private static Status jarExists(URI jarUri) throws IOException {
    Pair<URI, URI> parsed = parseJarUri(jarUri);
    URI jarPath = parsed.first();
    URI withinJarPath = parsed.second();

    // A trailing slash marks an explicit folder. Otherwise the folder form is tried first, since
    // the same name could match either.
    if (withinJarPath.toString().endsWith(PATH_SEPARATOR)) {
      return jarExists(jarPath, withinJarPath);
    }

    // to differentiate between ambiguous
    // folder vs. file URIs, check for folder first
    Status status = jarExists(jarPath, create(withinJarPath.toASCIIString() + PATH_SEPARATOR));
    if (Status.DOES_NOT_EXIST == status) {
      // if the folder could not be found in the jar, try it as a file now
      status = jarExists(jarPath, withinJarPath);
    }
    return status;
  }

  private static Status jarExists(URI jarPath, URI withinJarPath) throws IOException {
    URI uri = resolveJarUri(jarPath, withinJarPath);
    URLConnection conn = null;
    try {
      // A missing archive is reported as absent rather than as an error.
      conn = uri.toURL().openConnection();
    } catch (FileNotFoundException e) {
      // Treat it as the resource not existing.
      return Status.DOES_NOT_EXIST;
    }

    if (conn != null) {
      if (conn instanceof JarURLConnection) {
        JarURLConnection jar = (JarURLConnection) conn;
        JarEntry entry = null;
        try {
          // getJarEntry throws when the archive or the entry cannot be read. Both cases count as
          // absent.
          entry = jar.getJarEntry();
        } catch (IOException e) {
          // Treat it as the resource not existing.
          return Status.DOES_NOT_EXIST;
        }
        if (entry == null) {
          return Status.DOES_NOT_EXIST;
        }

        if (entry.isDirectory()) {
          return Status.FOLDER;
        }

        return Status.FILE;
      } else {
        // Other connection types are judged by whether a stream opens. Folder versus file then
        // rests on the URI alone.
        try (InputStream in = conn.getInputStream()) {
          if (in != null) {
            if (isFolder(uri)) {
              return Status.FOLDER;
            }

            return Status.FILE;
          }
        } catch (IOException e) {
          // Treat it as the resource not existing.
          return Status.DOES_NOT_EXIST;
        }
      }
    }

    return Status.DOES_NOT_EXIST;
  }

  private static String normalize(String text) {
    // The order matters. Backslashes must become slashes before duplicate slashes can be
    // collapsed, and the "file:/" prefix is added last.
    text = normalizeBackslashes(text);
    text = normalizePathSeparators(text);
    text = escapeUnwiseCharacters(text);
    text = normalizeDriveLetters(text);
    return text;
  }

  private static String normalizeBackslashes(String text) {
    // Only the part before the query or fragment is converted, so backslashes in "?" or "#" text
    // are kept. '?' is looked for first.
    int end = text.indexOf('?');
    if (end == -1) {
      end = text.indexOf('#');
    }

    if (end == -1) {
      String normalized = text.replace('\\', '/');
      return normalized;
    }

    StringBuilder b = new StringBuilder(text.length());
    b.append(text.substring(0, end).replace('\\', '/'));
    b.append(text.substring(end));
    return b.toString();
  }

  private static URI normalizeBase(URI base) {
    if (!base.isOpaque() && (base.getPath() == null || base.getPath().isEmpty())) {
      return base.resolve(PATH_SEPARATOR);
    }
    return base;
  }

  private static String normalizeDriveLetters(String text) {
    // "c:/x" and "/c:/x" both become "file:/C:/x", with the drive letter upper-cased. Only letters
    // A to Z qualify.
    if (text.length() >= 3 && text.charAt(1) == ':' && text.charAt(2) == '/') {
      char driveLetter = Character.toUpperCase(text.charAt(0));
      if (driveLetter >= 'A' && driveLetter <= 'Z') {
        StringBuilder b = new StringBuilder(text.length() + 1);
        b.append("file:/");
        b.append(driveLetter);
        b.append(text.substring(1));
        text = b.toString();
      }
    } else if (text.length() >= 4 && text.charAt(0) == '/' && text.charAt(2) == ':' && text.charAt(3) == '/') {
      char driveLetter = Character.toUpperCase(text.charAt(1));
      if (driveLetter >= 'A' && driveLetter <= 'Z') {
        StringBuilder b = new StringBuilder(text.length() + 1);
        b.append("file:/");
        b.append(driveLetter);
        b.append(text.substring(2));
        text = b.toString();
      }
    }

    return text;
  }

  private static String normalizePathSeparators(String text) {
    // Under two characters there can be no duplicate slash.
    if (text.length() < 2) {
      return text;
    }
    int pathEnd = text.indexOf('?');
    if (pathEnd == -1) {
      pathEnd = text.indexOf('#');
    }
    if (pathEnd == -1) {
      pathEnd = text.length();
    }
    StringBuilder b = new StringBuilder(text.length());
    b.append(text.charAt(0));
    for (int i = 1; i < pathEnd; i++) {
      char ch = text.charAt(i);
      boolean duplicateSlash = ch == '/' && text.charAt(i - 1) == '/' && (i - 2 < 0 || text.charAt(i - 2) != ':');
      if (!duplicateSlash) {
        b.append(ch);
      }
    }
    if (pathEnd < text.length()) {
      b.append(text.substring(pathEnd));
    }
    return b.toString();
  }

  private static Pair<URI, URI> parseJarUri(URI jarUri) {
    String text = jarUri.toASCIIString();
    // Splits at the first '!'. With no '!', or only a trailing one, the inner path is the root
    // "/". "jar:file:/a.jar!/x" gives "jar:file:/a.jar" and "/x".
    int bang = text.indexOf("!");
    String prefix = null;
    String path = null;
    if (bang == -1 || bang == text.length() - 1) {
      path = "/";
      if (bang == -1) {
        prefix = text;
      } else {
        prefix = Text.stripSuffix(text, "!");
      }
    } else {
      path = text.substring(bang + 1);
      prefix = text.substring(0, bang);
    }

    return Pair.pair(URIs.create(prefix), URIs.create(path));
  }

  private static URI resolveJarUri(URI jarUri, URI path) {
    Pair<URI, URI> jar = parseJarUri(jarUri);
    URI prefix = jar.first();
    URI basePath = jar.second();
    URI pathResolved = resolve(basePath, path);
    StringBuilder b = new StringBuilder();
    b.append(prefix);
    b.append("!");
    b.append(pathResolved.toString());
    return URIs.create(b.toString());
  }

  private static int serverPort(HttpServletRequest req) {
    int serverPort = req.getServerPort();
    // Reports -1 for the scheme's default port so that uri leaves it out.
    if ("http".equalsIgnoreCase(req.getScheme()) && 80 == serverPort
        || "https".equalsIgnoreCase(req.getScheme()) && 443 == serverPort) {
      serverPort = -1;
    }

    return serverPort;
  }

  private static boolean withinJarUri(URI uri, URI candidate) {
    Pair<URI, URI> j1 = parseJarUri(uri);
    Pair<URI, URI> j2 = parseJarUri(candidate);
    // Both URIs must name the same archive, and then inner paths are compared.
    if (j1.first().equals(j2.first())) {
      return within(j1.second(), j2.second());
    }
    return false;
  }

  private static boolean withinPathUri(URI uri, URI candidate) {
    String prefix = uri.getPath();
    // Adding the separator stops "/a" from matching "/ab". A candidate equal to "/a" is not within
    // "/a", though "/a/" is within "/a/".
    if (!prefix.endsWith(PATH_SEPARATOR)) {
      prefix = prefix + PATH_SEPARATOR;
    }
    return candidate.getPath().startsWith(prefix);
  }

  /**
   * Signals an illegal URI.
   */
  public static class IllegalURIException extends TranslatableExceptionBase {
    private IllegalURIException(String reason, String uri) {
      this(reason, uri, -1, null);
    }

    private IllegalURIException(String reason, String uri, int position, Throwable cause) {
      super(message(reason, position), cause);
      this.uri = uri;
    }

    private IllegalURIException(URISyntaxException e) {
      // URISyntaxException gives -1 when no index is known, which selects the message without a
      // position.
      this(e.getReason(), e.getInput(), e.getIndex(), e);
    }

    /**
     * Retrieves the URI.
     *
     * @return The URI.
     */
    public String uri() {
      return uri;
    }

    private static TranslatableMessage message(String reason, int position) {
      if (position < 0) {
        return new TranslatableMessage(CommonMessages.class, "URIs.0",
            "The URI is not well-formed, reason: {0}", reason);
      }
      return new TranslatableMessage(CommonMessages.class, "URIs.1",
          "The URI is not well-formed, reason: {0} at position: {1}", reason, position);
    }

    private static final long serialVersionUID = -2655880863766154319L;

    private final String      uri;
  }

  /**
   * Status of a file or folder.
   */
  public enum Status {
    /**
     * A file or a folder does not exist.
     */
    DOES_NOT_EXIST,

    /**
     * A file exists.
     */
    FILE,

    /**
     * A folder exists.
     */
    FOLDER;
  }

  private static final String FILE_SCHEME          = "file";
  private static final String JAR_SCHEME           = "jar";
  private static final String EXECUTABLE_JAR_SCHEME = "exejar";
  private static final String PATH_SEPARATOR       = "/";
  private static final String ZIP_SCHEME           = "zip";
}
