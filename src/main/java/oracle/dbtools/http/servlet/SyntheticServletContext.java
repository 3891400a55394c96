/*
 * Provides a standalone ServletContext built from a context path and a map of init parameters, for
 * code that needs a context object without a container behind it. Attributes sit in one
 * insertion-ordered map shared by getAttribute, setAttribute, removeAttribute, getAttributeNames
 * and toString, so names are listed in the order they were first set. Init parameters are only
 * read through this class. The servlet version, MIME type and server info answers are fixed values
 * rather than being looked up.
 */
package oracle.dbtools.http.servlet;

import static oracle.dbtools.http.servlet.Unimplemented.unimplemented;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.version.Version;

public class SyntheticServletContext implements ServletContext
{

    /**
     * The strings are turned into a map by Maps.toMap before delegating, so both constructors end
     * up holding a Map of init parameters.
     */
    public SyntheticServletContext(String contextPath, String... initParameters)
    {
        this(contextPath, Maps.toMap(initParameters));
    }

    public SyntheticServletContext(String contextPath, Map<String, String> initParameters)
    {
        // The init parameter map is stored as given rather than copied, so later changes by the
        // caller show through getInitParameter and getInitParameterNames.
        this.contextPath = contextPath;
        this.initParameters = initParameters;
    }

    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass)
    {
        unimplemented();
        return null;
    }

    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter)
    {
        unimplemented();
        return null;
    }

    public FilterRegistration.Dynamic addFilter(String filterName, String className)
    {
        unimplemented();
        return null;
    }

    public void addListener(Class<? extends EventListener> listenerClass)
    {
        unimplemented();
    }

    public void addListener(String className)
    {
        unimplemented();
    }

    public <T extends EventListener> void addListener(T listener)
    {
        unimplemented();
    }

    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass)
    {
        unimplemented();
        return null;
    }

    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet)
    {
        unimplemented();
        return null;
    }

    public ServletRegistration.Dynamic addServlet(String servletName, String className)
    {
        unimplemented();
        return null;
    }

    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException
    {
        unimplemented();
        return null;
    }

    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException
    {
        unimplemented();
        return null;
    }

    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException
    {
        unimplemented();
        return null;
    }

    public void declareRoles(String... roleNames)
    {
        unimplemented();
    }

    @Override
    public Object getAttribute(String name)
    {
        // Returns null both for a name never set and for a name set to null, because setAttribute
        // keeps null values as entries.
        return this.attributes.get(name);
    }

    public Enumeration<String> getAttributeNames()
    {
        // Wraps an iterator over the map's key set, so names come back in the order they were
        // first set.
        return Iterators.enumeration(this.attributes.keySet().iterator());
    }

    public ClassLoader getClassLoader()
    {
        // Because this uses getClass(), a subclass loaded by a different loader reports that
        // loader rather than the one that loaded this class.
        return getClass().getClassLoader();
    }

    public ServletContext getContext(String uripath)
    {
        unimplemented();
        return null;
    }

    public String getContextPath()
    {
        return this.contextPath;
    }

    public Set<SessionTrackingMode> getDefaultSessionTrackingModes()
    {
        unimplemented();
        return null;
    }

    public int getEffectiveMajorVersion()
    {
        unimplemented();
        return 0;
    }

    public int getEffectiveMinorVersion()
    {
        unimplemented();
        return 0;
    }

    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes()
    {
        unimplemented();
        return null;
    }

    public FilterRegistration getFilterRegistration(String filterName)
    {
        unimplemented();
        return null;
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations()
    {
        unimplemented();
        return null;
    }

    public String getInitParameter(String name)
    {
        // A name absent from the map gives null rather than an error.
        return this.initParameters.get(name);
    }

    /**
     * The names follow the iteration order of whatever map was passed to the constructor.
     */
    public Enumeration<String> getInitParameterNames()
    {
        return Iterators.enumeration(this.initParameters.keySet().iterator());
    }

    public JspConfigDescriptor getJspConfigDescriptor()
    {
        unimplemented();
        return null;
    }

    /**
     * Together with getMinorVersion, this reports servlet API version 2.5 as fixed numbers.
     */
    public int getMajorVersion()
    {
        return 2;
    }

    public String getMimeType(String file)
    {
        // The same value is returned for every file name; the extension is never examined.
        return "content/unknown";
    }

    public int getMinorVersion()
    {
        return 5;
    }

    public RequestDispatcher getNamedDispatcher(String name)
    {
        unimplemented();
        return null;
    }

    public String getRealPath(
        String path)
    {
        unimplemented();
        return null;
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        unimplemented();
        return null;
    }

    public URL getResource(String path) throws MalformedURLException
    {
        unimplemented();
        return null;
    }

    public InputStream getResourceAsStream(
        String path)
    {
        unimplemented();
        return null;
    }

    public Set<String> getResourcePaths(String path)
    {
        unimplemented();
        return null;
    }

    public String getServerInfo()
    {
        // Formats the result as the product name, a slash and the version, both read from
        // Version.INSTANCE.
        return Version.INSTANCE.getProductName() + "/" + Version.INSTANCE.getVersion();
    }

    public Servlet getServlet(String name) throws ServletException
    {
        unimplemented();
        return null;
    }

    public String getServletContextName()
    {
        unimplemented();
        return null;
    }

    public Enumeration<String> getServletNames()
    {
        unimplemented();
        return null;
    }

    public ServletRegistration getServletRegistration(String servletName)
    {
        unimplemented();
        return null;
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations()
    {
        unimplemented();
        return null;
    }

    public Enumeration<Servlet> getServlets()
    {
        unimplemented();
        return null;
    }

    public SessionCookieConfig getSessionCookieConfig()
    {
        unimplemented();
        return null;
    }

    public String getVirtualServerName()
    {
        unimplemented();
        return null;
    }

    public void log(Exception exception, String msg)
    {
        unimplemented();
    }

    public void log(String msg)
    {
        unimplemented();
    }

    public void log(String message, Throwable throwable)
    {
        unimplemented();
    }

    public void removeAttribute(String name)
    {
        // Removing a name that was never set leaves the map unchanged.
        this.attributes.remove(name);
    }

    public void setAttribute(String name, Object object)
    {
        // A null value is kept as an entry, so the name still appears in getAttributeNames;
        // removeAttribute is the way to drop it.
        this.attributes.put(name, object);
    }

    public boolean setInitParameter(String name, String value)
    {
        unimplemented();
        return false;
    }

    public void setSessionTrackingModes(
        Set<SessionTrackingMode> sessionTrackingModes)
    {
        unimplemented();
    }

    @Override
    public String toString()
    {
        // Writes the context path on its own line, then one "name = value" line per attribute in
        // insertion order.
        StringBuilder builder = new StringBuilder();
        builder.append(this.contextPath);
        builder.append("\n");

        for (String key : this.attributes.keySet()) {
            Object value = this.attributes.get(key);
            builder.append(key);
            builder.append(" = ");
            builder.append(value);
            builder.append("\n");
        }

        builder.append(this.attributes);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Because the map is insertion-ordered, replacing the value of an existing name keeps that
     * name in its original position.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final String contextPath;
    private final Map<String, String> initParameters;

    public ServletRegistration.Dynamic addJspFile( String servletName, String jspFile) {
        return null;
    }

    public int getSessionTimeout() {
        return 0;
    }

    public void setSessionTimeout(int sessionTimeout) {}

    public String getRequestCharacterEncoding() {
        return null;
    }

    public void setRequestCharacterEncoding( String encoding) {}

    public String getResponseCharacterEncoding() {
        return null;
    }

    public void setResponseCharacterEncoding( String encoding) {}
}
