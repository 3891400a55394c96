/*
 * Stands in for a servlet request when a tenant has to be looked up from a host name alone, with
 * no request from a client. The host is the only real value: it is the server name, and everything
 * about body, parameters, client, ports and context is empty, null or -1. Attributes live in a map
 * of its own, so code that stores results on the request while mapping still works. Reading the
 * body through the input stream or starting async processing throws, while the reader gives an
 * empty body.
 */
package oracle.dbtools.url.mapping.db;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A request that is only a host: what the tenant of a host is looked up by, when there is no
 * actual request. It has no body, no parameters and no connection; its attributes are its own.
 */
final class HostRequest implements ServletRequest {

	private HostRequest(String host) {
		this.host = host;
	}

	/**
	 * @param host the host
	 * @return a request for the host
	 */
	static HostRequest from(String host) {
		return new HostRequest(host);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public String getCharacterEncoding() {
		return null;
	}

	@Override
	public void setCharacterEncoding(String env) {
	}

	@Override
	public int getContentLength() {
		return -1;
	}

	@Override
	public long getContentLengthLong() {
		return -1;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public ServletInputStream getInputStream() {
		// No stream exists to hand out, so asking for one fails, unlike getReader, which gives an
		// empty reader.
		throw new IllegalStateException(NO_BODY);
	}

	@Override
	public String getParameter(String name) {
		return null;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.emptyEnumeration();
	}

	@Override
	public String[] getParameterValues(String name) {
		return null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.emptyMap();
	}

	@Override
	public String getProtocol() {
		return null;
	}

	@Override
	public String getScheme() {
		return null;
	}

	@Override
	public String getServerName() {
		// The server name is the host given to from(), as it was given, with no case change.
		return host;
	}

	@Override
	public int getServerPort() {
		// -1 follows the servlet convention for a port that is not known.
		return -1;
	}

	@Override
	public BufferedReader getReader() {
		// A new empty reader each time, so any number of reads see end of input at once.
		return new BufferedReader(new StringReader(""));
	}

	@Override
	public String getRemoteAddr() {
		return null;
	}

	@Override
	public String getRemoteHost() {
		return null;
	}

	@Override
	public void setAttribute(String name, Object o) {
		// As the servlet contract asks, setting null has the same effect as removing the
		// attribute.
		if (o == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, o);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public Locale getLocale() {
		// With no client there are no Accept-Language headers, so the JVM's default locale is both
		// the locale and the only entry of getLocales.
		return Locale.getDefault();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	@Override
	@Deprecated
	public String getRealPath(String path) {
		return null;
	}

	@Override
	public int getRemotePort() {
		return -1;
	}

	@Override
	public String getLocalName() {
		return null;
	}

	@Override
	public String getLocalAddr() {
		return null;
	}

	@Override
	public int getLocalPort() {
		return -1;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public AsyncContext startAsync() {
		// There is no connection to keep open, so every way into async processing throws, and
		// isAsyncSupported answers false to let callers check first.
		throw new IllegalStateException(NO_CONNECTION);
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException(NO_CONNECTION);
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new IllegalStateException(NO_CONNECTION);
	}

	@Override
	public DispatcherType getDispatcherType() {
		// Reported as a plain first dispatch, since this request was never forwarded or included.
		return DispatcherType.REQUEST;
	}

	@Override
	public String toString() {
		return "HostRequest [" + host + "]";
	}

	/**
	 * Insertion order is kept, so getAttributeNames lists names in the order they were first set.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private final String host;

	private static final String NO_BODY = "A host request has no body";
	private static final String NO_CONNECTION = "A host request has no connection";
}
