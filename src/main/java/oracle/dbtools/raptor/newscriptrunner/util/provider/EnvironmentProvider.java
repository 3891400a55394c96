/*
 * Adapts a ScriptRunnerContext to the Environment interface. Each call reads the context at the
 * time it is made, so results follow the context's current directory, connection and properties.
 */
package oracle.dbtools.raptor.newscriptrunner.util.provider;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.utils.NLSUtils;

class EnvironmentProvider implements Environment {
	private final ScriptRunnerContext ctx;
	
	EnvironmentProvider(ScriptRunnerContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public Path getAbsolutePath(String filePath) {
		return Paths.get(ctx.prependCD(filePath));
	}

	@Override
	public Optional<Connection> getConnection() {
		return Optional.ofNullable(ctx.getCurrentConnection());
	}

	@Override
	public int getConsoleLineSize() {
		// The property is converted with toString and parsed as an int, so a missing or
		// non-numeric value makes this throw instead of returning a default.
		return Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
	}

	@Override
	public Locale getLocale() {
		Connection currentConnection = ctx.getCurrentConnection();
		Locale locale;
		// With no open connection, the JVM's default locale is used instead of the session's NLS
		// locale.
		if(currentConnection!=null) {
			locale = NLSUtils.getNLSSessionLocale(currentConnection);
		} else {
			locale = Locale.getDefault();
		}
		return locale;
	}

}
