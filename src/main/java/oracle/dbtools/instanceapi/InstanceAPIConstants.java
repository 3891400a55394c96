/*
 * Shared string keys and paths for the instance API plugin, plus the token length floor and the
 * default of the enable flag.
 */
package oracle.dbtools.instanceapi;

public interface InstanceAPIConstants {
  String DATABASE_POOLS_SERVLET_PATH=
      "database-pools-cache/"
      ;

  String HEADER_NAME =
      "instance.api.header"
      ;
    
  /**
   * Counted in bytes of the configured token; a matching token shorter than this is still refused.
   */
  int MINIMUM_TOKEN_VALUE_LENGTH = 16;
  
  String PLUGIN_NAME=
    "ords-instance-api"
    ;
  
     
  String STATUS_SERVLET_PATH=
      "status"
      ;

  String TOKEN_NAME =
      "instance.api.token"
      ;
    String INSTANCE_API_PROPERTY =
            "instance.api.enabled"
            ;
  
  boolean INSTANCE_API_PROPERTY_DEFAULT =
          false
          ;

}
