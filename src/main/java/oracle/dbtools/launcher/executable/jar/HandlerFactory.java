/*
 * Maps URL protocols to stream handlers. "exejar" gets the shared NestedResourceHandler instance.
 * Any other protocol is handled by reflectively creating the class named by SUN_PREFIX, a dot and
 * the protocol, through its no-argument constructor. If lookup or creation fails, null is
 * returned, which under the URLStreamHandlerFactory contract lets URL fall back to its default
 * handler search.
 */
package oracle.dbtools.launcher.executable.jar;

import java.lang.reflect.InvocationTargetException;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

final class HandlerFactory implements URLStreamHandlerFactory {

    /** Default prefix used to locate handler classes. */
    private static final String SUN_PREFIX = "sun.net.www.protocol";

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("exejar".equals(protocol)) {
            return NestedResourceHandler.INSTANCE;
        }
        return builtInProtocol(protocol);
    }

    /**
     * Each listed reflection failure ends in null rather than an exception. For example, a
     * protocol whose class is not found, or one that has no public no-argument constructor,
     * returns null.
     */
    private URLStreamHandler builtInProtocol(String protocol) {
        try {
            StringBuilder className = new StringBuilder(SUN_PREFIX);
            className.append(".");
            className.append(protocol);
            @SuppressWarnings("unchecked")
            Class<? extends URLStreamHandler> handlerClass = (Class<? extends URLStreamHandler>) Class.forName(className.toString());
            URLStreamHandler handler = handlerClass.getDeclaredConstructor().newInstance();
            return handler;
        } catch (InstantiationException e) {
            // Nothing to do
        } catch (IllegalAccessException e) {
            // Nothing to do
        } catch (ClassNotFoundException e) {
            // Nothing to do
        } catch (IllegalArgumentException e) {
            // Nothing to do
        } catch (InvocationTargetException e) {
            // Nothing to do
        } catch (NoSuchMethodException e) {
            // Nothing to do
        } catch (SecurityException e) {
            // Nothing to do
        }
        return null;
    }

}
