/*
 * Contract for script-runner surroundings: file paths, optional connection, console width and
 * locale.
 */
package oracle.dbtools.raptor.newscriptrunner.util.service;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Locale;
import java.util.Optional;

public interface Environment {
	Path getAbsolutePath(String filePath);
	Optional<Connection> getConnection();
	int getConsoleLineSize();
	Locale getLocale();
}
