// Stand-in for the polyglot API's Context: only the members this program calls.
package org.graalvm.polyglot;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * A context that runs JavaScript ("js") on the Nashorn engine through javax.script.
 */
public final class Context {

    private static final String JS = "js";

    private final ScriptEngine engine;

    private Context(ScriptEngine engine) {
        this.engine = engine;
    }

    public static Builder newBuilder(String... permittedLanguages) {
        for (String language : permittedLanguages) {
            if (!JS.equals(language)) {
                throw new IllegalArgumentException("No language " + language + ": only js is installed");
            }
        }
        return new Builder();
    }

    /**
     * Builds a context. Nashorn lets scripts use every public member of host objects, which is what
     * all access allows.
     */
    public static final class Builder {

        private boolean allowAllAccess;

        private Builder() {
        }

        public Builder allowAllAccess(boolean enabled) {
            this.allowAllAccess = enabled;
            return this;
        }

        public Context build() {
            // Without all access only class lookup by name is blocked; scripts still use every
            // public host member, whereas the polyglot API allows only HostAccess.Export members.
            ScriptEngine engine = allowAllAccess ? new NashornScriptEngineFactory().getScriptEngine()
                    : new NashornScriptEngineFactory().getScriptEngine(className -> false);
            if (engine == null) {
                throw new IllegalStateException("No JavaScript engine");
            }
            return new Context(engine);
        }
    }

    /**
     * Runs the source and gives its value.
     */
    public Value eval(Source source) {
        checkLanguage(source.language);
        ScriptContext context = engine.getContext();
        Object previous = context.getAttribute(ScriptEngine.FILENAME);
        try {
            context.setAttribute(ScriptEngine.FILENAME, source.name, ScriptContext.ENGINE_SCOPE);
            return new Value(engine.eval(source.characters));
        } catch (ScriptException e) {
            throw new PolyglotException(e);
        } finally {
            context.setAttribute(ScriptEngine.FILENAME, previous, ScriptContext.ENGINE_SCOPE);
        }
    }

    /**
     * The global scope of the language, whose members are the top-level names.
     */
    public Value getBindings(String language) {
        checkLanguage(language);
        try {
            return new Value(engine.eval("this"));
        } catch (ScriptException e) {
            throw new PolyglotException(e);
        }
    }

    /**
     * Closes the context. A Nashorn engine holds nothing that needs freeing, so this does nothing.
     */
    public void close() {
    }

    private static void checkLanguage(String language) {
        if (!JS.equals(language)) {
            throw new IllegalArgumentException("No language " + language + ": only js is installed");
        }
    }
}
