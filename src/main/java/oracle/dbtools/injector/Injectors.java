package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.util.List;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Creates injectors and the templates they are built from.
 */
public class Injectors {

    private final ClassLoader classLoader;

    /**
     * Creates the factory.
     *
     * @param classLoader the class loader the service types are loaded from
     */
    public Injectors(ClassLoader classLoader) {
        // The loader is only stored here and handed out through classLoader().
        this.classLoader = classLoader;
    }

    /**
     * Starts building a root injector.
     *
     * @param name the name of the injector's scope
     * @param scopes the scope annotations whose instances the injector holds, such as
     *     {@link oracle.dbtools.plugin.api.di.annotations.ApplicationScoped}
     * @return the injector builder
     */
    public Injector.Builder builder(String name, List<Class<? extends Annotation>> scopes) {
        // A null parent makes this a root injector.
        return new Injector.Builder(this, name, null, scopes);
    }

    /**
     * The class loader the service types are loaded from.
     *
     * @return the class loader
     */
    public ClassLoader classLoader() {
        return classLoader;
    }

    /**
     * Starts building a template over service types.
     *
     * @param types the service types
     * @return the template builder
     */
    public InjectorTemplate.Builder template(TypeReflections types) {
        // The template has the given types and no singleton annotations until some are declared on
        // the builder.
        return new InjectorTemplate.Builder(this).types(types);
    }

    @Override
    public String toString() {
        return "Injectors [classLoader=" + classLoader + "]";
    }
}
