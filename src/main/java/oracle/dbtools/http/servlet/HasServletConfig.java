package oracle.dbtools.http.servlet;

import javax.servlet.ServletConfig;

/**
 * A request that carries the configuration of the servlet serving it.
 */
public interface HasServletConfig {
    /**
     * HttpRequestComponents.from copies this; any other request gets a null ServletConfig.
     */
    ServletConfig getServletConfig();
}
