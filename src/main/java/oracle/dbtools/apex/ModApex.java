/*
 * Serves PL/SQL gateway requests: canDispatch claims requests that PLSQLRequests matches and
 * returns a score carrying a CORS policy built from the trusted-origins setting, and service
 * checks that policy before routing by HTTP method. GET (when not redirected to the landing page),
 * HEAD, POST and OPTIONS each build a ModApexContext, store it on a request copy under CTX,
 * initialise its OWA state and pass Security authentication and validation. handleRequest executes
 * the procedure, maps OWA error codes to HTTP exceptions, and writes the page unless a
 * post-processor handles it. Errors leave as thrown HTTP exceptions, since the response wrapper
 * refuses sendError.
 */
package oracle.dbtools.apex;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.IgnoredResponseHeaders;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.icap.ICAPUnavailableException;
import oracle.dbtools.icap.InfectedFileException;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.PreHookPolicy;
import oracle.dbtools.plugin.api.http.annotations.PreHookSupport;
import oracle.dbtools.plugin.api.logging.Log;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Registered as a DispatchableServlet with pre-hooks disabled and its priority set to
 * Integer.MAX_VALUE.
 */
@Provides(DispatchableServlet.class)
@PreHookSupport(PreHookPolicy.DISABLE)
@Priority(Integer.MAX_VALUE)
public class ModApex extends HttpServlet implements DispatchableServlet {
	/**
	 * handleRequest asks the context for gzip output only when this flag is true and
	 * Accept-Encoding contains "gzip"; it starts false.
	 */
	private static boolean COMPRESS = false;
	/**
	 * OWA error code that handleRequest turns into a Bad Request about the procedure's arguments.
	 */
	private static final int INCORRECT_ARGUMENTS = 306;
	private static final long serialVersionUID = 5890874979645864673L;
	/**
	 * OWA error code that handleRequest turns into ProcedureNotFoundException.
	 */
	private static final int UNDECLARED_PROCEDURE = 201;

	/**
	 * Optional comma-delimited origin list; each PLSQLDispatchScore parses it into the CORS policy
	 * checked in service.
	 */
	private final String allowedOrigins;
	private final Configuration conf;
	/**
	 * Connection injected under the name "plsql" and handed to every ModApexContext that initCtx
	 * builds.
	 */
	private final Connection conn;
	private final CrossOriginRequests cors;

	private final Log log;

	private final HttpRequests requests;
	private final ValidatedProceduresCache validatedProcedureCache;
	private final OWAProcedures owaProceduresCache;

	/**
	 * Request attribute under which initCtx stores the per-request context; ctx(req) reads it
	 * back, so handlers look it up through the request initCtx returned.
	 */
	public static final String CTX = "apex.ctx";
	
	@Inject
	public ModApex(Log log, HttpRequests requests,
			CrossOriginRequests cors,
			Configuration conf,
			ValidatedProceduresCache validatedProcedureCache,
			OWAProcedures owaProceduresCache, 
			@Named("plsql") Connection conn,
			@Optional @Named("security.externalSessionTrustedOrigins")
			String allowedOrigins) {

		this.log = log;
		this.requests = requests;
		this.cors = cors;
		this.conf = conf;
		this.validatedProcedureCache = validatedProcedureCache;
		this.conn = conn;
		this.owaProceduresCache = owaProceduresCache;
		this.allowedOrigins = allowedOrigins;
	}

	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		// A fresh score per matching request carries the origin policy that validateCorsPolicy
		// checks in service; other requests are declined.
		if(PLSQLRequests.matches(request)) return new PLSQLDispatchScore(allowedOrigins);
		return DispatchScore.CANNOT_DISPATCH;
	}

	@Override
	public void service(DispatchScore score, ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		
		// Validate CORS
		validateCorsPolicy(score, request);

		HttpServletRequest req = (HttpServletRequest) request;
		
		HttpServletResponse resp = (HttpServletResponse)response;
		// The wrapper filters ignored headers, normalises Content-Disposition and rejects
		// sendError for every handler below.
		resp = new DefaultServletResponseWrapper(log, (HttpServletResponse) response);
		
		String method = req.getMethod();
		
		if("GET".equalsIgnoreCase(method)) {
			doGet(req, resp);
		} else if("POST".equalsIgnoreCase(method)) {
			doPost(req, resp);
		} else if("HEAD".equalsIgnoreCase(method)) {
			// HEAD takes the GET path; handleRequest sees the HEAD method and skips writing the
			// body while still processing headers.
			doGet(req, resp); // Do not report body when its a HEAD request. Will be handled in body
		} else if("OPTIONS".equalsIgnoreCase(method)) {
			handleOptions(req, resp);
		} else  {
			// Any other method, such as PUT, is refused, listing the four supported methods.
			throw new MethodNotAllowedException("GET", "HEAD", "OPTIONS", "POST");
		}
		
	}

	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
		// A request for the bare root path while misc.defaultPage is "landing" (also the default
		// value) is redirected to the landing page without building a context.
		if(usingLandingPage(req, conf)) {
			resp.sendRedirect(req.getRequestURI() + LANDING_PAGE_URI);
		} else {
			// Later lookups of the context go through req1, the request copy that carries the CTX
			// attribute.
			HttpServletRequest req1 = initCtx(req, resp);
			// try-with-resources closes the context once the request is done, including when a
			// check throws.
			try (final ModApexContext ctx = ctx(req1)) {
				ctx.getOWA().init(req1);
				final Security sec = new Security(ctx);
				// Both checks return true or throw an HTTP exception, so pre-processors run only
				// after both pass.
				if(authenticateRequest(ctx, sec)) {
					if(validateRequest(ctx, sec)) {
						// A pre-processor returning HANDLED has answered the request itself, so
						// the procedure is not executed.
						if(ProcessorRegistry.preProcess(ctx(req1)) != IProcessor.STATUS.HANDLED) {
							handleRequest(req1, resp);
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike GET, pre-processors run before authentication here, and a multipart body is loaded
	 * before the security checks.
	 */
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		HttpServletRequest req1 = initCtx(req, resp);
		try(final ModApexContext ctx = ctx(req1)) {
			ctx(req1).getOWA().init(req1);
			final Security sec = new Security(ctx);
			if(ProcessorRegistry.preProcess(ctx(req1)) != IProcessor.STATUS.HANDLED) {

				try {
					if(ServletFileUpload.isMultipartContent(req1)) {
						FileUpload uploader = new FileUpload(ctx);
						try {
							// Upload failures are handed to ctx.handleError instead of propagating
							// from this point.
							uploader.loadFiles();
						} catch(FileUploadException e) {
							ctx.handleError(e);
						}
					}
					if(authenticateRequest(ctx, sec)) {
						if(validateRequest(ctx, sec)) {
							handleRequest(req1, resp);
						}
					}
				} catch(InfectedFileException e) { 
					// An infected upload becomes a 400 with a reason tied to the request body.
					throw new BadRequestException(e, Reason.reason("body", new TranslatableMessage(ApexMessages.class, ApexMessages.ModApex_0, "File Infected.")));
				} catch(ICAPUnavailableException e2) { 
					// An unreachable ICAP service during upload or handling becomes a 503 carrying
					// the server-error code.
					throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e2);
				}
			}
		} catch(ICAPUnavailableException e2) { 
			// ICAPUnavailableException escaping the inner block still maps to 503, built without
			// the server-error code.
			throw new ServiceUnavailableException(e2);
		} 
	}

	
	/**
	 * Returns true when sec.authenticateRequest completes; other exceptions it throws propagate,
	 * and an unsupported callback becomes a 500.
	 */
	private boolean authenticateRequest(ModApexContext ctx, Security sec) throws IOException {
		try {
			sec.authenticateRequest();
			return true;
		} catch (UnsupportedCallbackException e) {
			throw new InternalServerException(e);
		}
	}
	
	private void close(ModApexContext ctx) {
		if (!ctx.isClosed()) {
			Closeables.close(ctx);
		}
		ctx = null;
	}

	/**
	 * Returns the context initCtx stored, or null for a request that did not come from initCtx.
	 */
	private ModApexContext ctx(HttpServletRequest req) {
		return (ModApexContext) req.getAttribute(CTX);
	}

	private void handleOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		HttpServletRequest req1 = initCtx(req, resp);
		try(final ModApexContext ctx = ctx(req1)) {
			ctx.getOWA().init(req1);
			final Security sec = new Security(ctx);
			if(authenticateRequest(ctx, sec)) {
				if(validateRequest(ctx, sec)) {
					// After the same checks as GET, OPTIONS answers with Allow "GET, HEAD,
					// OPTIONS, POST" and an empty body; no procedure is executed.
					resp.setHeader(HttpHeader.ALLOW.text(), Iterables.join(Iterables.iterable("GET", "HEAD", "OPTIONS", "POST"), ", "));
					resp.setContentLength(0);	
				}
			}			
		}		
	}

	private void handleRequest(HttpServletRequest req1, HttpServletResponse resp) throws IOException {
		boolean isHead = "HEAD".equalsIgnoreCase(req1.getMethod());
		final ModApexContext ctx = ctx(req1);
		ctx.startTimer("handleRequest");
		OWAResults results = null;
		// Takes the tenant as the part of this header before its first dot, e.g. "t1.u" gives
		// "t1", and expects the Host to contain "-t1."; a mismatch is logged at severe level and
		// handling continues.
		if (req1.getHeader("HTTP_OAM_REMOTE_USER") != null) {
			String tenant = req1.getHeader("HTTP_OAM_REMOTE_USER");
			String host = req1.getHeader("Host");
			if (tenant.indexOf(".") > 0) {
				tenant = tenant.substring(0, tenant.indexOf("."));
				if (host.indexOf("-" + tenant + ".") == -1) {

					log.severe("\n\n **** USER NOT AUTHENTICATED TO THE CORRECT DOMAIN\n\n");
					log.severe("USER:" + req1.getHeader("HTTP_OAM_REMOTE_USER"));
					log.severe("HOST:" + req1.getHeader("Host"));
				}
			}
		}
		try {

			if (COMPRESS && req1.getHeader("Accept-Encoding") != null
					&& req1.getHeader("Accept-Encoding").indexOf("gzip") > -1) {

				ctx.setZip(true);
			}

			// execute returns true when the procedure ran; the page is fetched only then and only
			// while the context is still open.
			if (!ctx.isClosed() && ctx.getOWA().execute(req1)) {
				try {
					results = ctx.getOWA().getPage();
				} catch (SQLException sqle) {
					// A failure to fetch the page is logged and reported as a server error.
					log.severe(sqle);
					throw new InternalServerException(sqle);
				}
			} else {
				
				// On failure, error 201 becomes ProcedureNotFoundException and 306 a Bad Request;
				// other codes fall through with results still null.
				if (ctx.getOWA().getErrCode() == UNDECLARED_PROCEDURE) {
					
					/* Package valid, but not found */
					throw new ProcedureNotFoundException(ctx.getProcedureName());
				} else if (ctx.getOWA().getErrCode() == INCORRECT_ARGUMENTS) {
					/* Package and procedure valid, but incorrect values for args. */
					throw new BadRequestException(Reason.reason("procedure", new TranslatableMessage(ApexMessages.class, ApexMessages.ModApex_1, "Wrong number or types of arguments in call")));
				}
			}
			if (ctx.isDebug()) {
				ctx.debug("\nGot results length: " + (results == null ? "NULL" : results.getLength())
						+ "\n");
			}
			// Headers are processed for a page or a file download, so a download reaches here with
			// null results; HANDLED from a post-processor or a HEAD request skips the body write.
			if (results != null || ctx.getOWA().isFileDownload()) {
				HeaderUtils.processHeaders(results, ctx);
				if(ProcessorRegistry.postProcess(ctx, results) != IProcessor.STATUS.HANDLED) {
					if (!ctx.isClosed() && !isHead) ctx.write(results);
				}
			}
		} finally {
			// Closes the fetched page whether writing succeeded or threw.
			Closeables.close(results);
		}
	}
	private HttpServletRequest initCtx(HttpServletRequest req, HttpServletResponse resp) {
		try {
			// A new context per request shares the injected caches and connection; construction
			// I/O failures become a 500.
			ModApexContext ctx = new ModApexContext(log, getServletContext(), req, resp, conf, validatedProcedureCache, owaProceduresCache, conn);
			return requests.modify(req).addAttribute(CTX, ctx).build();
		} catch (UnsupportedEncodingException e) {
			throw new InternalServerException(e);
		} catch (IOException e) {
			throw new InternalServerException(e);	
		}
	}
	
	private void validateCorsPolicy(DispatchScore score, ServletRequest request) {

		if (request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;

			// Only scores carrying CORS constraints are checked; a CORS rejection is rethrown as
			// PLSQLGatewayDoesNotSupportCORSException.
			if (score instanceof CrossOriginSharingConstraints) {

				try {
					cors.validateRequest((CrossOriginSharingConstraints) score, req);
				} catch (ForbiddenException e) {
					throw new PLSQLGatewayDoesNotSupportCORSException(request, e);
				}
			}
		}
	}
	
	private boolean validateRequest(ModApexContext ctx, Security sec) throws IOException {
		
		if(sec.isValidRequest()) {
			return true;
		}
	
		final int errCode;
		// Maps Security codes: 201 or 404 to 404, 403 to 403, 400 to 400, any other to 500; e.g.
		// 201 yields 404 and a ProcedureNotFoundException.
		if(sec.getErrorCode() == 201 || sec.getErrorCode() == 404) {
			errCode = HttpServletResponse.SC_NOT_FOUND;
		} else if(sec.getErrorCode() == 403) {
			errCode = HttpServletResponse.SC_FORBIDDEN;
		} else if(sec.getErrorCode() == 400 ) {
			errCode = HttpServletResponse.SC_BAD_REQUEST;						
		} else {
			errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;			
		}
		ctx.debug("\nProcedure DENIED with Error code: " + sec.getErrorCode());
					
		// Reports the URL as "is not found" for 404 and "is not allowed" otherwise; the switch
		// then always throws, so this method never returns false.
		ctx.handleError(
				errCode,
				"Requested url "+ctx.getHttpServletRequest().getRequestURL().toString()+((errCode==HttpServletResponse.SC_NOT_FOUND)? " is not found.": " is not allowed.")
		);

		switch(errCode) {
		case HttpServletResponse.SC_BAD_REQUEST:
			throw new BadRequestException();
		case HttpServletResponse.SC_FORBIDDEN:
			throw new ProcedureForbiddenException(sec.getProcedureName());
		case HttpServletResponse.SC_NOT_FOUND:
			throw new ProcedureNotFoundException(sec.getProcedureName());
		default:
			throw new InternalServerException();
		}
		
	}
	

	/**
	 * Wraps every gateway response so header additions are filtered and error reporting goes
	 * through exceptions.
	 */
	private static class DefaultServletResponseWrapper extends HttpServletResponseWrapper {

		private final Log log;
		public DefaultServletResponseWrapper(Log  log, HttpServletResponse response) {
			super(response);
			this.log = log;
		}
		
		@Override
		public void addHeader(String name, String value) {
			// Headers on the ignored list are dropped; a Content-Disposition value is normalised
			// and logged before being added.
			if(!IgnoredResponseHeaders.getInstance().isIgnored(name)) {
				
				if(HttpHeader.CONTENT_DISPOSITION.matches(name)) {
					CharSequence normalized = ContentDisposition.normalize(value);
					log.fine("Normalized Content-Disposition from: " + value + " to : " + normalized);
					value = normalized.toString();
				}
				super.addHeader(name, value);
			}
		}
		
		@Override
		public void flushBuffer() throws IOException {
			super.flushBuffer();
		}
		
		/**
		 * Both sendError forms throw IllegalStateException, so code writing through this wrapper
		 * must raise an exception to report an error.
		 */
		@Deprecated
		public void sendError(int sc) throws IOException {
			throw new IllegalStateException("Raise ServletResponseException instead");
		}
		
		@Deprecated
		public void sendError(int sc, String msg) throws IOException {
			throw new IllegalStateException("Raise ServletResponseException instead");
		}

		@Override 
		public void setStatus(int sc) {
			super.setStatus(sc);
		}

		/**
		 * Only the two-argument setStatus throws; setStatus(int) passes through for non-error
		 * statuses.
		 */
		@Deprecated
		public void setStatus(int sc, String sm) {
			throw new IllegalStateException("Raise ServletResponseException if reporting an error or setStatus(int) otherwise");
		}
	}
		
	/**
	 * Strips the context path and splits the rest on "/"; with context "/ords", "/ords/" leaves
	 * "/" which splits to zero parts and qualifies, while "/ords" leaves "" which splits to one
	 * part and does not.
	 */
	private Boolean usingLandingPage(HttpServletRequest req, Configuration conf) {
		
		final String defaultPage = conf.get("misc.defaultPage", LANDING_PAGE_PROPERTY_VALUE);
		String path = req.getRequestURI();		
		path = path.substring(req.getContextPath().length());
		String parts[] = path.split("/");
		return parts.length == 0 && LANDING_PAGE_PROPERTY_VALUE.equals(defaultPage);
	}
		
    private final static String LANDING_PAGE_PROPERTY_VALUE = "landing";
    /**
     * Relative suffix appended to the request URI by the GET redirect.
     */
    private final static String LANDING_PAGE_URI = "_/landing";
	private final static class PLSQLDispatchScore extends PriorityDispatchScore implements CrossOriginSharingConstraints {
		
		private final CrossOriginSharingPolicy policy;
		private final Set<String> allowedOrigins;
		
		public PLSQLDispatchScore(String configuredOrigins) {
			// Ranks as a user-enabled resource with priority 0.
			super(DispatchableResourceType.USER_ENABLED_RESOURCE, 0);
			
			// Set allowed origins
			Iterable<String> origins = Iterables.iterable(Text.commaDelimited(configuredOrigins));

			int originCount = Iterables.size(origins);
			CrossOriginSharingPolicy policy = CrossOriginSharingPolicy.DENY;
			// LinkedHashSet keeps configured order and drops duplicate origins.
			Set<String> allowedOrigins = new LinkedHashSet<String>();

			// Any configured entry switches the policy to ALLOW, but "*" is not kept as a named
			// origin: "a,*" gives ALLOW with {"a"}, "*" alone gives ALLOW with an empty set, and
			// no entries give DENY.
			if(originCount > 0) {
				policy = CrossOriginSharingPolicy.ALLOW;
				for(String origin : origins) {
					if(!"*".equals(origin)) {
						allowedOrigins.add(origin);
					}
				}
			}
			
			this.policy = policy; 
			this.allowedOrigins = allowedOrigins;
		}

		@Override
		public Iterable<String> allowedOrigins() {

			return allowedOrigins;
		}

		@Override
		public CrossOriginSharingPolicy policy() {
			
			return policy;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("PLSQLDispatchScore");
			
			return builder.toString();
		}		
	}

}
