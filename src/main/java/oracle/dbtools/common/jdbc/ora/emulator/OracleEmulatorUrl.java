package oracle.dbtools.common.jdbc.ora.emulator;

import java.util.Locale;
import java.util.Objects;

/**
 * The URL of a service of the emulated database:
 * <code>jdbc:emulator:&lt;service&gt;[?container=&lt;container&gt;]</code>.
 * <p>
 * The service names the embedded Java DB database that holds the service's data, the same
 * database that the driver opens for a <code>jdbc:oracle:</code> URL naming that service. Without
 * a container the service is a non-container database. With one, sessions start in that container:
 * <code>CDB$ROOT</code> makes the service the root of a container database, whose pluggable
 * databases are the databases of the same names.
 * <p>
 * A text that is no emulator URL, or that names no service, is kept with the error code the
 * listener answers a connection to it with, see {@link #errorCode()}.
 */
public final class OracleEmulatorUrl {

    private final String container;
    private final int errorCode;
    private final String service;
    private final String text;

    private OracleEmulatorUrl(final String text, final String service, final String container, final int errorCode) {
        this.text = text;
        this.service = service;
        this.container = container;
        this.errorCode = errorCode;
    }

    /**
     * @return the container sessions start in, upper-cased, or null for a non-container database.
     */
    public String container() {
        return container;
    }

    /**
     * The error code a connection to this URL fails with: 0 when the URL names a service, 12514
     * (the listener knows no such service) when it names none, and 12523 (the listener finds no
     * instance for it) when the text is no emulator URL.
     *
     * @return the error code, 0 when a connection can be made.
     */
    public int errorCode() {
        return errorCode;
    }

    /**
     * @return the service, null when the URL names none.
     */
    public String service() {
        return service;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * @param url the text, may be null.
     * @return true if the text is an emulator URL that names a service.
     */
    public static boolean isValid(final String url) {
        // A null text gives false rather than a NullPointerException.
        return url != null && of(url).errorCode() == 0;
    }

    /**
     * Parses the text of a URL.
     *
     * @param url the text, not null.
     * @return the URL, never null; see {@link #errorCode()} for a text that can not be connected
     *         to.
     */
    public static OracleEmulatorUrl of(final String url) {
        Objects.requireNonNull(url);
        final String text = url.trim();
        // PREFIX must stay lower case, because only the text is lower-cased here.
        if (!text.toLowerCase(Locale.ROOT).startsWith(PREFIX)) {
            return new OracleEmulatorUrl(text, null, null, LISTENER_COULD_NOT_FIND_INSTANCE);
        }
        String service = text.substring(PREFIX.length());
        String container = null;
        // Only the first '?' starts the query, so a service never contains one.
        final int query = service.indexOf('?');
        if (query >= 0) {
            // Parameters without a name, or without an '=', are skipped, and unknown names are
            // ignored. When "container" repeats, the last one wins, and an empty value means no
            // container. For example, "jdbc:emulator:orcl?container=pdb1" gives service "orcl" and
            // container "PDB1".
            for (final String parameter : service.substring(query + 1).split("&")) {
                final int equals = parameter.indexOf('=');
                if (equals > 0 && CONTAINER.equalsIgnoreCase(parameter.substring(0, equals).trim())) {
                    final String value = parameter.substring(equals + 1).trim();
                    container = value.isEmpty() ? null : value.toUpperCase(Locale.ROOT);
                }
            }
            // The service keeps its case here. The Java DB database name is upper-cased later.
            service = service.substring(0, query);
        }
        service = service.trim();
        if (service.isEmpty()) {
            // The container is kept even though no connection can be made.
            return new OracleEmulatorUrl(text, null, container, LISTENER_DOES_NOT_KNOW_SERVICE);
        }
        return new OracleEmulatorUrl(text, service, container, 0);
    }

    /**
     * The URL of a non-container service.
     *
     * @param service the service, not null.
     * @return the URL.
     */
    static OracleEmulatorUrl service(final String service) {
        // A '?' in the service would be read as the start of a query.
        return of(PREFIX + service);
    }

    private static final String CONTAINER = "container";
    private static final int LISTENER_COULD_NOT_FIND_INSTANCE = 12523;
    private static final int LISTENER_DOES_NOT_KNOW_SERVICE = 12514;
    static final String PREFIX = "jdbc:emulator:";
}
