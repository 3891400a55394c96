package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;

/**
 * Help texts by key.
 */
public interface HelpContainer {

	Optional<String> get(String key);
}
