/*
 * Wraps one Nashorn script engine and forwards each ScriptEngine call to it unchanged. Only the
 * constructor adds behavior: it builds the engine with a class filter that lets scripts reach
 * either all Java classes or none, based on the injected setting. Because every method delegates
 * to the same engine, values and bindings set through put, setBindings or setContext are what
 * later eval calls without explicit bindings see.
 */
package oracle.dbtools.common.polyglot;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Reader;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.polyglot.JavaScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * A {@link JavaScriptEngine} run by the Nashorn engine. Scripts may use Java classes only if
 * {@value PolyglotSettings#JS_ALLOW_ALL_ACCESS} is true.
 */
@Provides(JavaScriptEngine.class)
public class NashornJavaScriptEngine implements JavaScriptEngine {

    @Inject
    public NashornJavaScriptEngine(@Optional @Named(PolyglotSettings.JS_ALLOW_ALL_ACCESS) final Boolean allowAllAccess) {
        final NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
        // The setting is optional and may be injected as null, so comparing against TRUE makes
        // both null and false deny access.
        final boolean allAccess = Boolean.TRUE.equals(allowAllAccess);
        // The filter ignores the class name and gives the same answer for every class, so access
        // is all or nothing; the answer is fixed here for the engine's lifetime.
        this.engine = factory.getScriptEngine(className -> allAccess);
    }

    @Override
    public Bindings createBindings() {
        return engine.createBindings();
    }

    @Override
    public Object eval(final Reader reader) throws ScriptException {
        return engine.eval(reader);
    }

    @Override
    public Object eval(final Reader reader, final Bindings n) throws ScriptException {
        // Per JSR-223, the given bindings serve as the engine scope for this call only.
        return engine.eval(reader, n);
    }

    @Override
    public Object eval(final Reader reader, final ScriptContext context) throws ScriptException {
        return engine.eval(reader, context);
    }

    @Override
    public Object eval(final String script) throws ScriptException {
        return engine.eval(script);
    }

    @Override
    public Object eval(final String script, final Bindings n) throws ScriptException {
        return engine.eval(script, n);
    }

    @Override
    public Object eval(final String script, final ScriptContext context) throws ScriptException {
        return engine.eval(script, context);
    }

    @Override
    public Object get(final String key) {
        return engine.get(key);
    }

    @Override
    public Bindings getBindings(final int scope) {
        return engine.getBindings(scope);
    }

    @Override
    public ScriptContext getContext() {
        return engine.getContext();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return engine.getFactory();
    }

    @Override
    public void put(final String key, final Object value) {
        // Stores into the engine-scope bindings, where later eval calls can read the value as a
        // script variable.
        engine.put(key, value);
    }

    @Override
    public void setBindings(final Bindings bindings, final int scope) {
        engine.setBindings(bindings, scope);
    }

    @Override
    public void setContext(final ScriptContext context) {
        engine.setContext(context);
    }

    /**
     * Created once by the constructor; every method delegates to it.
     */
    private final ScriptEngine engine;
}
