/*
 * Empty marker type whose physical value type is BigDecimal.
 */
package oracle.dbtools.common.jdbc.datatype;

import java.math.BigDecimal;

import oracle.dbtools.common.stmt.PhysicalType;

@PhysicalType(BigDecimal.class)
public class GeneratedIdentity {

}
