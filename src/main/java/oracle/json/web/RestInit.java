package oracle.json.web;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.json.common.Configuration;
import oracle.json.common.SharedServices;

/* Static class for initializing the shared configuration 
   used by the REST servlet and its listener.

   This class checks if an instance of the shared configuration
   was already created/stored in the servlet context. If not,
   create one and store it. The shared configuration is then
   returned. This shared configuration is used for features 
   that are shared by all servlets running in the same container.
   The context init parameters are passed in the configuration
   properties used to initialize the shared configuration. 

   Note that the log properties path is prepended the web app root.
*/
class RestInit
{
  static final String CONFIGURATION_ATTRIBUTE = "json:config";
  static final String SERVICES_ATTRIBUTE = "json:services";

  private RestInit() {}

  /**
   * The listener and the servlet both call this. Whichever runs first builds the SharedServices
   * and stores it in the context; later calls get the stored instance.
   */
  static SharedServices initialize(ServletContext context)
  {
    SharedServices shared;

    shared = (SharedServices) context.getAttribute(SERVICES_ATTRIBUTE);
    if (shared == null)
    {
      Properties props = new Properties();
      Enumeration<?> params = context.getInitParameterNames();
      String name, value, cfgProp;
      Configuration conf;
             
      if (params != null)
      {
        while (params.hasMoreElements())
        {
          name = (String) params.nextElement();
          if (name == null)
            continue;
          value = context.getInitParameter(name);
          // Values are trimmed, so surrounding whitespace in descriptor parameters is ignored.
          if (value != null)
            value = value.trim();
          props.setProperty(name, value);
        }
      }
            
      // Log properties path
      cfgProp = "log_properties";

      value = props.getProperty(cfgProp);
      if (value != null)
      {
        // prepend app root directory
        props.setProperty(cfgProp, context.getRealPath("/") + value);
      }

      // Prepare the shared configuration
      conf = new Configuration(props);
      shared = new SharedServices(conf);

      // The configuration is stored under its own attribute beside the services.
      context.setAttribute(CONFIGURATION_ATTRIBUTE, conf);
      context.setAttribute(SERVICES_ATTRIBUTE, shared);

      return shared;
    }
    else
      return shared;
  }
}
