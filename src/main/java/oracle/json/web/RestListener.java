/*
 * Ties the shared services to the web app lifecycle. On startup it gets or creates them through
 * RestInit, which keeps them in a context attribute. On shutdown it destroys them and clears that
 * attribute.
 */
package oracle.json.web;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.json.common.SharedServices;

public class RestListener implements ServletContextListener
{
  private static final Logger log = 
    Logger.getLogger(RestListener.class.getName());

  /**
   * To be executed when the webapp process exits
   */
  public void contextDestroyed(ServletContextEvent event)
  {
    ServletContext context = event.getServletContext();
    SharedServices shared;

    log.info("Shutting down JSON REST service");

    shared = (SharedServices) 
      context.getAttribute(RestInit.SERVICES_ATTRIBUTE);
    if (shared != null)
    {
      shared.destroy();
      // With the attribute cleared, a later RestInit.initialize builds fresh services instead of
      // returning the destroyed ones.
      context.setAttribute(RestInit.SERVICES_ATTRIBUTE, null);
    }
  }

  /*
    To be executed when the webapp initializes
  */
  public void contextInitialized(ServletContextEvent event)
  {
    SharedServices shared;
    shared = RestInit.initialize(event.getServletContext());

    log.info("Starting up JSON REST service");

    shared.getConfiguration();
  }
}
