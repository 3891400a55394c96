package oracle.dbtools.crest.model;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the model, from oracle/dbtools/crest/model/messages.properties.
 */
public class Messages {

    private static final String BUNDLE_NAME = "oracle.dbtools.crest.model.messages"; //NOT !10n

    /**
     * Loaded once, when the class initialises. A missing bundle makes the class fail to
     * initialise.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * A key the bundle does not hold comes back as it is.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // The key stands in for the text, so lookups never fail.
            return key;
        }
    }
}
