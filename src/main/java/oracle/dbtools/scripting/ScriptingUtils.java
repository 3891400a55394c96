package oracle.dbtools.scripting;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs scripts on the script engine registered for their extension.
 */
public class ScriptingUtils {

	/**
	 * Runs the script with the variables bound by name.
	 *
	 * @return the value of the script
	 * @throws AssertionError when no engine serves the script's extension
	 */
	public static Object runScript(Script script, Map<String, Object> variables) throws ScriptException {
		// A new manager per call discovers engines afresh, and no engine is shared between runs.
		ScriptEngine engine = new ScriptEngineManager().getEngineByExtension(script.getExtension());
		if (engine == null) {
			throw new AssertionError("No script engine for ." + script.getExtension());
		}
		// Fresh bindings keep one run's variables out of the next.
		Bindings bindings = engine.createBindings();
		bindings.putAll(variables);
		return engine.eval(script.getScript(), bindings);
	}
}
