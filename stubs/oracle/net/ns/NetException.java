// Stand-in for the vendor network layer's NetException: only the members this program calls.
package oracle.net.ns;

import java.io.IOException;

/**
 * A failure of the network layer under a database connection.
 */
public class NetException extends IOException {

    private static final long serialVersionUID = 1L;
}
