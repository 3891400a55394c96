package oracle.dbtools.conf.rest;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.zip.ZipBuilder;

/**
 * A part of the configuration that can be exported into an archive and imported back from it.
 * Each resource is named by its path relative to the configuration folder.
 */
public interface ConfigurationSerializer {

    /**
     * Adds this part's resources to an export.
     *
     * @param zip the archive being exported
     * @throws IOException if a resource cannot be read
     */
    void retrieveConfiguration(ZipBuilder zip) throws IOException;

    /**
     * @return an update of this part's resources from an import
     */
    Updater startUpdate();

    /**
     * Applies the resources of an import.
     */
    interface Updater {

        /**
         * Called once all the resources are stored or removed.
         */
        void finish();

        /**
         * @param name the path of a resource
         * @return whether the resource is this part's, and so was removed
         * @throws IOException if the resource cannot be removed
         */
        boolean removeConfigurationResource(String name) throws IOException;

        /**
         * @param name the path of a resource
         * @param content the resource's content
         * @return whether the resource is this part's, and so was stored
         * @throws IOException if the resource cannot be stored
         */
        boolean storeConfigurationResource(String name, InputStream content) throws IOException;
    }
}
