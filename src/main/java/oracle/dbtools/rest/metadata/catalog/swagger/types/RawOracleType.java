/*
 * Pairs a raw type name with the parameter it came from, and orders pairs by name.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.types;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

public class RawOracleType implements Comparable<RawOracleType> {

    private final String type;
    private final Parameter parameter;

    public RawOracleType(String type, Parameter parameter) {
        this.type = type;
        this.parameter = parameter;
    }

    public String getType() {
        return type;
    }

    public Parameter getParameter() {
        return parameter;
    }

    /**
     * Orders by type name alone; type must be non-null on both sides.
     */
    @Override
    public int compareTo(RawOracleType e) {
        return this.type.compareTo(e.getType());
    }

    /**
     * Two instances are equal only when both parameter and type are equal; this instance's
     * parameter must be non-null.
     */
    @Override
    public boolean equals(Object e) {
        if (e == null) {
            return false;
        }
        if (!(e instanceof RawOracleType)) {
            return false;
        }
        RawOracleType r = (RawOracleType) e;
        return this.parameter.equals(r.getParameter()) && this.type.equals(r.getType());
    }



}
