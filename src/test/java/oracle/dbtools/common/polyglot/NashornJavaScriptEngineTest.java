package oracle.dbtools.common.polyglot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import javax.script.Bindings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.polyglot.JavaScriptEngine;

/**
 * Scripts evaluated by the JavaScript engine the program injects; Java classes are open to them
 * only when the js.allowAllAccess setting says so.
 */
class NashornJavaScriptEngineTest {

    @TempDir
    Path config;

    private JavaScriptEngine engine(boolean allowAllAccess) throws Exception {
        Services.Builder builder = ApplicationContext.using(getClass().getClassLoader());
        ConfigurationContext.builder().using(config).override("js.allowAllAccess", Boolean.toString(allowAllAccess))
            .build().inject(builder);
        try (Services services = builder.build()) {
            return services.acquire(JavaScriptEngine.class);
        }
    }

    @Test
    void scriptIsEvaluatedWithItsBindings() throws Exception {
        JavaScriptEngine engine = engine(false);
        Bindings bindings = engine.createBindings();
        bindings.put("name", "world");
        assertEquals("Hello, world", engine.eval("['Hello', name].join(', ')", bindings));
        assertThrows(RuntimeException.class, () -> engine.eval("java.lang.System.getProperty('user.dir')"));
        assertEquals(System.getProperty("user.dir"), engine(true).eval("java.lang.System.getProperty('user.dir')"));
    }
}
