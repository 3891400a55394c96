package oracle.arbori.scripting;

import java.util.HashMap;

import javax.script.Bindings;

/**
 * Global variables that an Arbori program shares with its JavaScript actions.
 */
public class GlobalMap extends HashMap<String, Object> implements Bindings {
	/**
	 * Bindings is a Map<String, Object>, so HashMap supplies all of its methods.
	 */
	private static final long serialVersionUID = 1L;
}
