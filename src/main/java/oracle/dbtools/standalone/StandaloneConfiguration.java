/*
 * Builds an embedded Jetty server from the bundled jetty.xml and starts it. start() merges this
 * instance's properties, then every JVM system property, into the XML's property map, and lets the
 * XML build the Server. It then adds connectors, contexts and handlers to objects the XML
 * registered under the ids "httpConfig", "sslHttpConfig", "Contexts" and "Handlers". A PEM
 * certificate comes from configured files, is reused from or written to the jetty home, or is
 * generated self-signed, and it feeds the SslContextFactory behind the HTTPS connector. The
 * Builder collects listeners, servlets, properties, attributes and injectables, and the nested
 * classes supply HTTPS redirection, forwarded-protocol handling, an HTTP/1.0 Host check, an
 * authenticated POST shutdown and a JVM shutdown hook.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.credentials.Realm;
import oracle.dbtools.common.credentials.User;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.SymlinkAllowedResourceAliasChecker;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.xml.sax.SAXException;

/**
 * Instances come only from Builder because the constructor is private. Apart from
 * sslContextFactory, which start() reassigns, the fields are set once and read by the setup
 * methods, and a null jettyHome switches off every file-based feature.
 */
public class StandaloneConfiguration {
	
	
		
	/**
	 * The setup calls below must keep their order. server() must run before any idMap lookup,
	 * because configure() is what fills the map. Connectors are added before the endpoints that
	 * bind to them by virtual host, and mongo and extra XML come last so they can see everything
	 * registered before them. Bind failures become PortInUseException, and all other failures
	 * become StandaloneException with ERR_COULD_NOT_START.
	 */
	public StandaloneServer start() throws StandaloneException, IOException{      
		// jetty.xml
		final XmlConfiguration configuration;
		
			// A fresh XmlConfiguration is parsed on every call, so changes made to its maps never
			// carry over to a later start().
			configuration = configuration(SERVER_CONF);
		

		// configuration.getProperties() : The properties as read from jetty.xml, including 
		// jetty.port, jetty.home etc., default values

		Map<String, String> props = configuration.getProperties();
		
		// props : All the properties as processed & passed here, already includes all the properties in
		// configuration.getProperties()

		// Copy over all of the configured arguments
		for (Object key : this.props.keySet()) {      
			String name = key.toString();
			String value = this.props.get(name);
			// Builder properties replace same-named defaults from jetty.xml. For example, a
			// builder jetty.port of 8080 overwrites the XML default before the XML is applied by
			// server().
			props.put(name, value);
		}

		// Copy over all of the system level properties will override
		Enumeration<?> ensysprop = System.getProperties().propertyNames();

		// System properties are copied last, so they win over both sources. For example,
		// -Djetty.port=9090 beats a builder value of 8080. The loop copies all JVM properties, not
		// just Jetty ones.
		while (ensysprop.hasMoreElements()) {
			String name = (String) ensysprop.nextElement();
			props.put(name, System.getProperty(name));
		}
		
		

		// First let's setup the server
		final Server server = server(configuration);  

		// A missing or non-positive port turns a protocol off. For example, jetty.port=0 gives
		// httpEnabled false, and no HTTP connector or forward context is created.
		Integer httpPort = httpPort(configuration);
		boolean httpEnabled = httpPort != null && httpPort > 0;
		Integer httpsPort = httpsPort(configuration);
		boolean httpsEnabled = httpsPort != null && httpsPort > 0;
		// The handler is built before any StandaloneServer exists; it receives one through
		// server() only after Jetty starts.
		final ShutdownHandler shutdownHandler = setupGracefulShutdown(configuration, server);
		
		PEMCertificate certificate = null;

		// With a jetty home, certificate() may read configured files or persist a self-signed pair
		// there, and it returns null when neither HTTPS nor mongo is enabled.
		if (hasJettyHome()) {
			
			certificate = certificate(configuration, resource(jettyHome));
		}
		else {
			
			// Without a jetty home nothing can be stored, so a new self-signed certificate is
			// generated on every start, even when HTTPS is off.
			certificate = selfSignedCertificate(configuration);
		}

		ContextHandlerCollection contexts = contexts(configuration);
		// Returns the URI of the last connector created, or null when no port is enabled. It also
		// sets the sslContextFactory field that later XML may reference.
		URI serverUri = setupServerConnector(configuration, server, certificate);
		// The redirect context is added first at "/", so it sees plain HTTP requests before the
		// application context when both ports are active.
		if (httpEnabled && httpsEnabled) {
			boolean forceHttps = forceHttps(configuration);
			setupForwardHttpEndpoint(forceHttps, contexts);
		}
		 // Returns the context path with a trailing slash, used below to form the base URI.
		 String contextPath = setupHttpEndpoint(configuration);
		setupDocRoot(configuration);
		setupStaticResources(configuration);
		JettyDefaultHandler defaultHandler = setupDefaultHandler(configuration);
		// Handlers are appended in this order, so the shutdown check comes before the default
		// handler, and the optional access log comes last.
		HandlerCollection handlers = (HandlerCollection) configuration
				.getIdMap().get("Handlers");
		handlers.addHandler(shutdownHandler);
		handlers.addHandler(defaultHandler);

		if (hasJettyHome()) {
			// The access log needs a jetty home because its path is resolved against that folder.
			String accessLog = props.get("standalone.access.log");
			if (accessLog != null) {

				handlers.addHandler(setupAccessLog(accessLog, contexts, server));
			}
		}

			// The whole existing handler tree is wrapped so that request statistics cover every
			// handler. This must follow the handler additions above, since it captures whatever
			// the root handler is at this point.
			StatisticsHandler statisticsHandler = new StatisticsHandler();
			Handler existing = server.getHandler();
			statisticsHandler.setHandler(existing);
			
			server.setHandler(statisticsHandler);
			// A new hook is registered on each start() call. It stops and destroys this Server
			// when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new StandaloneShutdown(log, server));
		
		// Mongo and extra XML run after the main wiring and before start, so they can reference
		// ids such as sslContextFactory and oracle.dbtools.external.services.
		setupMongoConfiguration(configuration);
		setupExtraConfiguration(configuration, server);
		
		try {
			URI base = serverUri == null ? null : serverUri
					.resolve(contextPath);
			server.start();
			StandaloneServer standaloneServer = new StandaloneServer(log, base, server);
			// Handing over the StandaloneServer lets an authorised shutdown request close it
			// through the same object the caller holds.
			shutdownHandler.server(standaloneServer);
			
			return standaloneServer;
			
		} catch (IOException e) {
			// If a nested BindException cause
			if (e instanceof BindException || e.getCause() instanceof BindException) {
				// The server is stopped first so that its partly opened connectors release their
				// ports before the exception is raised.
				stop(server);
				
				// The reported port is the first ServerConnector port the probe finds busy. If
				// none is found, it is the last connector's port, and it stays -1 when there are
				// no ServerConnectors.
				int portInUse = -1;
				for (Connector c: server.getConnectors()) {
					if (c instanceof ServerConnector) {
						ServerConnector sc = (ServerConnector)c;
						portInUse = sc.getPort();
						
						if (Sockets.isPortInUse(sc.getPort())) {
							break;
						}
					}
				}
				// The BindException is either the caught exception itself or its direct cause,
				// matching the test that led here.
				throw new PortInUseException(portInUse, e instanceof BindException ? (BindException)e : (BindException)e.getCause());
			}
			throw couldNotStartServer(e);
		} catch (MultiException e) {
			// Gobble up all the exceptions and throw one...
			
			stop(server);
			// Every collected failure message is joined with ", ", and the final two characters
			// are cut off. For example, messages A and B become "A, B".
			StringBuilder msg = new StringBuilder();
			for (Throwable t: e.getThrowables()) {
				msg.append(t.getLocalizedMessage()).append(", ");
			}
			
			throw couldNotStartServer(new BindException(msg.toString().substring(0, msg.length() - 2)));
		} 
		catch (Exception e) {
			// Any other failure, such as one thrown by a handler's start, is wrapped with its
			// message as the argument.
			throw couldNotStartServer(e);
		}
	}

	/**
	 * Returns the host name to report in the server URI. A null bind host keeps the connector's
	 * own host, which is unset by default, and reports "localhost" without calling setHost. Each
	 * connector gets a 30000 ms idle timeout, and a name only when one is given.
	 */
	private String addConnector(Server server, String bindHost, String connectorName, int port, ConnectionFactory... factories) {
		ServerConnector connector = new ServerConnector(server, factories);
		String host = bindHost == null ? connector.getHost() : bindHost;
		if (host == null) {
			host = "localhost";
		} else {
			connector.setHost(host);
		}
		connector.setPort(port);
		
		// Set default idle timeout to 30s
		connector.setIdleTimeout(30000);
		
		if (connectorName != null) {
			connector.setName(connectorName);
		}
			
		server.addConnector(connector);
		
		return host;
	}
	
	/**
	 * Probes the ALPN support by constructing the factory. The IllegalStateException it throws
	 * when no ALPN processor can be found means ALPN is treated as unavailable, and HTTPS then
	 * offers only the default protocol.
	 */
	private boolean alpnAvailable() {
		try {
			// Is ALPN available
			new ALPNServerConnectionFactory();
			return true;
		} catch (IllegalStateException ignored) {
			return false;
		}
	}

	
	/**
	 * We support four possible arrangements
	 * 1.) !https correct result null
	 * 2.) https and supplied cert and key, correct
	 * 3.) https and nothing supplied, use self signed, add to resources
	 * 4.) https and stored self signed present force regeneration if expired
	 * Wrong results
	 * 1.) If https and only one of the parameters supplied then code below
	 * throws error
	 * 2.) Supply file but no access create error
	 */
	private PEMCertificate certificate(XmlConfiguration configuration, Resource jettyHome) throws IOException {
		Integer httpsPort = httpsPort(configuration);
		boolean httpsEnabled = httpsPort != null && httpsPort > 0;
		// Mongo needs a certificate even when HTTPS is off, so either flag triggers the lookup.
		boolean mongoEnabled = Boolean.parseBoolean(props.get("mongo.enabled"));

		
		if (httpsEnabled || mongoEnabled) {
			String hostName = PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.host"), String.class);
			
			// Both paths are resolved against the jetty home, and an unset property yields null.
			Resource tlsCertificate = resource(configuration, "ssl.cert");
			
			Resource tlsCertificateKey = resource(configuration, "ssl.cert.key");
	
			// This returns false only when neither file is configured. Configuring one without the
			// other, or naming a missing file, throws instead of falling back to self-signed.
			boolean providedCertificateAvailable = providedCertificateAvailable(tlsCertificate, tlsCertificateKey);

			if (providedCertificateAvailable) {
				PEMCertificate provided = PEMCertificate.read(tlsCertificate, tlsCertificateKey);
				
				return provided;
			} else { 
				// create/get self signed
				boolean selfSignedCertificateAvailable = PEMCertificate.exists(jettyHome, SELF_SIGNED_NAME);
				
				// A stored pair is reused while checkValidity passes. When it fails, a new pair is
				// generated and overwrites the stored one, so an expired certificate is replaced
				// on the next start.
				if (selfSignedCertificateAvailable) {
					PEMCertificate existing = PEMCertificate.read(jettyHome, SELF_SIGNED_NAME);
					try {
						existing.checkValidity();
						return existing;
					}
					catch (CertificateException e) {
						// If expired, generate fresh one
						PEMCertificate regenerated = selfSignedCertificate(configuration);
						regenerated.write(jettyHome, SELF_SIGNED_NAME);
						
						return regenerated;
					}
				}
				else {
					// The first HTTPS start with no configured files persists the generated pair,
					// so later starts reuse the same certificate.
					PEMCertificate generated = selfSignedCertificate(configuration);
					generated.write(jettyHome, SELF_SIGNED_NAME);
					
					return generated;
				}
			}
		}
		else {
			return null;
		}
	}
	/**
	 * Checks the possible cases in order: both null gives false; exactly one null throws
	 * ERR_CERT_OR_KEY_NOT_PROVIDED; a missing certificate file throws ERR_CERT_NOT_EXIST before
	 * the key file is checked; and only when both files exist does it return true.
	 */
	private boolean providedCertificateAvailable(Resource tlsCertificate, Resource tlsCertificateKey) throws IOException {
		if (tlsCertificate == null && tlsCertificateKey == null) {
			// Result: Case 1, nothing provided
			return false;
		}
		else if (tlsCertificate == null || tlsCertificateKey == null) {
			throw new StandaloneException("ERR_CERT_OR_KEY_NOT_PROVIDED", null);
		}
		else {
			if (!tlsCertificate.exists()) {
				throw new StandaloneException("ERR_CERT_NOT_EXIST", null, tlsCertificate);
			} else if (!tlsCertificateKey.exists()) {
				throw new StandaloneException("ERR_CERT_KEY_NOT_EXIST", null, tlsCertificateKey);
			} else {
				return true;

			}
		}
	}
	/**
	 * Resolves the path relative to this class's package on the classpath. The resource is closed
	 * once the XML has been parsed, and SAX parse errors are rethrown as IOException.
	 */
	private XmlConfiguration configuration(String resourcePath) throws IOException {
		try
		{
			try
			(Resource resource = Resource.newResource(getClass().getResource(resourcePath))) {
				
				XmlConfiguration configuration = new XmlConfiguration(resource);
				return configuration;
			}
		}
		catch (SAXException e)
		{
			throw new IOException(e);
		}
	}
	
	/**
	 * The cast assumes jetty.xml declares an element with id "Contexts" of this type, and it is
	 * valid only after configure() has run.
	 */
	private ContextHandlerCollection contexts(XmlConfiguration configuration) {
		return (ContextHandlerCollection) configuration
				.getIdMap().get("Contexts");
	}
 	
	private StandaloneException couldNotStartServer(Exception e) {
		return new StandaloneException("ERR_COULD_NOT_START", e, e.getMessage());
	}

	/**
	 * An explicit true wins. Otherwise the result is true only when the HTTPS forward port is
	 * exactly 443. For example, a forward port of 8443 gives false, and so does an unset one.
	 */
	private boolean forceHttps(XmlConfiguration configuration) {
		Boolean forceHttps = PrimitiveTypes.valueOf(
				configuration.getProperties().get(FORCE_HTTPS), Boolean.class);
		
		if (forceHttps == null || Boolean.FALSE == forceHttps) {
			// If force https is not specified perhaps we are in https forward port
			Integer httpsForwardPort = PrimitiveTypes.valueOf(
					configuration.getProperties().get(HTTPS_FORWARD_PROPERTY), Integer.class);
			
			return httpsForwardPort != null && 443 == httpsForwardPort;
		}
		
		return forceHttps;
	}
	
	private boolean hasJettyHome() {
		return jettyHome != null;
	}
	
	/**
	 * This mutates the shared "httpConfig" object from jetty.xml, which every connector uses.
	 * ForwardHandler later reads the secure scheme and port back from it to build redirects.
	 */
	private HttpConfiguration httpConfiguration(XmlConfiguration configuration) {
		HttpConfiguration httpConfiguration = (HttpConfiguration) configuration.getIdMap()
				.get("httpConfig");
		
		Integer httpsPort = httpsPort(configuration);
		
		// Inject the appropriate secure settings
		if (httpsPort != null && httpsPort > -1) {
			httpConfiguration.setSecureScheme("https");
			httpConfiguration.setSecurePort(httpsPort);
		}
		
		return httpConfiguration;
	}
	
	private HttpConfiguration httpsConfiguration(XmlConfiguration configuration) {
		HttpConfiguration httpsConfiguration = (HttpConfiguration) configuration.getIdMap()
				.get("sslHttpConfig");
		return httpsConfiguration;
	}
	
	private Integer httpPort(XmlConfiguration configuration) {
		// The result is null when the property is absent, and callers treat null as not
		// configured.
		return PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.port"), Integer.class);
	}
	
	private Integer httpsPort(XmlConfiguration configuration) {
		return PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.secure.port"), Integer.class);
	}
	
	private boolean isHttpsEnabled(XmlConfiguration conf) {
		Integer httpsPort = httpsPort(conf);

		boolean isSSLEnabled = httpsPort != null
				&& httpsPort.intValue() > 0;
		
		return isSSLEnabled;
	}
	
	/**
	 * Relative or absolute text is resolved against jettyHome, so callers must only use this when
	 * a jetty home exists. certificate() is reached only in that case.
	 */
	private Resource resource(XmlConfiguration config, String property) {
		String text = config.getProperties().get(property);
		
		if (NullOrEmpty.nullOrEmpty(text)) {
			// Not provided
			return null;
		}
		
		Path file = jettyHome.resolve(text);
		
		return resource(file);
	}
	
	/**
	 * The certificate host comes from ssl.host, defaulting to "localhost", and it is valid for 365
	 * days from creation.
	 */
	private PEMCertificate selfSignedCertificate(XmlConfiguration configuration) {
		String hostName = PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.host"), String.class);
		
		if (hostName == null) {
			hostName = "localhost";
		}
		PEMCertificate generated = PEMCertificate.selfSigned(hostName, SELF_SIGNED_CERT_DURATION);
		return generated;
	}
	
	/**
	 * configure() instantiates the object graph described by jetty.xml and records each element id
	 * in the idMap that the setup methods read later. Any failure is reported as
	 * ERR_COULD_NOT_START.
	 */
	private Server server(XmlConfiguration configuration) throws StandaloneException {
		try {
			
			return (Server) configuration.configure();
		}
		catch (Exception e) {
			throw couldNotStartServer(e);
		}
	}
	
	private RequestLogHandler setupAccessLog(String accessLog, ContextHandlerCollection contexts, Server server) {
		RequestLogHandler requestLogHandler = null;
		
		try {
			// Text without the yyyy_mm_dd token is treated as a folder. For example, "logs"
			// becomes "logs/ords_yyyy_mm_dd.log" under the jetty home, and RequestLogWriter
			// replaces the token with each day's date when it rolls the file over.
			if (!accessLog.contains("yyyy_mm_dd")) {
				
				accessLog = accessLog + "/ords_yyyy_mm_dd.log";
			}
			Path accessFile = jettyHome.resolve(accessLog);
			Files.mkdirs(accessFile.getParent());
			
			RequestLogWriter logWriter = new RequestLogWriter(accessFile.toString());
			
			// Files older than 90 days are removed by the writer, new entries are appended to an
			// existing file, and timestamps are written in GMT.
			logWriter.setRetainDays(90);
			logWriter.setAppend(true);
			logWriter.setTimeZone("GMT");
			
			requestLogHandler = new RequestLogHandler();
			// The doubled percent signs survive String.format as single ones, so only %s is
			// substituted. For example, the default trace header produces a final field of
			// %{Request-Id}i, logging that request header.
			String logFormat = String.format("%%{client}a %%u %%t \"%%r\" %%s %%{CLF}O \"%%{Referer}i\" \"%%{User-Agent}i\" %%{ms}T %%{Host}i %%{%s}i", props.getOrDefault("request.traceHeaderName", "Request-Id"));
			requestLogHandler.setRequestLog(new CustomRequestLog(logWriter, logFormat));
		} catch (IOException e) {
			// Log an error and set up a fallback handler
			log.severe("Could not write to access log specified:" + accessLog
							+ ":" + e.getMessage());
		}
		
		// On an IOException the handler is still null here, so a second message is logged and a
		// handler with no request log is returned instead of failing startup.
		if (requestLogHandler == null) {
			log.severe("Could not write to access log specified:"
							+ accessLog);
			
			requestLogHandler = new RequestLogHandler();
		}
		
		return requestLogHandler;
	}
	
	private JettyDefaultHandler setupDefaultHandler(XmlConfiguration conf) {
		Map<String, String> props = conf.getProperties();

		String contextPath = props.get(CONTEXT_PATH);
		String staticResourcesPath = props.get(STATIC_RESOURCES);
		String staticContextPath = props.get(STATIC_CONTEXT_PATH);
		// The static context path is passed on only when a static resources path is also set,
		// matching the condition under which setupStaticResources creates that context.
		JettyDefaultHandler defaultHandler = new JettyDefaultHandler(
				contextPath, staticResourcesPath == null ? null
						: staticContextPath);
		
		return defaultHandler;
	}
	private final static String DOC_ROOT = "standalone.doc.root";
	

	
	/**
	 * A document root is served only when there is a jetty home and the configured folder exists
	 * and is readable. In every other case "/" gets a handler that forwards to the application
	 * context path, so exactly one "/" context is added here.
	 */
	private void setupDocRoot(XmlConfiguration conf) {
		ContextHandlerCollection contexts = contexts(conf);
		
		Boolean docRootConfigured = false;
		
		if (hasJettyHome()) {
			Map<String, String> props = conf.getProperties();
			boolean isSSLEnabled = isHttpsEnabled(conf);
			String docRootPath = props.get(DOC_ROOT);
			if (docRootPath != null) {
				Path docRootFile = jettyHome.resolve(docRootPath);
				if (Files.exists(docRootFile)) {
						if (java.nio.file.Files.isReadable(docRootFile)) {
							// Directory listings are off, index.html and index.htm are the welcome
							// files, and ETags are enabled. The handler is also told the
							// application context path.
							ResourceHandler docRoot = new HTMLResourceHandler();
							
	
							docRoot.setDirectoriesListed(false);
							docRoot.setWelcomeFiles(new String[] { "index.html",
									"index.htm" });
							docRoot.setResourceBase(docRootFile.toUri()
									.toASCIIString());
							docRoot.setMimeTypes(MimeTypes.jettyMimeTypes());
							docRoot.setEtags(true);
	
							((HTMLResourceHandler) docRoot)
									.setORDSContextPath(conf.getProperties()
											.get(CONTEXT_PATH));
	
							ContextHandler docRootContext = new ContextHandler();
	
							docRootContext.setContextPath("/");
							docRootContext.setHandler(docRoot);
							// "@Secured" matches the connector named "Secured" in Jetty's virtual
							// host syntax, so with HTTPS enabled the document root answers only on
							// the HTTPS connector. VIRTUAL_HOST_NAME and SECURE_CONNECTOR_NAME
							// must stay equal for this to work.
							if (isSSLEnabled)
								docRootContext.setVirtualHosts(new String[] { "@"
										+ VIRTUAL_HOST_NAME });
							// Symlinked files under the document root are served instead of being
							// rejected as aliases.
							docRootContext
									.addAliasCheck(new SymlinkAllowedResourceAliasChecker(
											docRootContext, docRoot.getBaseResource()));
	
							contexts.addHandler(docRootContext);
							docRootConfigured = true;
							
							log.info("The document root is serving static resources located in: " + docRootPath);
						}
						
						else {
							log.warning("Disabling document root because the specified folder is not readable: " + docRootPath);
						}
				}
				else {
					log.info("Disabling document root because the specified folder does not exist: " + docRootPath);
				}
			}
			
		}
		
		if (!docRootConfigured) {
			String contextPath = conf.getProperties().get(CONTEXT_PATH);
			ContextHandler defaultDocRootContext = new ContextHandler();
			
			defaultDocRootContext.setContextPath("/");
			defaultDocRootContext.setHandler(new DefaultForwardHandler(contextPath, log));
			contexts.addHandler(defaultDocRootContext);
			log.info("Default forwarding from / to contextRoot configured.");
		}
	}
	
	/**
	 * Applies each .xml file in the jetty home's etc/ folder, in the order the directory listing
	 * returns them. Each file is chained to the main configuration's ids and properties, and the
	 * first failure aborts startup with ERR_BAD_JETTY_CONFIG naming the file.
	 */
	private void setupExtraConfiguration(XmlConfiguration configuration, Server server) throws IOException, StandaloneException {
		if (hasJettyHome()) {
			Resource extraConf = resource(jettyHome.resolve(EXTRA_CONFIGURATION));
			if (extraConf.exists() && extraConf.isDirectory()) {
				XmlConfiguration last = configuration;
				for (Resource child : new ResourceChildren(extraConf, XML_FILES)) {
					try {
						configure(new XmlConfiguration(child), last);
						log.fine("Read: " + child.getName());
						
					} catch (Throwable t) {
						throw new StandaloneException("ERR_BAD_JETTY_CONFIG", t, child.getName());
					}
					
				}
			}
			else {
				log.fine("No extra configuration detected in: " + extraConf);
			}
		}
	}
	
	private void setupMongoConfiguration(XmlConfiguration configuration) throws IOException {


		// The flag is read from the builder properties held by this instance.
		boolean mongoEnabled = Boolean.parseBoolean(props.get("mongo.enabled"));

		
		if (mongoEnabled) {
			Path mongoAccessLog = getMongoAccessLog();

			if(mongoAccessLog != null)
			{
				// The computed log file is put into the properties before mongo.xml is parsed, so
				// the XML can refer to mongo.access.log as a full file path.
				configuration.getProperties().put("mongo.access.log",mongoAccessLog.toString());
				log.info(StandaloneMessages.format("MONGO_ACCESS_LOG_LOCATION",mongoAccessLog.toString()));
			}
			
			try {
				configure(configuration(MONGO_CONF), configuration);
			} catch (Throwable t) {
				throw new StandaloneException("ERR_BAD_JETTY_CONFIG", t, MONGO_CONF);
			}
		}
	}

	/**
	 * The folder is resolved against the jetty home when there is one, or against the working
	 * directory otherwise. An existing path must be a writable directory, and a missing one is
	 * created. The file name is mongo_ followed by the local time in yyyy-MM-dd_HHmmss form and
	 * .log, so each start gets its own file. The result is null when the property is unset or
	 * empty.
	 */
	private Path getMongoAccessLog() throws IOException
	{
		String accessLogFldr = props.get("mongo.access.log");

		if (!NullOrEmpty.nullOrEmpty(accessLogFldr)) {

			Path accessLogPath = hasJettyHome() ? jettyHome.resolve(accessLogFldr) : Paths.get(accessLogFldr);

			if (Files.exists(accessLogPath))
			{
				if (!Files.isDirectory(accessLogPath))
					{
					throw new StandaloneException(
							"ERR_ACCESS_LOG_FOLDER_INVALID",
							null, "mongo.access.log", accessLogPath.toString());
				}
				if (!java.nio.file.Files.isWritable(accessLogPath)) {
						throw new StandaloneException(
								"ERR_ACCESS_LOG_FOLDER_NOT_WRITABLE",
								null, "mongo.access.log", accessLogPath.toString());

				}
			}
			else 
			{
				Files.mkdirs(accessLogPath);
			}

			DateTimeFormatter dtf = DateTimeFormatter
					.ofPattern("yyyy-MM-dd_HHmmss");
			LocalDateTime localDateTime = LocalDateTime.ofInstant(
					Instant.now(), ZoneId.systemDefault());
			String accessLogName = "mongo_" + dtf.format(localDateTime)
					+ ".log";

			Path fullAccessLogPath = accessLogPath.resolve(accessLogName);

			return fullAccessLogPath;
		}

		return null;
	}
	
	/**
	 * Copies the context's ids and properties into the new configuration before applying it, so
	 * the XML can refer to objects such as the Server, and same-named entries from the context
	 * overwrite the new file's own.
	 */
	private void configure(XmlConfiguration config, XmlConfiguration context) throws Exception {
		config.getIdMap().putAll(context.getIdMap());
		config.getProperties().putAll(context.getProperties());
		config.configure();
	}
	 
	private void setupForwardHttpEndpoint(boolean forceHttps,
			ContextHandlerCollection contexts) {
		// The redirect context is mounted at "/" with no virtual host, so it receives plain HTTP
		// requests for every path.
		ContextHandler redirectHandler = new ContextHandler();
		redirectHandler.setContextPath("/");
		redirectHandler.setHandler(new ForwardHandler(forceHttps));
		contexts.addHandler(redirectHandler);
	}
	
	private ShutdownHandler setupGracefulShutdown(XmlConfiguration configuration, Server server) {
		// The stop timeout defaults to "10s", which becomes 10000 ms. That is how long Jetty waits
		// for in-flight requests on a graceful stop.
		TimeDuration stopTimeout = TimeDuration.parse(configuration.getProperties().getOrDefault("standalone.stop.timeout", "10s"));
		server.setStopTimeout(stopTimeout.convertTo(TimeUnit.MILLISECONDS));
		
		// The credentials file sits next to the jetty home folder. Without a jetty home only the
		// container role can authorise a shutdown.
		Path credentials = hasJettyHome() ? jettyHome.resolveSibling(CREDENTIALS) : null;
		ShutdownHandler shutdownHandler = new ShutdownHandler(log, credentials);
		
		return shutdownHandler;
	}
	
	private String setupHttpEndpoint(XmlConfiguration conf) {
		ContextHandlerCollection contexts = contexts(conf);
		
		boolean isSSLEnabled = isHttpsEnabled(conf);
		boolean forceHttps = forceHttps(conf);

	
		Map<String, String> props = conf.getProperties();
		String contextPath = props.get(CONTEXT_PATH);
		// The application context enables sessions. With HTTPS off it marks SSL verification as
		// false; with HTTPS on it is limited to the secure connector, and it carries a forceHTTPS
		// init parameter when needed.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

		if (!isSSLEnabled) { 
			context.setAttribute(VERIFY_SSL, false);
		}
		else {
			if (forceHttps)
				context.setInitParameter(FORCE_HTTPS, Boolean.TRUE.toString());
			
			context.setVirtualHosts(new String[]{"@" + VIRTUAL_HOST_NAME});
		}
		String configUrl = props.get(CONFIG_URL_PROP);
		// config.url takes precedence, and config.dir is passed only when no URL is configured.
		if (configUrl == null) {
			String configDir = props.get(CONFIG_DIR_PROP);
			if (configDir != null) {
				context.setInitParameter("config.dir", configDir);
			}
		} 
		else {
			
			// The configUrl and configDir overlap, favour the configUrl
			context.setInitParameter("config.url", configUrl);
		}
		
		// Now set all our configured servlet context attributes
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			context.setAttribute(name, value);
		}
		
		Iterable<Class<?>> injectableTypes = this.injectableTypes;
		if (injectableTypes != null) {
			context.setAttribute("application.context.injectable.services", injectableTypes);
		}
		
		if (injectableInstances != null) {
			context.setAttribute("application.context.injectable.instances", injectableInstances);
		}

		
		// Listeners are created through their no-argument constructors in list order, so a type
		// inserted first by the builder runs before WebApplicationEntryPoint.
		for (Class<? extends ServletContextListener> type : contextListeners) {
			ServletContextListener listener = instantiate(type, ServletContextListener.class);
			context.addEventListener(listener);
		}

		for (Map.Entry<String, Class<? extends Servlet>> servlet : servlets.entrySet()) {
			context.addServlet(servlet.getValue(), servlet.getKey());
		}
		
		// The same map instance is exposed as a context attribute and as an XML id, so mongo.xml
		// or extra XML can add services that the web application then reads.
		HashMap<?,?> services = new HashMap<>();
		context.setAttribute("oracle.dbtools.external.services", services);
		conf.getIdMap().put("oracle.dbtools.external.services",services);
		context.setContextPath(contextPath);
		context.setClassLoader(Thread.currentThread().getContextClassLoader());
		
		contexts.addHandler(context);
		
		// The context path must be set, and the builder sets one by default. For example, "/ords"
		// gives "/ords/" and "/" stays "/".
		return contextPath.equals("/") ? "/" : contextPath + "/";
	}
	

	
	private URI setupServerConnector(XmlConfiguration configuration, Server server, PEMCertificate certificate) {
		URI serverURI = null;
		Map<String, String> properties = configuration.getProperties();
		Integer httpsPort = PrimitiveTypes.valueOf(properties.get("jetty.secure.port"), Integer.class);
		Integer httpPort = httpPort(configuration);
		HttpConfiguration config = httpConfiguration(configuration);
		
		// The factory is null when there is no certificate, and it is published under the id
		// "sslContextFactory" for the later XML files.
		sslContextFactory = setupSslContextFactory(certificate);
		configuration.getIdMap().put("sslContextFactory", sslContextFactory);

		boolean httpEnabled = httpPort != null && httpPort > 0;
		boolean httpsEnabled = httpsPort != null && httpsPort > 0;
		boolean alpnEnabled = httpsEnabled && alpnAvailable();
		
		// Cleartext
		HttpConnectionFactory http1 = httpEnabled ? new HttpConnectionFactory(config) : null;
		HTTP2CServerConnectionFactory h2c = httpEnabled ? new HTTP2CServerConnectionFactory(config) : null;
		// ALPN
		ALPNServerConnectionFactory alpn = alpnEnabled ? new ALPNServerConnectionFactory() : null;
		HTTP2ServerConnectionFactory h2 = alpnEnabled ? new HTTP2ServerConnectionFactory(config) : null;
	
		// Customizers declared for "sslHttpConfig" are copied onto the shared "httpConfig",
		// because every connector below is built from that one configuration.
		if (httpsEnabled) {
			HttpConfiguration httpsConfig = httpsConfiguration(configuration);
			for (HttpConfiguration.Customizer customizer : httpsConfig.getCustomizers()) {
				config.addCustomizer(customizer);
			}
		}

		// Set up proxy customizer for forwarded headers
		config.addCustomizer(new ProxyCustomizer(properties));
		// Both customizers are added to the shared configuration, so forwarded-protocol handling
		// and the HTTP/1.0 Host check apply to plain and TLS connectors alike.
		config.addCustomizer(new HostVerifier(log)); 

		// With ALPN, HTTP/2-compatible ciphers are ordered first and the server's cipher order is
		// enforced.
		if (alpnEnabled) {
			sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
			sslContextFactory.setUseCipherSuitesOrder(true);
		}

		// With ALPN the TLS layer hands off to protocol negotiation. Otherwise it hands off to
		// http/1.1, and it is null when HTTPS is off.
		SslConnectionFactory ssl = 
				alpnEnabled ? 
						new SslConnectionFactory((SslContextFactory.Server) sslContextFactory, alpn.getProtocol()) :
							httpsEnabled ?
									// Only https
									new SslConnectionFactory((SslContextFactory.Server) sslContextFactory, DEFAULT_PROTOCOL) : null;
							
		// An empty bind list means a single null entry, which lets the connector choose its host.
		// For example, "a,b" creates connectors on both hosts.
		String[] bindHosts = properties.containsKey("standalone.binds") ? Text.commaDelimited(properties.get("standalone.binds")) : new String[] { null };

		try {
		for (String bindHost: bindHosts) {
			
			if (httpEnabled) {
				String host = addConnector(server, bindHost, null, httpPort, 
						http1, 
						h2c);
				serverURI = new URI("http", null, host, httpPort, null, null, null);
				
				log.info("HTTP and HTTP/2 cleartext listening on host: " + host + " port: " + httpPort);
			}

			if (httpsEnabled) {
				String host = "localhost";
				// When HTTP is disabled there is no shared http1, so a new HTTP/1.1 factory is
				// created for each bind host.
				HttpConnectionFactory http = httpEnabled ? http1 : new HttpConnectionFactory(config);
				
				if (alpnEnabled) {
					host = addConnector(server, bindHost, SECURE_CONNECTOR_NAME, httpsPort, ssl, alpn,
							h2, http);
					
					log.info("HTTPS and HTTPS/2 listening on host: " + host + " port: " + httpsPort);
				} else {
					host = addConnector(server, bindHost, SECURE_CONNECTOR_NAME, httpsPort, ssl, http);
					
					log.info("HTTPS listening on host: " + host + " port: " + httpsPort);
				}
				
				serverURI = new URI("https", null, host, httpsPort, null, null, null);
			}
		}
		
		return serverURI;
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns null when there is no certificate. Otherwise it loads the certificate into a
	 * server-side factory, excludes the cipher suites matched by these patterns and the listed SSL
	 * and TLS 1.0/1.1 protocols, disables renegotiation and sets HTTPS endpoint identification.
	 */
	private SslContextFactory setupSslContextFactory(PEMCertificate certificate) {
		if (certificate == null) {
			return null;
		}

		SslContextFactory sslContextFactory = new SslContextFactory.Server();		
		certificate.configure(sslContextFactory);

		// Excluded cipher suites
		sslContextFactory.addExcludeCipherSuites("^TLS_DHE_.*$", "^SSL_DHE_.*$");
		sslContextFactory.addExcludeCipherSuites("^TLS_ECDHE_RSA_WITH_AES_.*_CBC_SHA.*$");
		// Excluded protocols
		sslContextFactory.addExcludeProtocols("SSLv3", "SSLv2Hello", "SSLv2", "SSL", "TLSv1", "TLSv1.1");

		sslContextFactory.setRenegotiationAllowed(false);
		sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");
		
		return sslContextFactory;
	}
	
	/**
	 * A static files context is created only when both the folder and its context path are set.
	 * The paths are read from this instance's properties, not from the XML map.
	 */
	private void setupStaticResources(XmlConfiguration conf) {
		ContextHandlerCollection contexts = contexts(conf);
		
		boolean isSSLEnabled = isHttpsEnabled(conf);

		String staticResourcesPath = props.get(STATIC_RESOURCES);
		String staticContextPath = props.get(STATIC_CONTEXT_PATH);

		if (staticContextPath != null && staticResourcesPath != null) {
			String resourceBase = Files.file(staticResourcesPath).toURI().toASCIIString();
			
			ResourceHandler staticFiles = new StaticResourcesHandler(resourceBase);
			ContextHandler staticFilesContext = new ContextHandler();

			staticFilesContext.setContextPath(staticContextPath);
			
			if (isSSLEnabled)
				staticFilesContext.setVirtualHosts(new String[] { "@"
						+ VIRTUAL_HOST_NAME });
			
			staticFilesContext.setHandler(staticFiles);
			staticFilesContext
					.addAliasCheck(new SymlinkAllowedResourceAliasChecker(
							staticFilesContext, staticFiles.getBaseResource()));

			contexts.addHandler(staticFilesContext);
		}
	}

	/**
	 * A server that failed or already stopped is not stopped again, and destroy() runs only once
	 * the server reports it is stopped. Errors are logged as warnings and never propagated, so the
	 * caller can still throw its own exception.
	 */
	private void stop(Server server) {
		if (server == null) {
			return;
		}
		
		try {
			// It's possible that if the server failed to start it has already
			// been stopped.
			if (!server.isStopped() && !server.isFailed())
				server.stop();
			if (server.isStopped())
				server.destroy();

		} catch (Throwable t) {
			log.warning(t);
		}
	}
	
	@SuppressWarnings("unused")
	private StandaloneException throwBindException(boolean httpsEnabled, Integer httpsPort, Integer httpPort, String httpHost, BindException e) {
		// The HTTPS port is blamed first. If the probe finds it free on the host and an HTTP port
		// is set, the HTTP port is reported instead. A host that cannot be resolved yields
		// InvalidHostException, and a null host resolves to the loopback address.
		int portInUse = httpsEnabled ? httpsPort : httpPort;
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(httpHost);
		} catch (UnknownHostException ihe) {
			return new InvalidHostException(httpHost, ihe);
		}
		if (!Sockets.isPortInUse(portInUse, inetAddress)) {
			// Maybe the HTTP port is in use?
			if (httpPort != null)
				portInUse = httpPort;

		}
		if (httpHost == null)
			return new PortInUseException(portInUse, e);
		else {
			return new PortInUseException(portInUse, httpHost, e);
		}
	}

	/**
	 * This is the builder's own map instance, not a copy, so later property calls on the same
	 * builder are seen here.
	 */
	private final Map<String, String> props;
	private SslContextFactory sslContextFactory;
	private final Map<String, Object> attributes;
	private final List<Class<? extends ServletContextListener>> contextListeners;
	private final Instances injectableInstances;
	private final Set<Class<?>> injectableTypes;
	/**
	 * This may be null. Certificates persisted to disk, the document root, the access log, extra
	 * XML and the credentials file all depend on it.
	 */
	private final Path jettyHome;
	private final Log log;
	private final Map<String, Class<? extends Servlet>> servlets;
	/**
	 * Listeners and servlets are copied, but properties and attributes are kept as given.
	 */
	private StandaloneConfiguration(Log log, Path jettyHome, Collection<Class<? extends ServletContextListener>> contextListeners, Map<String, Class<? extends Servlet>> servlets, Map<String, String> props, Map<String, Object> attributes, Set<Class<?>> injectableTypes, Instances injectableInstances, Wallet wallet) {
		super();
		this.log = log;
		this.contextListeners = new ArrayList<>(contextListeners);
		this.servlets = new LinkedHashMap<>(servlets);
		this.jettyHome = jettyHome;
		this.props = props;
		this.attributes = attributes;
		this.injectableTypes = injectableTypes;
		// The wallet is merged into the injectable instances. With no instances it creates a set
		// holding only the wallet; otherwise it derives a copy of the given instances with the
		// wallet set.
		this.injectableInstances = wallet == null ? injectableInstances : injectableInstances == null ? Instances.builder().set(Wallet.class, wallet).build() : injectableInstances.modify().set(Wallet.class, wallet).build();
	}
	
	/**
	 * The defaults are cleared first so the copied servlets and listeners are not duplicated.
	 * Attributes, injectables and the wallet are not carried over.
	 */
	public Builder modify() {
		return new Builder().log(this.log).clearServletContextListeners()
				.clearServlets().servlets(this.servlets)
				.servletContextListeners(this.contextListeners)
				.jettyHome(this.jettyHome).properties(this.props);
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Uses the declared no-argument constructor and casts the result to the service type. Any
	 * failure, such as a missing constructor or an exception inside it, becomes an unrecoverable
	 * exception.
	 */
	private static <T> T instantiate(Class<? extends T> type, Class<T>service) {
		try {
			return service.cast(type.getDeclaredConstructor().newInstance());
		} catch (Throwable e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}
		
	/**
	 * LEGACY resolves to standalone/ under the configuration folder, LOCAL to global/standalone/,
	 * and any other state has no jetty home.
	 */
	static Path jettyHome(ConfigurationContext conf) {
		switch (conf.state()) {
		case LEGACY: {
			return conf.folder().resolve(LEGACY_JETTY_HOME);
		}
		case LOCAL: {
			return conf.folder().resolve(JETTY_HOME);
		}
		default:
			return null;
		}
	}

	private static final Resource resource(Path path) {
		return new PathResource(path);
	}

	/**
	 * Copies the properties into a sorted map, assuming string keys and values, and fills only
	 * keys the caller left unset. LEGACY sets config.dir to the real parent folder, LOCAL sets
	 * config.url to the folder's file URI, and both set jetty.home and jetty.base to the jetty
	 * home's real path. If toRealPath fails, for example because the folder does not exist, that
	 * value is skipped and the error logged at finest level.
	 */
	private static Map<String, String> withConfFolderDerivedSettings(ConfigurationContext conf, Properties props) {
		Log log = conf.log();
		
		Map<?, ?> asUnTypedMap = props;
		@SuppressWarnings("unchecked")
		Map<String, String> asStringMap = (Map<String, String>)asUnTypedMap;
		
		Map<String, String> modified = new TreeMap<String, String>(asStringMap);
		Path confFolder = conf.folder();
		
		// We only set if not already set, this gives higher precedence to 
		// user configuration
		switch (conf.state()) {
		case LEGACY: {
			// We want the actual parent of the folder containing the configuration entries
			if (!modified.containsKey(CONFIG_DIR_PROP)) {
				try {
					String configDir = confFolder.getParent().toRealPath().toString();

					modified.put(CONFIG_DIR_PROP, configDir);
				} catch (IOException e) {
					log.finest(e);
				}				
			}

			break;
		}
		case LOCAL: {
			if (!modified.containsKey(CONFIG_URL_PROP)) {
				try {
					String configUrl = confFolder.toRealPath().toUri()
							.toASCIIString();

					modified.put(CONFIG_URL_PROP, configUrl);
				} catch (IOException e) {
					log.finest(e);
				}
			}

			break;
		}
		default:
			break;
		}
		
		try {
			Path jettyHome = jettyHome(conf);
			if (jettyHome != null) {
				String jettyHomePath = jettyHome.toRealPath().toString();
				
				if (!modified.containsKey(JETTY_HOME_PROP)) {
				
					modified.put(JETTY_HOME_PROP, jettyHomePath);
				}
				if (!modified.containsKey(JETTY_BASE_PROP)) {
					modified.put(JETTY_BASE_PROP, jettyHomePath);
				}
			}
		} catch (IOException e) {
			log.finest(e);
		}
		
		return modified;
	}
	
	/**
	 * The default listener list contains only WebApplicationEntryPoint, which receives the context
	 * attributes set in setupHttpEndpoint.
	 */
	private static final List<Class<? extends ServletContextListener>> SC_LISTENER = Immutables.<Class<? extends ServletContextListener>>lists().list(WebApplicationEntryPoint.class);
	
	private static final String SECURE_CONNECTOR_NAME = "Secured";
	private static final Duration SELF_SIGNED_CERT_DURATION = Duration.ofDays(365);
	private static final String SELF_SIGNED_NAME = "self-signed";
	private static final String SERVER_CONF = "jetty.xml";
	
	private static final Map<String, Class<? extends Servlet>> SERVLETS = Immutables.<String, Class<? extends Servlet>>maps().builder()
			.add("/*", WebApplicationRequestEntryPoint.class)
			.build();
	 
	/**
	 * A shutdown request is authorised only for a user holding this role, whether in the container
	 * or in the credentials file.
	 */
	private static final String SHUTDOWN_ROLE = "Listener Administrator";
	private static final String VIRTUAL_HOST_NAME = "Secured";
	private static final IsXMLFile XML_FILES = new IsXMLFile();
	private static final String MONGO_CONF = "mongo.xml";
	public final static String VERIFY_SSL = "security.verifySSL";
	final static String _SHUTDOWN_REALM = "Standalone";
	private static final String BASIC_PREFIX = "Basic ";
	private static final String CONFIG_DIR_PROP = "config.dir";
	static final String CREDENTIALS = "credentials";
	private static final String CONFIG_URL_PROP = "config.url";
	private static final String DEFAULT_CONTEXT_PATH = "/ords";
	/**
	 * This is the protocol the TLS layer hands off to when ALPN is not available.
	 */
	private static final String DEFAULT_PROTOCOL = "http/1.1";
	private static final String EXTRA_CONFIGURATION = "etc/";
	public static final String FORCE_HTTPS = "security.forceHTTPS";
	public static final String HTTPS_FORWARD_PROPERTY = "network.https.forward.port";
	private static final String JETTY_BASE_PROP = "jetty.base";
	private static final String LEGACY_JETTY_HOME = "standalone/";
	private static final String JETTY_HOME = "global/standalone/";
	private static final String JETTY_HOME_PROP = "jetty.home";
	private static final String REQUIRE_CONFIGURATION = "config.required";
	private static final String CONTEXT_PATH = "standalone.context.path";
	private static final String STATIC_RESOURCES = "standalone.static.path";
	private static final String STATIC_CONTEXT_PATH = "standalone.static.context.path";
	private static final String BIND_HOSTS = "standalone.binds";
	private static final String HTTP_PORT = "jetty.port";
	private static final String HTTPS_PORT = "jetty.secure.port";

	/**
	 * Holds mutable state with no synchronisation. build() hands over the properties and
	 * attributes maps themselves, so changes made after build() reach the built configuration.
	 */
	public static class Builder {
		private final Map<String, Object> attributes;
		private final List<Class<? extends ServletContextListener>> contextListeners;
		private Instances injectableInstances;
		private Set<Class<?>> injectableTypes;
		private Path jettyHome;
		private Log log;
		private final Map<String, String> properties;
		private final Map<String, Class<? extends Servlet>> servlets;
		private Wallet wallet;
		Builder() {
			attributes = new LinkedHashMap<>();
			log = FallbackLog.log();
			servlets = new LinkedHashMap<>(SERVLETS);
			properties = new TreeMap<>();
			contextListeners = new ArrayList<>(SC_LISTENER);
			contextPath(DEFAULT_CONTEXT_PATH);
			requireConfiguration(false);
		}

		/**
		 * A null value removes the attribute, so it can be used to unset an attribute added
		 * earlier.
		 */
		public Builder attribute(String name, Object value) {
			if (value == null) {
				this.attributes.remove(name);
			} else {
				this.attributes.put(name, value);
			}
			return this;
		}

		/**
		 * A null or empty value removes the setting, so a single null bind host is used at start.
		 */
		public Builder bindHosts(String bindHosts) {
			if (NullOrEmpty.nullOrEmpty(bindHosts)) {
				return removeProperty(BIND_HOSTS);
			}
			return property(BIND_HOSTS, bindHosts);
		}

		public StandaloneConfiguration build() {
			return new StandaloneConfiguration(this.log, this.jettyHome, this.contextListeners, this.servlets, this.properties, this.attributes, this.injectableTypes, this.injectableInstances, this.wallet);
		}
		
		public Builder clearServletContextListeners() {
			this.contextListeners.clear();
			return this;
		}

		public Builder clearServlets() {
			this.servlets.clear();
			return this;
		}
		
		/**
		 * The path is normalised before it is stored, so later code appends "/" to a consistent
		 * form.
		 */
		public Builder contextPath(String contextPath) {
			String normalized = ContextPaths.instance().contextPath(contextPath).toString();
			return property(CONTEXT_PATH, normalized);
		}

		/**
		 * A zero or negative port removes the property, which disables HTTP at start unless
		 * jetty.xml or a system property supplies one.
		 */
		public Builder httpPort(int httpPort) {
			if (httpPort <= 0) {
				return removeProperty(HTTP_PORT);
			}
			return property(HTTP_PORT, Integer.toString(httpPort));
		}

		public Builder httpsPort(int httpsPort) {
			if (httpsPort <= 0) {
				return removeProperty(HTTPS_PORT);
			}
			return property(HTTPS_PORT, Integer.toString(httpsPort));
		}

		public Builder injectableInstances(Instances injectable) {
			this.injectableInstances = injectable;
			return this;
		}

		public Builder injectableTypes(Class<?>... types) {
			return injectableTypes(Iterables.iterable(types));
		}

		/**
		 * Each call replaces the previous set. Duplicate types are dropped and the first-seen
		 * order is kept.
		 */
		public Builder injectableTypes(Iterable<Class<?>> types) {
			this.injectableTypes = new LinkedHashSet<>();
			for (Class<?> type : types) {
				this.injectableTypes.add(type);
			}
			return this;
		}

		public Builder jettyHome(Path jettyHome) {
			this.jettyHome = jettyHome;
			return this;
		}

		public Builder log(Log log) {
			this.log = log;
			return this;
		}

		/**
		 * Each entry goes through property(), so a null value removes that key instead of storing
		 * null.
		 */
		public Builder properties(Map<String, String> properties) {
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				property(name, value);
			}
			return this;
		}

		public Builder property(String name, String value) {
			if (value == null) {
				this.properties.remove(name);
			} else {
				this.properties.put(name, value);
			}
			return this;
		}

		public Builder removeProperty(String name) {
			this.properties.remove(name);
			return this;
		}
		
		/**
		 * The property is either "true" or absent; false removes it rather than storing "false".
		 */
		public Builder requireConfiguration(boolean requireConfiguration) {
			if (requireConfiguration) {
				property(REQUIRE_CONFIGURATION, Boolean.TRUE.toString());
			}
			else {
				this.removeProperty(REQUIRE_CONFIGURATION);
			}
			
			return this;
		}

		/**
		 * Mapping a pattern again replaces the earlier servlet for that pattern.
		 */
		public Builder servlet(String pattern, Class<? extends Servlet> servletType) {
			Objects.requireNonNull(pattern);
			Objects.requireNonNull(servletType);
			
			this.servlets.put(pattern, servletType);
			
			return this;
		}

		public Builder servletContextListener(Class<? extends ServletContextListener> servletContextListenerType) {
			return servletContextListener(servletContextListenerType, false);
		}

		/**
		 * insertFirst puts the listener ahead of WebApplicationEntryPoint, so it starts before the
		 * web application.
		 */
		public Builder servletContextListener(Class<? extends ServletContextListener> servletContextListenerType, boolean insertFirst) {
			Objects.requireNonNull(servletContextListenerType);
			if (insertFirst) {
				this.contextListeners.add(0, servletContextListenerType);
			} else {
				this.contextListeners.add(servletContextListenerType);
			}
			return this;
		}
		
		/**
		 * Derived settings are applied over existing properties, but user values in props win,
		 * because the derived ones were added only for missing keys.
		 */
		public Builder using(ConfigurationContext conf, Properties props) {
			Map<String,String> properties = withConfFolderDerivedSettings(conf, props);
			Path jettyHome = StandaloneConfiguration.jettyHome(conf);
			
			return jettyHome(jettyHome).properties(properties);
		}
		
		public Builder wallet(Wallet wallet) {
			this.wallet = wallet;
			return this;
		}
		
		/**
		 * These are appended after any listeners already present, and modify() relies on clearing
		 * the list first.
		 */
		Builder servletContextListeners(Iterable<Class<? extends ServletContextListener>> listeners) {
			Iterables.add(this.contextListeners, listeners);
			return this;
		}
		
		Builder servlets(Map<String, Class<? extends Servlet>> servlets) {
			this.servlets.putAll(servlets);
			return this;
		}
	}
	
	/**
	 * Handles requests that reach the "/" redirect context over plain HTTP. A secure request is
	 * left unhandled so later contexts can serve it, while every plain request is either
	 * redirected or refused, and in both cases marked handled.
	 */
	private static class ForwardHandler extends AbstractHandler {

		private final boolean forceHttps;

		public ForwardHandler(boolean forceHttps) {
			this.forceHttps = forceHttps;
		}

		@Override
		public void handle(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {
			HttpConfiguration httpConfig = baseRequest.getHttpChannel()
					.getHttpConfiguration();

			if (baseRequest.isSecure()) {
				return;
			}

			/*
			 * Only the safe methods OPTIONS, GET and HEAD are redirected,
			 * all others receive a 403.
			 */
 
			String method = request.getMethod();
			// The secure port is the one httpConfiguration() stored, and a value of 0 or less
			// means there is no HTTPS to redirect to.
			boolean httpsEnabled = httpConfig.getSecurePort() > 0;
			boolean isForwardCandidate = HttpMethod.GET.is(method)
					|| HttpMethod.HEAD.is(method)
					|| HttpMethod.OPTIONS.is(method);

			if (httpsEnabled && isForwardCandidate) {
				String scheme = httpConfig.getSecureScheme();
				int port = httpConfig.getSecurePort();
				
				if (this.forceHttps) {
					port = 443;
				}

				StringBuilder url = new StringBuilder();

				URIUtil.appendSchemeHostPort(url, scheme,
						baseRequest.getServerName(), port);
				if (baseRequest.getRequestURI() != null) {
					url.append(baseRequest.getRequestURI());
				}
				if (baseRequest.getQueryString() != null) {
					url.append("?");
					url
							.append(URLEncoding
									.encode(baseRequest.getQueryString()));
				}

				// An empty body with a redirect response. Any other method, or no HTTPS port, gets
				// a 403 instead.
				response.setContentLength(0);
				response.sendRedirect(url.toString());

			} else {
				// No https to forward to, or the method may not be redirected
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "!Secure");
			}

			// Even if we can't forward stop
			// handling of the request.
			baseRequest.setHandled(true);
		}
	}
	
	/**
	 * Honours at most one forwarded header: the protocol header named by the part before the colon
	 * in security.httpsHeaderCheck. Host, server, for, Forwarded, cipher, session and port headers
	 * are all turned off, so clients cannot set those request values.
	 */
	private static class ProxyCustomizer extends ForwardedRequestCustomizer {
		
		ProxyCustomizer(Map<String, String> properties) {
			// Enforce the following header settings
			String httpsHeaderCheck = properties.get("security.httpsHeaderCheck");
			
			String headerName = headerName(httpsHeaderCheck);
			if (!NullOrEmpty.nullOrEmpty(headerName)) {
				// For example, "X-Forwarded-Proto:https" makes X-Forwarded-Proto decide the
				// request scheme. The value part is not used here.
				setForwardedProtoHeader(headerName);
			}
			else {
				setForwardedProtoHeader(null);
			}
			
			setForwardedHostHeader(null);
			setForwardedServerHeader(null);
			setForwardedForHeader(null);
			setForwardedHeader(null);
			
			setForwardedCipherSuiteHeader(null);
			setForwardedSslSessionIdHeader(null);
			setForwardedPortHeader(null);
		}
		
		private String headerName(String httpsHeaderCheck) {
			String headerName = null;
			
			if (httpsHeaderCheck != null) {
				Pair<String, String> parsedHeaderPair = parseHttpsHeaderCheck(httpsHeaderCheck);
				headerName = parsedHeaderPair.first();
			}
			
			return headerName;
		}

		/**
		 * <p>
		 * Parses a header check of the form name:value.
		 * </p>
		 * <pre>
		 * parseHttpsHeaderCheck("ssl_protocol:TLSv1"): ssl_protocol, TLSv1
		 * parseHttpsHeaderCheck("ssl_protocol:"): null, null
		 * parseHttpsHeaderCheck("ssl_protocol"): null, null
		 * parseHttpsHeaderCheck(null): null, null
		 * </pre>
		 * @param text Configured text
		 * @return First name, second value
		 */
		private Pair<String, String> parseHttpsHeaderCheck(String text) {
			Pair<String, String> result = Pair.pair(null, null);
			
			if (NullOrEmpty.nullOrEmpty(text)) {
				return result;
			}
			
			int colon = text.indexOf(":");
			// There must be a colon with at least one character after it. For example,
			// "ssl_protocol: " passes and gives an empty value after trimming.
			if (colon != -1 && colon < text.length() - 1) {
				String name = text.substring(0, colon).trim();
				String value = text.substring(colon + 1).trim();
				return Pair.pair(name, value);
			}
			
			return result;	
		}
	}
	
	/**
	 * Runs for every request on every connector before any handler is called. It answers an
	 * HTTP/1.0 request that has no Host header with 400 and marks it handled. Other HTTP versions
	 * are not checked here.
	 */
	private static class HostVerifier implements HttpConfiguration.Customizer {
		private final Log log; 
		
		HostVerifier(Log log) {
			this.log = log;
		}
		
		@Override
		public void customize(Connector connector, HttpConfiguration channelConfig, Request request) {
			// Reject HTTP/1.0 requests that carry no Host header
			HttpVersion version = request.getHttpVersion();
			
			if (version == HttpVersion.HTTP_1_0) {
				String hostHeader = request.getHeader(HttpHeader.HOST.asString());
				
				if (hostHeader == null) {
					Response response = request.getHttpChannel().getResponse();
					try {
						response.setContentLength(0);
						
						response.sendError(HttpStatus.BAD_REQUEST_400, "Host header missing");
						
					} catch (IOException e) {
						log.severe(e);
					}
					// Marking the request handled stops the normal handlers from processing it
					// after the error is sent.
					request.setHandled(true);
				}
			}
		}
	}
	
	private static final class IsXMLFile implements Selector<Resource> {

		@Override
		public Boolean apply(Resource resource){
			String name = resource.getName();
			
			// The match is case-sensitive, so a file ending in ".XML" is skipped.
			if (name != null  && name.endsWith(".xml")) {
				return Boolean.TRUE;
			}
			
			return Boolean.FALSE;
		}		
	}
	
	/**
	 * Lists the children of a directory resource that pass a filter, resolving each name through
	 * addPath. The constructor rejects a null parent or one that is not a directory, and a null
	 * filter selects everything.
	 */
	private static class ResourceChildren implements Iterable<Resource> {
		private final Selector<Resource> filter;
		private final Resource parent;

		ResourceChildren(Resource parent, Selector<Resource> filter) {
			Objects.requireNonNull(parent);
			if (!parent.isDirectory()) {
				throw new IllegalArgumentException();
			}
			this.parent = parent;
			this.filter = filter == null ? Selectors.<Resource> all() : filter;
		}


		/**
		 * The directory is listed again each time iterator() is called. An IOException while
		 * resolving a child surfaces as IllegalStateException.
		 */
		public Iterator<Resource> iterator() {
			String[] children = this.parent.list();
			Iterator<String> items = Iterators.iterator(children);
			try {
				return Iterators.select(Iterators.transform(items, this.transform), this.filter);
			} catch (IllegalStateException e) {
				throw e;
			}
		}

		private final AsResource transform = new AsResource();
		private final class AsResource implements Transform<String, Resource> {
			public Resource apply(String childPath) {
				try {
					return parent.addPath(childPath);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
	
	/**
	 * Acts only on a POST to the root path with shutdown=true; any other request is left unhandled
	 * for the handlers after it. A matching request is always marked handled, with either 204
	 * followed by a stop, or 401 with a Basic challenge.
	 */
	private static final class ShutdownHandler extends AbstractHandler {
		private final Path credentials;
		private final Log log;
		private final AtomicReference<StandaloneServer> server;
		

		/**
		 * Produces the header value Basic realm="Standalone".
		 */
		private static final String SHUTDOWN_CHALLENGE = "Basic realm=\"" + _SHUTDOWN_REALM + "\"";
		
		ShutdownHandler(Log log, Path credentials) {
			this.log = log;
			server = new AtomicReference<>();
			this.credentials = credentials;
		}
		
		@Override
		public void handle(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {

			String path = request.getPathInfo();
			String shutdown = request.getParameter("shutdown");
			boolean root = path == null || path.isEmpty() || "/".equals(path);
			
			if (root && HttpMethod.POST.is(request.getMethod()) && "true".equalsIgnoreCase(shutdown)) {
				try {
				
					boolean authorized = checkAuthorization(request, response);
					
					if (authorized) {
						this.shutdown(response);
					}
					else {
						unauthorized(response);
					}
				} finally {
					baseRequest.setHandled(true);
				}
			}
		}

		ShutdownHandler server(StandaloneServer server) {
			// Only the first server set is kept, and later calls leave it unchanged.
			this.server.compareAndSet(null, server);
			return this;
		}
		
		private boolean checkAuthorization(HttpServletRequest request, HttpServletResponse response) {
			// A user authenticated by the container with the role is accepted without checking the
			// credentials file.
			if (request.isUserInRole(SHUTDOWN_ROLE)) {
				return true;
			}
			
			Path credentials = this.credentials;

			if (credentials != null && Files.exists(credentials)) {
				String value = request.getHeader(HttpHeader.AUTHORIZATION.asString());
				// Only "Basic " headers are examined, and they are checked only when the
				// credentials file exists.
				if (value != null && value.startsWith(BASIC_PREFIX)) {
					String encoded = value.substring(BASIC_PREFIX.length()).trim();
					
					String decoded = Text.toString(Base64.base64ToByteArray(encoded));
					
					int colon = decoded.indexOf(':');
					
					// The decoded text splits at the first colon, and the password must be
					// non-empty. For example, "admin:" is rejected, while "admin:a:b" gives user
					// admin with password "a:b".
					if (colon != -1 && colon != decoded.length() - 1) {
						String username = decoded.substring(0, colon);
						char[] password = decoded.substring(colon + 1).toCharArray();
						// The realm is loaded from the credentials file on each request, so edits
						// to that file apply without a restart.
						Realm realm = ModifyUser.realm(credentials);
						User user = realm.user(username);
						if (user != null) {
							// Both the password and the role must match. An unknown user, a wrong
							// password or a missing role all fall through to false.
							if (user.validate(password) && user.isInRole(SHUTDOWN_ROLE)) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
			
		private void shutdown(HttpServletResponse response) throws IOException {
			// The 204 is flushed before stopping so the client gets its answer before the
			// connectors close.
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			response.flushBuffer();
			
			StandaloneServer server = this.server.get();
			// Before start() attaches a StandaloneServer, the Jetty Server that owns this handler
			// is stopped directly, and any error is logged at fine level.
			if (server == null) {
				try {
					getServer().stop();
				}
				catch (Exception e) {
					log.fine(e);
				}
			}
			else {
				server.close();
			}
		}
		
		private void unauthorized(HttpServletResponse response) {
			// No body is written. The challenge lets the client retry with Basic credentials.
			response.setHeader(HttpHeader.WWW_AUTHENTICATE.asString(), SHUTDOWN_CHALLENGE);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
	/**
	 * Runs as a JVM shutdown hook. It stops the server only if it is neither failed nor already
	 * stopped, destroys it once stopped, and logs any error as severe, since the JVM is exiting
	 * anyway.
	 */
	private static final class StandaloneShutdown extends Thread {
		private final Log log;
		private final Server server;
	
		private StandaloneShutdown(Log log, Server server) {
			this.log = log;
			this.server = server;
		}
		
		@Override
		public void run() {
			if (server == null) {
				return;
			}
			
			try {
				if (!server.isFailed() && !server.isStopped())
					server.stop();
				if (server.isStopped()) {
					server.destroy();
				}
				
			} catch (Throwable t) {
				log.severe(t);
			}
		}
	}
}
