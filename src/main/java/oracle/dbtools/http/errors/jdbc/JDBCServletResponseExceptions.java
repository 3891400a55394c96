package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.errors.NetExceptions;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Turns a failure of the database into the HTTP error answered to the client: "Service
 * Unavailable" (503) when the database cannot be reached or takes no more sessions, "Internal
 * Server Error" (500) for any other failure.
 */
public final class JDBCServletResponseExceptions {

    private JDBCServletResponseExceptions() {
    }

    /**
     * @param e the failure of the database
     * @return the error to answer; the failure is its cause and gives its reasons
     */
    public static ServletResponseException handle(SQLException e) {
        // Built once for either outcome, so both answers carry the same reasons.
        Iterable<Reason> reasons = Reason.reasons(DATABASE, e);
        if (isUnavailable(e)) {
            return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e, reasons);
        }
        // InternalServerException takes its reasons as varargs, so the iterable is copied into an
        // array.
        return new InternalServerException(e, toArray(reasons));
    }

    private static boolean isUnavailable(SQLException e) {
        // These connection-level types count as unavailable whatever their error code.
        if (e instanceof SQLRecoverableException || e instanceof SQLTransientConnectionException
            || e instanceof SQLNonTransientConnectionException) {
            return true;
        }
        // The vendor code is matched against UNAVAILABLE, and only an exact match counts.
        int errorCode = SQLExceptions.getErrorCode(e);
        for (int unavailable : UNAVAILABLE) {
            if (unavailable == errorCode) {
                return true;
            }
        }
        // Otherwise, a network exception as root cause also means the database cannot be reached.
        return NetExceptions.hasNetExceptionRootCause(e);
    }

    private static Reason[] toArray(Iterable<Reason> reasons) {
        List<Reason> list = new ArrayList<>();
        for (Reason reason : reasons) {
            list.add(reason);
        }
        return list.toArray(new Reason[list.size()]);
    }

    /**
     * Target of every reason taken from the failure.
     */
    private static final String DATABASE = "database";

    /**
     * Error codes of the database that mean it cannot serve the request now: maximum sessions (18)
     * or processes (20) reached, not logged on (1012), starting up or shutting down (1033, 1034,
     * 1089), connection lost (3113, 3114), listener refusing (12514, 12528, 12537, 12541) and the
     * driver's own connection failures (17002, 17008, 17410).
     */
    private static final int[] UNAVAILABLE = { 18, 20, 1012, 1033, 1034, 1089, 3113, 3114, 12514, 12528, 12537, 12541,
        17002, 17008, 17410 };
}
