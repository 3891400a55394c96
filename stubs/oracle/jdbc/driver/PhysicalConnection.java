// Stand-in for the vendor JDBC driver's internal driver.PhysicalConnection: only the members this program calls.
package oracle.jdbc.driver;

import java.util.Map;

/**
 * The driver's physical connection, whose session properties (AUTH_DB_ID among them) the
 * MongoDB emulation reads by reflection. The stand-in's connections are not physical connections.
 */
public abstract class PhysicalConnection {

    Map<String, String> sessionProperties;
}
