package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings that are not SET options, such as "coloredComplete", by name.
 */
public class HiddenParameters {

	/**
	 * Any thread may read or change it; keys are setting names, values their text.
	 */
	public static final Map<String, String> parameters = new ConcurrentHashMap<String, String>();

	private HiddenParameters() {
	}
}
