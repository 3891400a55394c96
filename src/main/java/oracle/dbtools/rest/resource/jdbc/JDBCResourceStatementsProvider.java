/*
 * Turns a handler's metadata into executable statements: each method starts a call or query
 * builder from the injected Statements factory, appends the source text and binds the metadata's
 * parameters before building.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * <em>Immutable</em>, thread-safe {@link JDBCResourceStatements}.
 */
@Provides
public class JDBCResourceStatementsProvider implements JDBCResourceStatements {

	@Inject
	public JDBCResourceStatementsProvider(Statements stmts) {
		this.stmts = stmts;
	}

	@Override
	public Statement call(ResourceGeneratorMetadata metadata) {
		return stmts.call().append(text(metadata)).parameters(metadata.parameters()).build();
	}

	@Override
	public Statement query(ResourceGeneratorMetadata metadata) {
		return stmts.query().append(text(metadata)).parameters(metadata.parameters()).build();
	}

	private static String text(ResourceGeneratorMetadata metadata) {
		// Missing content or missing text both yield an empty source, so the builders never
		// receive null.
		return metadata.content() == null || metadata.content().text() == null ? "" : metadata.content().text();
	}

	private final Statements stmts;
}
