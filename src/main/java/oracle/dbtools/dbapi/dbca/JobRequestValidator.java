/*
 * Rejects a DBCA job request with a BadRequestException at the first value that is missing or does
 * not fit its operation. validate checks in a fixed order: the operation, then the global database
 * name, then either the SYSDBA credentials for a delete or the template, passwords and container
 * settings for any other operation. required and fail turn every failed check into the same
 * exception type, differing only in the message id.
 */
package oracle.dbtools.dbapi.dbca;

import jakarta.inject.Inject;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Checks that a DBCA job request holds what its operation needs.
 */
@Provides
public class JobRequestValidator {

    @Inject
    public JobRequestValidator() {
    }

    /**
     * @param jobRequest the request
     * @throws BadRequestException naming the first value that is missing or wrong
     */
    public void validate(JobRequest jobRequest) {
        // A null operation fails here, because fail always throws, so the later branch on the
        // operation never sees null.
        if (jobRequest.getOperation() == null) {
            fail(DBAPIMessages.DBCAOperationParameterInvalid);
        }
        required(jobRequest.getGlobalDatabaseName(), DBAPIMessages.DBCAGlobalDatabaseNameRequired);
        // A delete needs only the name and the SYSDBA credentials. The return skips every creation
        // check, so template or container values sent with a delete are never looked at.
        if (jobRequest.getOperation() == JobRequest.Operation.DELETE) {
            required(jobRequest.getSysDBAUserName(), DBAPIMessages.DBCASysDBAUserNameRequired);
            required(jobRequest.getSysDBAPassword(), DBAPIMessages.DBCASysDBAPasswordRequired);
            return;
        }
        required(jobRequest.getTemplateName(), DBAPIMessages.DBCATemplateNameRequired);
        required(jobRequest.getSysPassword(), DBAPIMessages.DBCASystemPasswordRequired);
        required(jobRequest.getSystemPassword(), DBAPIMessages.DBCASystemPasswordRequired);
        // A null flag counts as false, since Boolean.TRUE.equals(null) is false.
        boolean container = Boolean.TRUE.equals(jobRequest.getCreateAsContainerDatabase());
        Integer pdbs = jobRequest.getNumberOfPDBs();
        // Any pluggable database setting on a request that is not for a container is refused, even
        // a count of zero.
        if (!container && (pdbs != null || jobRequest.getPdbName() != null || jobRequest.getPdbAdminPassword() != null)) {
            fail(DBAPIMessages.DBCAContainerConfigurationRequest);
        }
        // With a container and a count: -1 fails; 0 passes with no name or password; 2 fails
        // unless both the PDB name and its admin password are given. A null count skips this check
        // entirely.
        if (container && pdbs != null && (pdbs < 0 || (pdbs > 0 && (NullOrEmpty.nullOrEmpty(jobRequest.getPdbName())
                || NullOrEmpty.nullOrEmpty(jobRequest.getPdbAdminPassword()))))) {
            fail(DBAPIMessages.DBCAInvalidCreateContainerDBParamaters);
        }
    }

    private static void required(String value, String messageId) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            fail(messageId);
        }
    }

    private static void fail(String messageId) {
        throw new BadRequestException(Reason.reason("request",
                new TranslatableMessage(DBAPIMessages.class, messageId, "Invalid request parameters")));
    }
}
