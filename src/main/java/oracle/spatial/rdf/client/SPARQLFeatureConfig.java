/*
 * Per-query switches for two SPARQL features, both on by default; instances come only from
 * getDefaultConfig, and callers may then change the public flags on each instance.
 */
package oracle.spatial.rdf.client;

public final class SPARQLFeatureConfig
{
  public boolean udfEnabled = true;
  public boolean overloadedServiceEnabled = true;

  private SPARQLFeatureConfig()
  {
    udfEnabled = true;
    overloadedServiceEnabled = true;
  }

  public static SPARQLFeatureConfig getDefaultConfig()
  {
    return new SPARQLFeatureConfig();
  }

  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\tudfEnabled=[" + udfEnabled + "]\n");
    buf.append("\toverloadedServiceEnabled=[" + overloadedServiceEnabled + "]");
    return buf.toString();
  }
}
