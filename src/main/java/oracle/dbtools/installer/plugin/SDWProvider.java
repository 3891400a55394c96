package oracle.dbtools.installer.plugin;

import java.io.IOException;
import java.util.Map;

/**
 * Define the project extensibility provider for getting the additional features to install.
 */
public interface SDWProvider {

    /**
     * This method will do the necessary actions of presenting the options to install to the console (User interactive mode) and
     * return and immutable map with the version on the options selected.
     * 
     * @return An immutable map with the additional features to install
     */
    public Map<String, String> getAdditionalFeature(Map<String, String> parameters) throws  IOException  ;    

}
