package oracle.arbori.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// File reading, pairs of ints packed into a long, and name helpers
public interface Service
{
    /// Pack two ints into one long; keys sort by `x`, then by `y` for non-negative values
    static long lPair(final int x, final int y) {
        // The mask stops a negative y from filling the upper half with sign bits. Example:
        // lPair(1, -1) is 0x00000001FFFFFFFF.
        return (((long) x) << 32) | (y & 0xFFFFFFFFL); }

    /// First int of a pair made by lPair()
    static int lX(final long pair) {
        // The arithmetic shift restores the sign of x.
        return ((int) (pair >> 32)); }

    /// Second int of a pair made by lPair()
    static int lY(final long pair) {
        // The cast keeps the low 32 bits, which gives back y, sign included.
        return ((int) pair); }

    /// Read a whole UTF-8 stream; the stream is not closed
    static String readFile(final InputStream is) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = is.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return (out.toString(StandardCharsets.UTF_8));
    }

    /// Read a file of the file system, named absolutely or relative to the working directory
    static String readFile(final String fileName) throws IOException
    {
        try (InputStream is = new FileInputStream(fileName)) {
            return (readFile(is)); }
    }

    /// Read a resource named relative to the package of `c` (or absolutely with a leading '/').
    /// "." and ".." steps are resolved first, so "../app/x" works inside archives too.
    static String readFile(final Class<?> c, final String file) throws IOException
    {
        final URL u = resource(c, file);
        if (u == null)
            throw (new IOException("Resource not found: " + file + " (relative to " + c.getName() + ")"));
        try (InputStream is = u.openStream()) {
            return (readFile(is)); }
    }

    /// The resource `file` relative to the package of `c`, or null
    static URL resource(final Class<?> c, final String file)
    {
        String name = file;
        if (!name.startsWith("/"))
        {
            final String pkg = c.getPackageName().replace('.', '/');
            name = "/" + (pkg.isEmpty() ? "" : pkg + "/") + name;
        }
        // Spaces are encoded because URI.create rejects them, and getPath decodes them again.
        // Example: "/a/b/../c x" gives "/a/c x".
        name = URI.create(name.replace(" ", "%20")).normalize().getPath();
        // Classes loaded by the bootstrap loader report a null class loader.
        final ClassLoader loader = c.getClassLoader() != null ? c.getClassLoader()
            : ClassLoader.getSystemClassLoader();
        // ClassLoader.getResource takes names without a leading slash.
        return (loader.getResource(name.substring(1)));
    }

    /// Find `path` (absolute resource path) in the source tree: under
    /// `src/main/resources` of the working directory, of its parts, or of its parents' parts.
    ///
    /// @return  URL of the file, or null when there is none
    static URL fileNameGitResource(final Class<?> c, final String path)
        throws IOException
    {
        final String relative = path.startsWith("/") ? path.substring(1) : path;
        // Walks from the working directory up to the file-system root. At each level the direct
        // path is tried before the subdirectories.
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile())
        {
            File candidate = new File(dir, "src/main/resources/" + relative);
            if (candidate.isFile())
                return (candidate.toURI().toURL());
            final File[] parts = dir.listFiles(File::isDirectory);
            // listFiles returns null when the directory cannot be read.
            if (parts == null)
                continue;
            for (File part : parts)
            {
                candidate = new File(part, "src/main/resources/" + relative);
                if (candidate.isFile())
                    return (candidate.toURI().toURL());
            }
        }
        return (null);
    }

    /// Print `txt` on its own line, indented by `level` steps of two spaces
    static void identln(final int level, final String txt)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++)
            sb.append("  ");
        sb.append(txt);
        System.out.println(sb.toString());
    }

    /// @see DbObjNames#addDoubleQuote(String)
    static String addDoubleQuote(final String s) {
        return (DbObjNames.addDoubleQuote(s)); }

    /// @see DbObjNames#handleMixedCase(String)
    static String handleMixedCase(final String name) {
        return (DbObjNames.handleMixedCase(name)); }
}
