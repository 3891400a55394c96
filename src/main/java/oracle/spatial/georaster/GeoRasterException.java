/*
 * A checked exception for API failures, with message prefixes for invalid metadata and for
 * features the database version does not support.
 */
package oracle.spatial.georaster;

/**
 * GeoRasterException: represents a GeoRaster API exception,  can be caused from GeoRaster APIs.
 */

public class GeoRasterException extends Exception
{
     /**
      * Callers append a path such as "bandReferenceInfo::spectralUnit" to this prefix.
      */
     static final String meta_error = "Invalid metadata::";
     static final String version_error = "This feature is not supported in the current DB version:";
     public GeoRasterException(String message) {
         super(message);
     }
     public GeoRasterException(String message, Throwable e) {
       super(message, e);
   }
     
    public static GeoRasterException getVersionException( String feature ) 
    {
      return new GeoRasterException(version_error + feature );
    }
}
