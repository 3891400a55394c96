/*
 * Identifies a coordinate reference by an optional numeric srid and an optional JSON name,
 * together with a spatial and a coordinate dimension. A Parameter builder gathers the values, and
 * the main constructor fills in defaults and validates them. The package-private constructor
 * copies identity from another Rsid while overriding its dimensions. equals, hashCode and toString
 * all cover the same four fields.
 */
package oracle.spatial.dep3prt.sdojson;

/**
 * Represents Rsid (called Srid or Rsid interchangeably in this code), composed of
 * SRID and JSON name of field and JSON coordinate dimension info.
 */
public class Rsid
{
    /**
     * Fluent builder: each setter returns the same Parameter so calls chain, and unset ints stay
     * 0, which the Rsid constructor reads as "not given".
     */
    static public class Parameter {
        private String jsonRsid;
        private int spatialDimension;
        private int coordinateDimension;
        /**
         * Boxed so an unset srid stays null and can be told apart from an explicit 0.
         */
        Integer srid;

        public Parameter srid(int srid) {
            this.srid = srid;
            return this;
        }

        public Parameter spatialDimension(int spatialDimension) {
            this.spatialDimension = spatialDimension;
            return this;
        }

        public Parameter jsonRsid(String jsonRsid) {
            this. jsonRsid = jsonRsid;
            return this;
        }

        public Parameter coordinateDimension(int coordinateDimension) {
            this.coordinateDimension = coordinateDimension;
            return this;
        }
    }

    public Rsid(Parameter parameter) {
        jsonRsid = parameter.jsonRsid;
        spatialDimension = parameter.spatialDimension;
        coordinateDimension = parameter.coordinateDimension;
        srid = parameter.srid;

        // When only a nonzero srid is given, its decimal text becomes the JSON name, e.g. srid 100
        // gives jsonRsid "100"; a srid of 0 leaves the name null.
        if (jsonRsid == null && srid != null && srid != 0) { // import case - srid exists and jsonRsid does not
            if (jsonRsid == null) {
                jsonRsid = "" + srid; // use the srid as a jsonRsid
            }
        } else if (srid == null & jsonRsid != null) { // export case - jsonRsid exists and srid does not
        }

        // Dimension defaults: both 0 gives 2/2, spatial 0 with coordinate 3 gives 3/3, and spatial
        // 3 with coordinate 0 gives 3/3.
        if (spatialDimension == 0) {
            if (coordinateDimension == 0)
                spatialDimension = 2;
            else
                spatialDimension = coordinateDimension;
        }
        if (coordinateDimension == 0)
            coordinateDimension = spatialDimension;

        // Spatial dimension must be at least 2 and no greater than coordinate dimension, so
        // spatial 3 with coordinate 2 throws.
        if (spatialDimension > coordinateDimension || spatialDimension < 2)
            throw new IllegalArgumentException("dimension, directpositionsize invalid");
    }

    public Rsid(String jsonRsid) {
        this(new Parameter().jsonRsid(jsonRsid));
    }

    public Rsid(int srid) {
        this(new Parameter().srid(srid));
    }

    /**
     * Keeps the base srid and name; a 0 argument keeps the base dimension, so base 2/3 with
     * arguments (0, 4) gives 2/4, which must still pass the checks below.
     */
    Rsid(Rsid baseJsonSrid, int spatialDimension, int coordinateDimension) {
        this.srid = baseJsonSrid.srid;
        this.jsonRsid = baseJsonSrid.jsonRsid;

        if (spatialDimension != 0)
            this.spatialDimension = spatialDimension;
        else
            this.spatialDimension = baseJsonSrid.spatialDimension();
        if (coordinateDimension != 0)
            this.coordinateDimension = coordinateDimension;
        else
            this.coordinateDimension = baseJsonSrid.coordinateDimension();

        if (this.spatialDimension < 2)
            throw new IllegalArgumentException("Invalid spatialDimension: "+this.spatialDimension);
        if (this.coordinateDimension < this.spatialDimension)
            throw new IllegalArgumentException("Invalid coordinateDimension "+this.coordinateDimension+" < spatialDimension "+this.spatialDimension);
    }

    int spatialDimension() {
        return spatialDimension;
    }

    int coordinateDimension() {
        return coordinateDimension;
    }

    public String jsonRsid() {
        return jsonRsid;
    }

    public Integer srid() {
        return srid;
    }

    @Override
    public String toString() {
        // Joins the present parts with ":" and adds dimensions only when they differ from 2/2,
        // e.g. srid 100, name "100", 3D in 4 coordinates prints "100:100:3D/4", while 2/2 prints
        // "100:100".
        StringBuffer sb = new StringBuffer();
        String div = "";
        if (srid != null) {
            sb.append(div+srid);
            div = ":";
        }
        if (jsonRsid != null) {
            sb.append(div+jsonRsid);
            div = ":";
        }
        if (spatialDimension != 2 || coordinateDimension != spatialDimension) {
            sb.append(div + spatialDimension + "D");
            if (coordinateDimension != spatialDimension)
                sb.append("/"+coordinateDimension);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Rsid))
            return false;
        Rsid jsonSrid2 = (Rsid)obj;
        // Same reference (including both null) counts as equal; otherwise one null means unequal
        // and two values are compared with equals.
        if (this.srid != jsonSrid2.srid) {
            if (this.srid == null || jsonSrid2.srid == null)
                return false;
            if (!this.srid.equals(jsonSrid2.srid))
                return false;
        }
        if (this.jsonRsid != jsonSrid2.jsonRsid) {
            if (this.jsonRsid == null || jsonSrid2.jsonRsid == null)
                return false;
            if (!jsonRsid.equals(jsonSrid2.jsonRsid))
                return false;
        }
        if (this.spatialDimension != jsonSrid2.spatialDimension)
            return false;
        if (this.coordinateDimension != jsonSrid2.coordinateDimension)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Sums weighted values of exactly the fields equals compares, so equal Rsids hash equally.
        int h = 0;
        if (srid != null)
            h += srid.intValue();
        if (jsonRsid != null)
            h += 3 * jsonRsid.hashCode();
        h += 5 * spatialDimension + 7 * coordinateDimension;
        return h;
    }

    private String jsonRsid;
    private Integer srid;
    private int spatialDimension;
    private int coordinateDimension;
}
