package oracle.dbtools.rest.resource.generator.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * The response to an error of the database while a resource is generated, by the error's code:
 * a statement naming what does not exist is the client's fault, other errors fail the resource.
 */
class ResourceGeneratorErrorsTest {

    private static ServletResponseException handle(int code, String message) {
        // All errors share SQLState 42000, so only the code and the message decide the status.
        return ResourceGeneratorErrors.getInstance().handle(new SQLException(message, "42000", code));
    }

    @Test
    void errorCodesMappedToStatuses() {
        assertEquals(400, handle(942, "ORA-00942: table or view does not exist").statusCode());
        assertEquals(400, handle(904, "ORA-00904: \"X\": invalid identifier").statusCode());
        // Code 6550 alone does not decide. PLS-00201, an undeclared identifier, is the client's
        // fault, while the PLS-00103 syntax error below fails the resource.
        assertEquals(400, handle(6550, "ORA-06550: line 1, column 7:\nPLS-00201: identifier 'X' must be declared").statusCode());
        assertEquals(555, handle(6550, "ORA-06550: line 1, column 7:\nPLS-00103: Encountered the symbol").statusCode());
        // Exceeding the session limit means the service is unavailable, not that the request was
        // bad.
        assertEquals(503, handle(18, "ORA-00018: maximum number of sessions exceeded").statusCode());
        ServletResponseException failed = handle(1, "ORA-00001: unique constraint violated");
        assertEquals(555, failed.statusCode());
        // The message carries the error code and the database's own text.
        assertTrue(failed.getMessage().contains("The statement of the resource failed with error 1: ORA-00001: unique constraint violated"),
            failed.getMessage());
    }
}
