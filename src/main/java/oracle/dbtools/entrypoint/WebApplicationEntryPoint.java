package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Starts the web application with its servlet context: builds the application's services over
 * its configuration as an {@link ApplicationContext}, holds it in the servlet context under
 * {@link ApplicationContext#APPLICATION_CONTEXT}, and tells each {@link WebApplicationLifeCycle}
 * that the application has started. When the servlet context is destroyed, tells them it stops and
 * closes the application context.
 * <p>
 * The configuration is named by the {@code config.url} init parameter, else by {@code config.dir}
 * (a folder in the earlier layout, holding the configuration of each context path). The system
 * properties, and the {@code security.verifySSL} attribute, take precedence over its settings.
 * The host may give the application more services to build, as an {@code Iterable<Class<?>>} in
 * the attribute {@value #INJECTABLE_SERVICES}, and instances to inject, as {@link Instances} in the
 * attribute {@value #INJECTABLE_INSTANCES}; a {@link Wallet} among them is the wallet of the
 * configuration.
 * </p>
 */
public class WebApplicationEntryPoint implements ServletContextListener {

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        try {
            applicationContext(event.getServletContext());
        } catch (final IOException e) {
            // A listener can't throw a checked exception, so a configuration that can't be read
            // fails the start as an unchecked one.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        final ServletContext servletContext = event.getServletContext();
        final ApplicationContext app = (ApplicationContext) servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        // Nothing was started, or it is already stopped, so there is nothing to tell or close.
        if (app == null) {
            return;
        }
        // Removed first, so a second call of contextDestroyed finds no context and does nothing.
        servletContext.removeAttribute(ApplicationContext.APPLICATION_CONTEXT);
        try {
            for (final WebApplicationLifeCycle lifeCycle : lifeCycles(app)) {
                lifeCycle.shutdown(servletContext);
            }
        } finally {
            // The context is closed even when a life cycle's shutdown throws. A failure to close
            // is logged, not thrown.
            try {
                app.close();
            } catch (final IOException e) {
                servletContext.log(e.getMessage(), e);
            }
        }
    }

    /**
     * The application context of a servlet context, started if it is not yet.
     *
     * @param servletContext the servlet context of the web application
     * @return the application context
     * @throws IOException if the configuration can't be read
     */
    public static ApplicationContext applicationContext(final ServletContext servletContext) throws IOException {
        // Locking on the servlet context lets the listener and the servlet's init start one
        // application context between them, never two.
        synchronized (servletContext) {
            final ApplicationContext existing = (ApplicationContext) servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
            if (existing != null) {
                return existing;
            }

            final Instances instances = (Instances) servletContext.getAttribute(INJECTABLE_INSTANCES);
            @SuppressWarnings("unchecked")
            final Iterable<Class<?>> types = (Iterable<Class<?>>) servletContext.getAttribute(INJECTABLE_SERVICES);

            // Services are loaded through the context class loader of the thread that starts the
            // application.
            final Services.Builder services = ApplicationContext.using(Thread.currentThread().getContextClassLoader());
            // the program's state, and the least level of the messages kept in each request's log:
            // FINE at full verbosity, else INFO; instances given by the host replace them
            final SystemState system = SystemState.getInstance();
            if (system != null) {
                services.set(SystemState.class, system);
            }
            services.set(Level.class, system != null && system.getVerbosity() == SystemState.Verbosity.FULL ? Level.FINE : Level.INFO);
            if (types != null) {
                services.add(types);
            }
            if (instances != null) {
                for (final Map.Entry<TypeQualifier<?>, InstanceProvider<?>> instance : instances.entries()) {
                    services.set(instance.getKey(), instance.getValue().get());
                }
            }
            // Set after the host's instances, so these two always win over any instance of those
            // types the host gives.
            services.set(ServletContext.class, servletContext)
                .set(ContextPath.class, ContextPaths.instance().contextPath(servletContext));

            // The configuration is read before the attribute is set, so a failure here leaves no
            // attribute and a later call tries again.
            final ApplicationContext app = new ApplicationContext(configuration(servletContext, instances), services);
            // Set before the startup calls, so a life cycle that asks for the application context
            // gets this one. The lock is reentrant and the check above returns it.
            servletContext.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);

            for (final WebApplicationLifeCycle lifeCycle : lifeCycles(app)) {
                lifeCycle.startup(servletContext);
            }
            return app;
        }
    }

    private static ConfigurationContext configuration(final ServletContext servletContext, final Instances instances) {
        final ConfigurationContext.Builder conf = ConfigurationContext.builder().override(Maps.asMap(System.getProperties()));
        // a host that serves no HTTPS says so in this attribute, which wins over the setting
        final Object verifySSL = servletContext.getAttribute(HttpSettings.SECURITY_VERIFY_SSL);
        if (verifySSL != null) {
            conf.override(HttpSettings.SECURITY_VERIFY_SSL, verifySSL.toString());
        }
        final String configUrl = servletContext.getInitParameter(CONFIG_URL);
        final String configDir = servletContext.getInitParameter(CONFIG_DIR);
        // config.url wins when both are given. With neither, the builder is given no source of its
        // own.
        if (configUrl != null) {
            // A malformed value throws IllegalArgumentException and fails the start.
            final URI uri = URI.create(configUrl);
            conf.using(uri);
        } else if (configDir != null) {
            conf.using(ContextPaths.instance().contextPath(servletContext), Collections.singletonMap(CONFIG_DIR, configDir));
        }
        if (instances != null) {
            // Only a Wallet among the host's instances is used; without one the builder keeps its
            // default.
            final Wallet wallet = instances.select(TypeQualifier.provides(Wallet.class)).getOrNull();
            if (wallet != null) {
                conf.wallet(wallet);
            }
        }
        return conf.build();
    }

    private static Iterable<WebApplicationLifeCycle> lifeCycles(final ApplicationContext app) {
        // Acquired anew at startup and at shutdown, from the application's services.
        return app.services().acquireAll(TypeQualifier.any(WebApplicationLifeCycle.class), false);
    }

    /**
     * The servlet context attribute holding the instances the host gives the application to inject.
     */
    public static final String INJECTABLE_INSTANCES = "application.context.injectable.instances";

    /**
     * The servlet context attribute holding the services the host gives the application to build.
     */
    public static final String INJECTABLE_SERVICES = "application.context.injectable.services";

    private static final String CONFIG_DIR = "config.dir";
    private static final String CONFIG_URL = "config.url";
}
