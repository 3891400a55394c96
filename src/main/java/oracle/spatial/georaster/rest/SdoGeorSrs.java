/*
 * Converts between a JSON object of georeference settings and a GeorSpatialReference, which
 * SdoGeorSrs wraps in its srs field. Each getter and setter forwards to the same-named method on
 * that one object. fomJSON builds a new instance and reads events from the supplied JsonParser
 * until the first END_OBJECT. For each recognised key it reads the following value and pushes it
 * through a setter, so the wrapped object holds only what the JSON supplied on top of its
 * constructor defaults. Writing goes the other way through the serializer named in the annotation,
 * which reads back through the same getters; setSRS swaps the wrapped object wholesale and getSRS
 * hands out that same object.
 */
package oracle.spatial.georaster.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorSpatialReference;
import oracle.spatial.georaster.util.JsonParser;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Jackson uses SdoGeorSrsSerializer instead of bean introspection when writing this type, so the
 * JSON key names and their layout are fixed there, not by the getter names below.
 */
@JsonSerialize(using = SdoGeorSrsSerializer.class)
public class SdoGeorSrs {

    /**
     * Every accessor reads or writes this one object; a fresh instance starts from whatever
     * GeorSpatialReference's constructor sets, and setSRS may replace it.
     */
    private GeorSpatialReference srs = new GeorSpatialReference();

    /**
     * Keys are matched exactly and case-sensitively. Each handled branch calls parser.next()
     * itself to step onto the value before reading it, so the outer loop resumes at the next key.
     * Malformed polynomial arrays surface as IOException, and a short resolution array as
     * IllegalStateException.
     */
    public static SdoGeorSrs fomJSON (JsonParser parser) throws       JsonParser.JsonParsingException,
                                                                       IOException, GeoRasterException,
                                                                       SdoGeorRS.GeorRestException {
        SdoGeorSrs myrs = new SdoGeorSrs();
        // Set only by END_OBJECT; any other event, such as the value that follows an unrecognised
        // key, just loops again.
        boolean complete = false;

        while ( !complete ) {
           switch ( parser.next() ) {
              case END_OBJECT: {
                 complete = true;
                 break;
              }

              case KEY_NAME: {
                 String key = parser.getString();

                 if ( "isReferenced".equals (key)) {
                    JsonParser.Event gotval = parser.next();
                    // Only a literal JSON true gives TRUE; false, null or a quoted string all give
                    // FALSE rather than leaving the flag unset.
                    myrs.setReferenced(gotval == JsonParser.Event.VALUE_TRUE? Boolean.TRUE: Boolean.FALSE);
                 }

                 else if ( "isRectified".equals (key)) {
                    JsonParser.Event gotval = parser.next();
                    myrs.setRectified(gotval == JsonParser.Event.VALUE_TRUE? Boolean.TRUE: Boolean.FALSE);
                 }

                 else if ( "isOrthoRectified".equals (key)) {
                    JsonParser.Event gotval = parser.next();
                    myrs.setOrthoRectified(gotval == JsonParser.Event.VALUE_TRUE? Boolean.TRUE: Boolean.FALSE);
                 }

                 else if ( "srid".equals(key)) {
                    parser.next();
                    // The serializer writes 0 in place of a null SRID, so a round trip delivers 0
                    // here rather than null.
                    myrs.setModelSRID(parser.getInt());
                 }

                 else if ( "spatialResolution".equals(key)) {
                    parser.next();
                    // Elements map in order to minimum X, minimum Y, maximum X and maximum Y
                    // resolution, the argument order of setSpatialResolutions.
                    double[] resres = parser.readDoubleArray();

                    // At least the two minimum resolutions are required; the HTTP 400
                    // GeorRestException travels as the cause of an unchecked exception rather than
                    // being thrown directly.
                    if ( resres.length < 2) {
                        throw new IllegalStateException("GeorRestException", new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid Spatial Resolution value"));
                    }

                    // Slots past the array's length stay null, e.g. [10.0, 10.0] becomes
                    // setSpatialResolutions(10.0, 10.0, null, null).
                    Double[] res = new Double[4];

                    for ( int resloop = 0; resloop < resres.length; resloop++) {
                       res[resloop] = resres[resloop];
                    }

                    myrs.setSpatialResolutions(res[0], res[1], res[2], res[3]);
                 }

                 else if ( "spatialTolerance".equals(key)) {
                    parser.next();
                    myrs.setSpatialTolerance(parser.getDouble());
                 }

                 else if ( "coordLocation".equals(key)) {
                    parser.next();
                    // Only the integer 1 means UPPERLEFT; 0 or any other number means CENTER, the
                    // inverse of the 0/1 mapping the serializer writes.
                    myrs.setModelCoordinateLocation(parser.getInt() == 1? "UPPERLEFT": "CENTER");
                 }

                 else if ( "rowOff".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    // A JSON null skips the setter, leaving whatever value the wrapped object
                    // already had instead of writing null into it; the offset, scale and RMS keys
                    // below all follow this rule.
                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setRowOff (parser.getDouble());
                    }
                 }

                 else if ( "columnOff".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setColumnOff (parser.getDouble());
                    }
                 }

                 else if ( "xOff".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setXOff (parser.getDouble());
                    }
                 }

                 else if ( "yOff".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setYOff (parser.getDouble());
                    }
                 }

                 else if ( "zOff".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setZOff (parser.getDouble());
                    }
                 }

                 else if ( "rowScale".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setRowScale (parser.getDouble());
                    }
                 }

                 else if ( "columnScale".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setColumnScale (parser.getDouble());
                    }
                 }

                 else if ( "xScale".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setXScale (parser.getDouble());
                    }
                 }

                 else if ( "yScale".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setYScale (parser.getDouble());
                    }
                 }

                 else if ( "zScale".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setZScale (parser.getDouble());
                    }
                 }

                 else if ( "rowRMS".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setRowRMS (parser.getDouble());
                    }
                 }

                 else if ( "columnRMS".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setColumnRMS (parser.getDouble());
                    }
                 }

                 else if ( "totalRMS".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setTotalRMS (parser.getDouble());
                    }
                 }

                 else if ( "rowNumerator".equals(key)) {
                    parser.next();
                    // Layout is [iNum, jNum, polynomialOrder, coefficient...]: the first three are
                    // truncated to int and the rest become the coefficient list, e.g. [0, 0, 1,
                    // 5.0, 2.0, 0.5] gives iNum 0, jNum 0, order 1 and coefficients 5.0, 2.0, 0.5.
                    double[] fourvals = parser.readDoubleArray();
                    
                    // Three values is the minimum and yields an empty coefficient list; this check
                    // only guards the header, and any check of coefficients against the order
                    // rests with setRowNumerator, which is declared to throw GeoRasterException.
                    if ( fourvals.length < 3) {
                        throw new IOException("Invalid Row Numerator");
                    }

                    // Raw Vector of autoboxed Double values; its capacity is the full array length
                    // even though three fewer elements go in.
                    Vector v = new Vector(fourvals.length);

                    for ( int j = 3; j < fourvals.length; j++) {
                        v.add(fourvals[j]);
                    }

                    myrs.setRowNumerator((int)fourvals[0], (int)fourvals[1], (int)fourvals[2],
                                         v);
                 }


                 else if ( "rowDenominator".equals(key)) {
                    // Same [iNum, jNum, order, coefficients...] layout and minimum of three
                    // entries as rowNumerator.
                    parser.next();
                    double[] fourvals = parser.readDoubleArray();
                    
                    if ( fourvals.length < 3) {
                        throw new IOException("Invalid Row Denominator");
                    }

                    Vector v = new Vector(fourvals.length);

                    for ( int j = 3; j < fourvals.length; j++) {
                        v.add(fourvals[j]);
                    }

                    myrs.setRowDenominator((int)fourvals[0], (int)fourvals[1], (int)fourvals[2],
                                           v);
                 }


                 else if ( "columnNumerator".equals(key)) {
                    // Same header-plus-coefficients layout as rowNumerator, routed to the column
                    // numerator.
                    parser.next();
                    double[] fourvals = parser.readDoubleArray();
                    
                    if ( fourvals.length < 3) {
                        throw new IOException("Invalid Column Numerator");
                    }

                    Vector v = new Vector(fourvals.length);

                    for ( int j = 3; j < fourvals.length; j++) {
                        v.add(fourvals[j]);
                    }

                    myrs.setColNumerator((int)fourvals[0], (int)fourvals[1], (int)fourvals[2],
                                         v);
                 }


                 else if ( "columnDenominator".equals(key)) {
                    // Same header-plus-coefficients layout as rowNumerator, routed to the column
                    // denominator.
                    parser.next();
                    double[] fourvals = parser.readDoubleArray();
                    
                    if ( fourvals.length < 3) {
                        throw new IOException("Invalid Column Denominator");
                    }

                    Vector v = new Vector(fourvals.length);

                    for ( int j = 3; j < fourvals.length; j++) {
                        v.add(fourvals[j]);
                    }

                    myrs.setColDenominator((int)fourvals[0], (int)fourvals[1], (int)fourvals[2],
                                         v);
                 }


                 else if ( "xRMS".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setXRMS (parser.getDouble());
                    }
                 }

                 else if ( "yRMS".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setYRMS (parser.getDouble());
                    }
                 }

                 else if ( "zRMS".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setZRMS (parser.getDouble());
                    }
                 }

                 else if ( "modelTotalRMS".equals(key)) {
                    JsonParser.Event gotval = parser.next();

                    if ( gotval != JsonParser.Event.VALUE_NULL) {
                       myrs.setModelTotalRMS (parser.getDouble());
                    }
                 }

                 // Ends the KEY_NAME case for every key, matched or not; an unmatched key's value
                 // is still unread and comes back as the next event.
                 break;
              }

              // Covers every event other than a key name or END_OBJECT, including the value after
              // an unrecognised key such as the GCPgeoreferneceModel entry the serializer writes.
              default: {
                 break;
              }
           }
        }

        // Returned even if no key was recognised, in which case the wrapped object holds only its
        // constructor defaults.
        return myrs;
    }

    public SdoGeorSrs() {
    }

    /**
     * fomJSON only ever passes TRUE or FALSE into these flag setters, while the serializer still
     * handles a null coming back from the getters.
     */
    public Boolean isRectified() { return srs.isRectified(); }
    public void   setRectified(Boolean yoM) {
        srs.setRectified(yoM);
    }

    public Boolean isReferenced() { return srs.isReferenced(); }
    public void   setReferenced(Boolean yoM) {
        srs.setReferenced(yoM);
    }

    public Boolean isOrthoRectified() { return srs.isOrthoRectified(); }
    public void   setOrthoRectified(Boolean yoM) {
        srs.setOrthoRectified(yoM);
    }

    public String getModelCoordinateLocation () {
        return srs.getModelCoordinateLocation();
    }

    /**
     * fomJSON passes only UPPERLEFT or CENTER; the serializer accepts those two case-insensitively
     * and throws IOException on any other string, so another value set here stops the object from
     * being written.
     */
    public void setModelCoordinateLocation (String coordLoc) {
        srs.setModelCoordinateLocation(coordLoc);
    }

    public Integer   getModelSRID() {
        return srs.getModelSRID();
    }

    public void setModelSRID(Integer srid) {
        srs.setModelSRID(srid);
    }

    public Double getSpatialTolerance () {
        return srs.getSpatialTolerance();
    }

    public void setSpatialTolerance (Double spatialTolerance) {
        srs.setSpatialTolerance(spatialTolerance);
    }

    /**
     * fomJSON passes null for the two maxima when the JSON array carries only the two minimum
     * resolutions.
     */
    public void setSpatialResolutions (Double minXRes, Double minYRes, Double maxXRes, Double maxYRes) {
        srs.setSpatialResolutions(minXRes, minYRes, maxXRes, maxYRes);
    }

    /**
     * The serializer drops null entries of this array, so a four-slot array with two nulls is
     * written as a two-element JSON array.
     */
    public Double[]  getSpatialResolutions() {
        return srs.getSpatialResolutions();
    }

    public Double getRowOff () {
        return srs.getRowOff();
    }

    public void setRowOff (Double rowOff) {
        srs.setRowOff(rowOff);
    }

    public Double getColumnOff () {
        return srs.getColumnOff();
    }

    public void setColumnOff (Double coloff) {
        srs.setColumnOff(coloff);
    }

    public Double getXOff () {
        return srs.getXOff();
    }

    public void setXOff (Double xoff) {
        srs.setXOff(xoff);
    }

    public Double getYOff () {
        return srs.getYOff();
    }

    public void setYOff (Double yoff) {
        srs.setYOff(yoff);
    }

    public Double getZOff () {
        return srs.getZOff();
    }

    public void setZOff (Double zoff) {
        srs.setZOff(zoff);
    }

    public Double getRowScale () {
        return srs.getRowScale();
    }

    public void setRowScale (Double rowScale) {
        srs.setRowScale(rowScale);
    }

    public Double getColumnScale () {
        return srs.getColumnScale();
    }

    public void setColumnScale (Double colScale) {
        srs.setColumnScale(colScale);
    }

    public Double getXScale () {
        return srs.getXScale();
    }

    public void setXScale (Double xscale) {
        srs.setXScale(xscale);
    }

    public Double getYScale () {
        return srs.getYScale();
    }

    public void setYScale (Double yscale) {
        srs.setYScale(yscale);
    }

    public Double getZScale () {
        return srs.getZScale();
    }

    public void setZScale (Double zscale) {
        srs.setZScale(zscale);
    }

    public Double getRowRMS () {
        return srs.getRowRMS();
    }

    public void setRowRMS (Double rowRMS) {
        srs.setRowRMS(rowRMS);
    }

    public Double getColumnRMS () {
        return srs.getColumnRMS();
    }

    public void setColumnRMS (Double columnRMS) {
        srs.setColumnRMS(columnRMS);
    }

    public Double getTotalRMS () {
        return srs.getTotalRMS();
    }

    public void setTotalRMS (Double totalRMS) {
        srs.setTotalRMS(totalRMS);
    }

    /**
     * The serializer writes every element of this array in order under rowNumerator, with no null
     * filtering.
     */
    public Double[] getRowNumerator () {
        return srs.getRowNumerator();
    }

    /**
     * fomJSON fills the three integers from the truncated first three array entries and passes the
     * remaining entries as coefficients.
     */
    public void setRowNumerator (Integer  iNum,
                                 Integer  jNum,
                                 Integer  polynomialOrder,
                                 Vector   coefficients) throws GeoRasterException {
        srs.setRowNumerator(iNum, jNum, polynomialOrder, coefficients);
    }

    public Double[] getColNumerator () {
        return srs.getColNumerator();
    }

    public void setColNumerator (Integer  iNum,
                                 Integer  jNum,
                                 Integer  polynomialOrder,
                                 Vector   coefficients) throws GeoRasterException {
        srs.setColNumerator(iNum, jNum, polynomialOrder, coefficients);
    }

    public Double[] getRowDenominator () {
        return srs.getRowDenominator();
    }

    public void setRowDenominator (Integer  iNum,
                                   Integer  jNum,
                                   Integer  polynomialOrder,
                                   Vector   coefficients) throws GeoRasterException {
        srs.setRowDenominator(iNum, jNum, polynomialOrder, coefficients);
    }

    public Double[] getColDenominator () {
        return srs.getColDenominator();
    }

    public void setColDenominator (Integer  iNum,
                                   Integer  jNum,
                                   Integer  polynomialOrder,
                                   Vector   coefficients) throws GeoRasterException {
        srs.setColDenominator(iNum, jNum, polynomialOrder, coefficients);
    }

    public Double getXRMS () {
        return srs.getXRMS();
    }

    public void setXRMS (Double xrms) {
        srs.setXRMS(xrms);
    }

    public Double getYRMS () {
        return srs.getYRMS();
    }

    public void setYRMS (Double yrms) {
        srs.setYRMS(yrms);
    }

    public Double getZRMS () {
        return srs.getZRMS();
    }

    public void setZRMS (Double zrms) {
        srs.setZRMS(zrms);
    }

    public Double getModelTotalRMS () {
        return srs.getModelTotalRMS();
    }

    public void setModelTotalRMS (Double totalRMS) {
        srs.setModelTotalRMS(totalRMS);
    }

    /**
     * Replaces the wrapped object outright, so values set earlier through this wrapper are dropped
     * and later setters write into mysrs itself.
     */
    public void setSRS (GeorSpatialReference mysrs) {
        srs = mysrs;
    }

    /**
     * Returns the live wrapped object, not a copy, so changes made to it show through this
     * wrapper's getters.
     */
    public GeorSpatialReference getSRS() {
        return srs;
    }

}
