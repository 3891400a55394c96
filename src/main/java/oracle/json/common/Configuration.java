package oracle.json.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Settings of the JSON document store service. The settings are read from the properties given
 * at construction, and a host can override them through the setters, which take the value as
 * read from its own configuration (null leaves the setting as it is).
 */
public class Configuration
{
  private static final Logger log = Logger.getLogger(Configuration.class.getName());

  public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

  public static final int DEFAULT_LIMIT = 100;
  public static final int DEFAULT_MAX_LIMIT = 10000;

  private final Properties props;

  private boolean cacheEnabled = true;
  private int limitDefault = DEFAULT_LIMIT;
  private int limitMax = DEFAULT_MAX_LIMIT;
  private boolean dropDisabled = false;
  private boolean printDebugToScreen = false;
  private String serviceName = null;

  public Configuration(Properties props)
  {
    // A null Properties becomes empty, so every setting keeps its default and getProperty returns
    // null.
    this.props = (props == null) ? new Properties() : props;
    setCacheEnabledParam(this.props.getProperty("soda.cachingEnabled"));
    setLimitDefaultParam(this.props.getProperty("soda.defaultLimit"));
    setLimitMaxParam(this.props.getProperty("soda.maxLimit"));
    setDropDisabledParam(this.props.getProperty("soda.disableDropCollection"));
    setPrintDebugToScreenParam(this.props.getProperty("debug.printDebugToScreen"));
    setServiceInfo(this.props.getProperty("service_name"), this.props.getProperty("service_version"));
  }

  /**
   * A setting of the properties given at construction, or null.
   */
  public String getProperty(String name)
  {
    return props.getProperty(name);
  }

  public void setServiceInfo(String name, String version)
  {
    // A null name keeps the current name.
    if (name != null)
      serviceName = name;
  }

  public String getServiceName()
  {
    return serviceName;
  }

  public void setCacheEnabledParam(String value)
  {
    if (value != null)
      cacheEnabled = Boolean.parseBoolean(value.trim());
  }

  public boolean isCacheEnabled()
  {
    return cacheEnabled;
  }

  public void setLimitDefaultParam(String value)
  {
    // An invalid or non-positive value keeps the current limit.
    Integer limit = parseLimit("soda.defaultLimit", value);
    if (limit != null)
      limitDefault = limit;
  }

  public int getLimitDefault()
  {
    return limitDefault;
  }

  public void setLimitMaxParam(String value)
  {
    Integer limit = parseLimit("soda.maxLimit", value);
    if (limit != null)
      limitMax = limit;
  }

  public int getLimitMax()
  {
    return limitMax;
  }

  public void setDropDisabledParam(String value)
  {
    if (value != null)
      dropDisabled = Boolean.parseBoolean(value.trim());
  }

  public boolean isDropDisabled()
  {
    return dropDisabled;
  }

  public void setPrintDebugToScreenParam(String value)
  {
    if (value != null)
      printDebugToScreen = Boolean.parseBoolean(value.trim());
  }

  /**
   * A positive number, or null (with a warning) for anything else.
   */
  private static Integer parseLimit(String name, String value)
  {
    if (value == null)
      return null;
    try
    {
      int limit = Integer.parseInt(value.trim());
      // Zero and negatives are rejected, e.g. "0" or "-5"; " 250 " gives 250.
      if (limit > 0)
        return limit;
    }
    catch (NumberFormatException e)
    {
      // reported below
    }
    // The raw value is logged as given, along with the setting name.
    log.warning("Ignoring invalid " + name + ": " + value);
    return null;
  }
}
