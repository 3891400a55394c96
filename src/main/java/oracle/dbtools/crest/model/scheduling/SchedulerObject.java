package oracle.dbtools.crest.model.scheduling;

import oracle.dbtools.crest.model.PropertiesObject;

/**
 * Base of the scheduler objects: a property map whose keys are the columns of the scheduler
 * dictionary views.
 */
public abstract class SchedulerObject extends PropertiesObject implements SchedulerConstants {

    @Override
    public SchedulerObject createObjectForCollection(String collName) {
        // Subclasses with child lists handle their own collection names and fall back here, so any
        // other name gives null.
        return null;
    }

    /**
     * owner.credential, each part formatted; null without a credential name.
     */
    public String getCredentialNameFormatted() {
        return getFormattedName(CREDENTIAL_OWNER, CREDENTIAL_NAME);
    }

    /**
     * owner.destination, each part formatted; null without a destination.
     */
    public String getDestinationNameFormatted() {
        return getFormattedName(DESTINATION_OWNER, DESTINATION);
    }
}
