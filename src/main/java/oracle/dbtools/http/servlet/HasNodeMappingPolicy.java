/*
 * Reports whether node mapping is allowed for an implementing servlet.
 */
package oracle.dbtools.http.servlet;

public interface HasNodeMappingPolicy {
  public boolean nodeMappingAllowed();
}
