package oracle.dbtools.plugin.api.polyglot;

import javax.script.ScriptEngine;

/**
 * A {@code JavaScript} engine in a {@code plugin} container. A JavaScript engine is defined as any
 * {@code ScriptEngine} that supports the required engine capabilities.
 */
public interface JavaScriptEngine extends ScriptEngine {
}
