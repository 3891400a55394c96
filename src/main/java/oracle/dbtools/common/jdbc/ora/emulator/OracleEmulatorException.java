/*
 * SQLException subtype whose messages follow Oracle's error text form, ORA- plus a zero-padded
 * five-digit code, with the same number as the vendor error code and a null SQLState. Static
 * factories build the fixed cases, and the public constructor takes its code from an
 * OracleEmulatorUrl with a null message.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.SQLException;
import java.text.MessageFormat;

public class OracleEmulatorException extends SQLException {

    private static final long serialVersionUID = -926575465966256338L;

    private OracleEmulatorException(int errorCode, String message, Throwable cause) {
        super(msg(errorCode, message), (String)null, errorCode, cause);
    }

    public OracleEmulatorException(OracleEmulatorUrl url) {
        this(url.errorCode(), (String) null, (Throwable)null);
    }

    private static String msg(int errorCode, String message) {
        // %05d pads the code, so 2003 gives ORA-02003: invalid USERENV parameter; a null message
        // leaves the text ending in null.
        return String.format("ORA-%05d: %s", errorCode, message);
    }

    public static OracleEmulatorException containerDoesNotExist(String containerName) {
        return new OracleEmulatorException(65011, MessageFormat.format("Pluggable database {0} does not exist.", containerName), (Throwable)null);
    }

    public static OracleEmulatorException invalidUserEnvParameter() {
        return new OracleEmulatorException(2003, "invalid USERENV parameter", (Throwable)null);
    }

    public static OracleEmulatorException invalidCredentials() {
        return new OracleEmulatorException(1017, "invalid username/password; logon denied", (Throwable)null);
    }

    public static OracleEmulatorException couldNotFindInstance() {
        return new OracleEmulatorException(12523, "TNS:listener could not find instance appropriate for the client connection", (Throwable)null);
    }

}
