package oracle.dbtools.common.uri;

import jakarta.inject.Inject;

import java.util.Objects;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@SuppressWarnings("javadoc")
public class ContextPaths
{
    private static final ContextPaths _INSTANCE = new ContextPaths();
    private static final String PATH_SEPARATOR = "/";
    private static final ContextPath ROOT;
    static {
        // Static initializers run in textual order, so _INSTANCE is already assigned here; moving
        // this block above its declaration would dereference null.
        ROOT = _INSTANCE.contextPath("");
    }

    /**
     * Normalize the specified context path: surrounding separators are trimmed and a single leading
     * separator is added, the root path is rendered as the empty string.
     * 
     * @param path
     *            the initial context path, must not be <code>null</code>
     * @return the corrected context path
     */
    private static String normalize(String path)
    {
        Objects.requireNonNull(path);
        // Both "" and "/" denote the root and normalize to the empty string.
        if (path.isEmpty() || path.equals(PATH_SEPARATOR)) {
            return "";
        }

        String trimmed = Text.trim(path, PATH_SEPARATOR.charAt(0));
        // A path made only of separators, such as "//", trims to nothing and is also root.
        if (trimmed.isEmpty()) {
            return "";
        }

        // For example "a/b/" becomes "/a/b".
        StringBuilder b = new StringBuilder(path.length() + 2);
        b.append(PATH_SEPARATOR);
        b.append(trimmed);
        return b.toString();
    }

    @Inject
    public ContextPaths() {
    }

    @SuppressWarnings("null")
    public ContextPath contextPath(ServletContext ctx)
    {
        String path = ctx.getContextPath();
        return contextPath(path);
    }

    @SuppressWarnings("null")
    public ContextPath contextPath(ServletRequest request)
    {
        // Only HTTP requests carry a context path; any other request type is rejected.
        if (!(request instanceof HttpServletRequest)) {
            throw new IllegalArgumentException();
        }

        String path = ((HttpServletRequest)request).getContextPath();
        return contextPath(path);
    }

    @SuppressWarnings("null")
    public ContextPath contextPath(String path)
    {
        // A null path yields null, not root().
        if (path == null) {
            return null;
        }

        String normalized = normalize(path);
        return new ContextPath(normalized);
    }

    public ContextPath root() {
        return ROOT;
    }

    /**
     * @return the shared instance
     */
    public static final ContextPaths instance()
    {
        return _INSTANCE;
    }

}
