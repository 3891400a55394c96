package oracle.dbtools.rest.owa;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.PreHookPolicy;
import oracle.dbtools.plugin.api.http.annotations.PreHookSupport;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes hooks that call a PL/SQL function before a request is served, with the web toolkit
 * initialised from the request: when the function gives false the request is forbidden (403).
 * Servlets marked {@link PreHookSupport} {@link PreHookPolicy#DISABLE} are not hooked.
 */
@Provides
public class OracleWebAgentHooks {

	@Inject
	public OracleWebAgentHooks(Log log, OracleWebAgent owa, JDBCStatements jdbc, Statements stmts) {
		this.log = log;
		this.owa = owa;
		this.jdbc = jdbc;
		this.stmts = stmts;
	}

	/**
	 * @param function the name of the function, possibly qualified by its schema and package
	 * @return the hook calling it
	 * @throws IllegalArgumentException if the text is not the name of a function
	 */
	public DispatchHook hook(String function) {
		if (!FUNCTION.matcher(function).matches()) {
			throw new IllegalArgumentException(function);
		}
		// The block turns the function's boolean into 1 or 0 for an Integer out-parameter. A null
		// result falls to else and gives 0.
		final Statement call = stmts.jdbc()
				.append("begin :authorized := case when " + function + " then 1 else 0 end; end;")
				.parameter(AUTHORIZED, Integer.class, oracle.dbtools.common.stmt.ParameterAccess.OUT).build();
		return new DispatchHook() {
			@Override
			public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
					throws ServletResponseException, IOException {
				// A null servlet has no annotation, so the hook still runs.
				PreHookSupport support = servlet == null ? null : servlet.getClass().getAnnotation(PreHookSupport.class);
				// && binds tighter than ||: the hook is skipped when the toolkit is unavailable,
				// or when the servlet is marked DISABLE.
				if (!owa.available() || support != null && support.value() == PreHookPolicy.DISABLE) {
					return request;
				}
				try {
					// Init runs before the function so it sees the request's CGI environment. The
					// initialised request is returned so init is not repeated later.
					HttpServletRequest initialised = owa.init(request);
					try (BindableCall hook = jdbc.call(owa.connection(), call)) {
						hook.bind(Collections.<String, Object>emptyMap());
						BindableCallResults results = hook.execute();
						Object authorized = results.get(AUTHORIZED, Integer.class);
						// Anything but 1, including a null out-value, refuses the request with
						// 403.
						if (authorized == null || ((Number) authorized).intValue() != 1) {
							log.fine("The pre-hook " + function + " refused the request");
							throw new ForbiddenException();
						}
					}
					return initialised;
				} catch (SQLException e) {
					// SQL failures from init or the function are mapped to an HTTP error response.
					throw JDBCServletResponseExceptions.handle(e);
				}
			}

			@Override
			public String toString() {
				return "OracleWebAgentHook [" + function + "]";
			}
		};
	}

	private static final String AUTHORIZED = "authorized";
	/**
	 * One to three dot-separated names, such as "fn", "pkg.fn" or "schema.pkg.fn". Each starts
	 * with a letter or underscore; later characters may be letters, digits, _, $ or #. Quoted
	 * names, arguments and "a.b.c.d" do not match.
	 */
	private static final Pattern FUNCTION = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$#]*(\\.[\\p{L}_][\\p{L}\\p{N}_$#]*){0,2}");

	private final JDBCStatements jdbc;
	private final Log log;
	private final OracleWebAgent owa;
	private final Statements stmts;
}
