/*
 * Serves GraphQL requests by running a JavaScript engine bundle inside a GraalVM polyglot context,
 * handing out engines from a pool so that each engine is used by one caller at a time. Each public
 * method borrows an engine, delegates to it, and returns it in a finally block; an interrupted
 * wait becomes an InternalServerException. An engine builds its JS context on first use, evaluates
 * the bundle resource once, then calls functions on the bundle's gqlEngine object. Query output
 * goes to the response from promise callbacks, while missing objects the bundle reports collect in
 * a Validator returned to the caller. With a pool size of one, concurrent calls wait for each
 * other.
 */
package oracle.dbtools.graphql.engine;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.connection.ORDSConnection;
import oracle.dbtools.graphql.GraphQLMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.validator.Validator;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

@Provides(GraphQLEngineContext.class)
@ApplicationScoped
public class GraphQLEngineContext {

	@Inject
	public GraphQLEngineContext(Log log) {
		pool = new ObjectPool<>(DEFAULT_GRAPHQL_ENGINE_POOL_SIZE) {

			@Override
			protected GraphQLEngine createObject() {
				return new GraphQLEngine(log);
			}
		};
	}

	/**
	 * The returned validator holds what the bundle reported as missing; the response body may
	 * already have been written by the engine's callbacks.
	 */
	public Validator executeQuery(String graphQLQuery, String webServiceMetadata, HttpServletResponse resp,
			boolean ignoreValidation, int maxDepthLimit, ORDSConnection connection,
			boolean enableInstrospectionQuery) {
		// Starts null so that if borrowObject is interrupted, the finally block passes null, which
		// returnObject ignores.
		GraphQLEngine context = null;
		try {
			context = pool.borrowObject();
			Validator queryValidator = context.executeQuery(graphQLQuery, webServiceMetadata, resp, ignoreValidation,
					maxDepthLimit, connection, enableInstrospectionQuery);
			return queryValidator;
		} catch (InterruptedException e) {
			throw new InternalServerException(e);
		} finally {
			pool.returnObject(context);
		}
	}

	public void getSchemaDefinition(String webServiceMetadata, ORDSConnection connection, HttpServletResponse resp)
			throws IOException {
		GraphQLEngine context = null;
		try {
			context = pool.borrowObject();
			context.getSchemaDefinition(webServiceMetadata, connection, resp);
		} catch (InterruptedException e) {
			throw new InternalServerException(e);
		} finally {
			pool.returnObject(context);
		}
	}

	/**
	 * Returns true or throws NotFoundException from isValid; it never returns false.
	 */
	public boolean checkValidity() {
		GraphQLEngine context = null;
		try {
			context = pool.borrowObject();
			return context.isValid();
		} catch (InterruptedException e) {
			throw new InternalServerException(e);
		} finally {
			pool.returnObject(context);
		}
	}

	public class GraphQLEngine {

		public GraphQLEngine(Log log) {
			this.log = log;
		}

		/**
		 * Only when no context exists yet, probes GraalVM JS support by building and closing a
		 * throwaway context. A missing runtime shows as IllegalStateException or
		 * NoClassDefFoundError and is turned into NotFoundException. Once getContext has
		 * succeeded, the probe is skipped.
		 */
		protected boolean isValid() {
			if (context == null) {
				try {
					Context.newBuilder("js").allowAllAccess(true).build().close();
				} catch (IllegalStateException | NoClassDefFoundError e) {
					log.fine(e);
					throw new NotFoundException(Reason.reason("ERROR",
							new TranslatableMessage(GraphQLMessages.class, "NotRunningOnGraalVM", "", new Object[0])));
				}
			}
			return true;
		}

		protected Validator executeQuery(String graphQLQuery, String webServiceMetadata, HttpServletResponse resp,
				boolean ignoreValidation, int maxDepthLimit, ORDSConnection connection,
				boolean enableInstrospectionQuery) {
			Validator validator = new Validator();
			try {
				// gqlEngine is the global object defined by the bundle that getContext evaluates.
				Value transpiler = getContext().getBindings("js").getMember("gqlEngine");
				Value executeQuery = transpiler.getMember("executeQuery");
				Value result = executeQuery.execute(graphQLQuery, connection, webServiceMetadata, ignoreValidation,
						validator, maxDepthLimit, enableInstrospectionQuery);
				// The JS result is used as a promise. The then callback prints the resolved value
				// to the response. Because catch is chained on the promise returned by then, it
				// also sees a failure thrown in that callback. An IOException inside either
				// callback is logged and not rethrown.
				result.invokeMember("then", (Consumer<Object>) (thenResult) -> {
					try {
						resp.getWriter().print(thenResult);
					} catch (IOException e1) {
						log.severe(e1);
					}
				}).invokeMember("catch", (Consumer<Throwable>) (error) -> {
					// The error text is printed only when the validator recorded nothing;
					// otherwise nothing is written here.
					if (!validator.hasErrors()) {
						try {
							resp.getWriter().print(error);
						} catch (IOException e1) {
							log.severe(e1);
						}
					}
				});
				return validator;
			} catch (IllegalStateException e) {
				throw new InternalServerException(e);
			} catch (NotFoundException e) {
				throw e;
			}
		}

		/**
		 * Unlike executeQuery, the result is printed directly without promise handling, then
		 * flushed.
		 */
		protected void getSchemaDefinition(String webServiceMetadata, ORDSConnection connection,
				HttpServletResponse resp) throws IOException {
			Value transpiler = getContext().getBindings("js").getMember("gqlEngine");
			Value getSchemaDefinition = transpiler.getMember("getSchemaDefinition");
			Value result = getSchemaDefinition.execute(webServiceMetadata, connection);
			PrintWriter writter = resp.getWriter();
			writter.print(result);
			writter.flush();
		}

		/**
		 * Builds the context and evaluates the bundle only on the first call; later calls reuse
		 * the same context. An IOException while reading the bundle is wrapped as
		 * IllegalStateException, so the outer catch reports it with the NotRunningOnGraalVM
		 * message.
		 */
		private Context getContext() {
			try {
				if (context == null) {
					context = Context.newBuilder("js").allowAllAccess(true).build();

					try (InputStream resource = getClass().getResourceAsStream(GRAPHQL_ENGINE_BUNDLE_FILE_NAME)) {
						if (resource == null) {
							throw new NotFoundException(Reason.reason("ERROR", new TranslatableMessage(
									GraphQLMessages.class, "GraphQLEngineBundleNotFound", "", new Object[0])));
						}
						Reader stream = new InputStreamReader(resource);
						Source graalSource = Source.newBuilder("js", stream, GRAPHQL_ENGINE_BUNDLE_FILE_NAME).build();
						context.eval(graalSource);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				}
			} catch (IllegalStateException | NoClassDefFoundError e) {
				log.fine(e);
				throw new NotFoundException(Reason.reason("ERROR",
						new TranslatableMessage(GraphQLMessages.class, "NotRunningOnGraalVM", "", new Object[0])));
			}
			return context;
		}

		/**
		 * Null until the first getContext call; it has no locking and relies on the pool lending
		 * the engine to one caller at a time.
		 */
		private Context context;
		private final Log log;

		private static final String GRAPHQL_ENGINE_BUNDLE_FILE_NAME = "/graphql-engine.umd.cjs";
	}

	protected final ObjectPool<GraphQLEngine> pool;
	
	/**
	 * One engine, so only one request uses the JS engine at any moment.
	 */
	private static final int DEFAULT_GRAPHQL_ENGINE_POOL_SIZE = 1;
}
