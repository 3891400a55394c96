/*
 * Writes an SdoGeorSrs as a pretty-printed JSON object for Jackson, reading each value back
 * through the wrapper's getters. Keys go out in a fixed order under the same names fomJSON reads.
 * Most values are written as numbers, or as an explicit null when the getter returns null, so each
 * key appears even when unset. The exceptions are the three flags, written as the strings "true"
 * or "false", the SRID, written as 0 when null, and coordLocation, mapped to 0 or 1. The object
 * ends with a GCP key that fomJSON does not recognise.
 */
package oracle.spatial.georaster.rest;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

public class SdoGeorSrsSerializer  extends StdSerializer<SdoGeorSrs> {

    public SdoGeorSrsSerializer () {
	this (null);
    }

    public SdoGeorSrsSerializer (Class<SdoGeorSrs> t) {
	super (t);
    }

    /**
     * Writes one complete object per call, unless coordLocation holds an unexpected string, in
     * which case the IOException leaves the generator with a partly written object.
     */
    @Override
    public void serialize (SdoGeorSrs value, JsonGenerator generator,
			   SerializerProvider serializers) throws IOException,
								  JsonProcessingException {
        // Switches the passed-in generator to Jackson's default pretty printer, so this object and
        // anything the generator writes after it come out indented across lines.
        generator.useDefaultPrettyPrinter();
	generator.writeStartObject();

        Boolean yoM = value.isReferenced();

        if ( yoM == null) {
            generator.writeNullField ("isReferenced");
        }

        else {
            // Flags go out as the quoted strings "true" or "false" rather than as JSON booleans.
            generator.writeStringField ("isReferenced", yoM.toString());
        }

        yoM = value.isRectified();

        if ( yoM == null) {
            generator.writeNullField ("isRectified");
        }

        else {
            generator.writeStringField ("isRectified", yoM.toString());
        }

        yoM = value.isOrthoRectified();

        if ( yoM == null) {
            generator.writeNullField ("isOrthoRectified");
        }

        else {
            generator.writeStringField ("isOrthoRectified", yoM.toString());
        }

        Integer srid = value.getModelSRID();

        if ( srid == null) {
            // A missing SRID is written as 0 rather than null, so a reader cannot tell an unset
            // SRID from an SRID of 0.
            generator.writeNumberField ("srid", 0);
        }

        else {
            generator.writeNumberField ("srid", srid);
        }

        Double[] allSpatialRes = value.getSpatialResolutions();

        if ( allSpatialRes == null) {
            generator.writeNullField ("spatialResolution");
        }

        else {
            generator.writeArrayFieldStart("spatialResolution");

            // Null slots are skipped rather than written as null, e.g. {10.0, 10.0, null, null}
            // becomes [10.0, 10.0], the two-element minimum fomJSON accepts.
            for ( int arrloop = 0; arrloop < allSpatialRes.length; arrloop++) {
               if ( allSpatialRes[arrloop] != null) {
                  generator.writeNumber(allSpatialRes[arrloop]);
               }
            }

            generator.writeEndArray();
        }

        Double dI = value.getSpatialTolerance();

        if ( dI == null) {
            generator.writeNullField ("spatialTolerance");
        }

        else {
            generator.writeNumberField ("spatialTolerance", dI);
        }

        String strI = value.getModelCoordinateLocation();

        if ( strI == null) {
            generator.writeNullField ("coordLocation");
        }

        else {
            // Inverse of fomJSON's mapping: CENTER is written as 0 and UPPERLEFT as 1, compared
            // ignoring case.
            if ( strI.equalsIgnoreCase("CENTER")) {
                generator.writeNumberField ("coordLocation", 0);
            }

            else if ( strI.equalsIgnoreCase("UPPERLEFT")) {
                generator.writeNumberField ("coordLocation", 1);
            }

            else {
                // Thrown mid-object, after the earlier fields have already gone to the generator.
                throw new IOException("Invalid CoordLocation Value: " + strI);
            }
        }

        // The remaining scalars follow one pattern: a number when set, otherwise an explicit null,
        // so the key is present either way.
        dI = value.getRowOff();

        if ( dI == null) {
            generator.writeNullField ("rowOff");
        }

        else {
            generator.writeNumberField ("rowOff", dI);
        }

        dI = value.getColumnOff();

        if ( dI == null) {
            generator.writeNullField ("columnOff");
        }

        else {
            generator.writeNumberField ("columnOff", dI);
        }

        dI = value.getXOff();

        if ( dI == null) {
            generator.writeNullField ("xOff");
        }

        else {
            generator.writeNumberField ("xOff", dI);
        }

        dI = value.getYOff();

        if ( dI == null) {
            generator.writeNullField ("yOff");
        }

        else {
            generator.writeNumberField ("yOff", dI);
        }

        dI = value.getZOff();

        if ( dI == null) {
            generator.writeNullField ("zOff");
        }

        else {
            generator.writeNumberField ("zOff", dI);
        }

        dI = value.getRowScale();

        if ( dI == null) {
            generator.writeNullField ("rowScale");
        }

        else {
            generator.writeNumberField ("rowScale", dI);
        }

        dI = value.getColumnScale();

        if ( dI == null) {
            generator.writeNullField ("columnScale");
        }

        else {
            generator.writeNumberField ("columnScale", dI);
        }

        dI = value.getXScale();

        if ( dI == null) {
            generator.writeNullField ("xScale");
        }

        else {
            generator.writeNumberField ("xScale", dI);
        }

        dI = value.getYScale();

        if ( dI == null) {
            generator.writeNullField ("yScale");
        }

        else {
            generator.writeNumberField ("yScale", dI);
        }

        dI = value.getZScale();

        if ( dI == null) {
            generator.writeNullField ("zScale");
        }

        else {
            generator.writeNumberField ("zScale", dI);
        }

        dI = value.getRowRMS();

        if ( dI == null) {
            generator.writeNullField ("rowRMS");
        }

        else {
            generator.writeNumberField ("rowRMS", dI);
        }

        dI = value.getColumnRMS();

        if ( dI == null) {
            generator.writeNullField ("columnRMS");
        }

        else {
            generator.writeNumberField ("columnRMS", dI);
        }

        dI = value.getTotalRMS();

        if ( dI == null) {
            generator.writeNullField ("totalRMS");
        }

        else {
            generator.writeNumberField ("totalRMS", dI);
        }

        Double[] numI = value.getRowNumerator();

        if ( numI == null) {
            generator.writeNullField ("rowNumerator");
        }

        else {
            // Every element of the getter's array is written in order with no null filtering,
            // unlike spatialResolution above.
            generator.writeArrayFieldStart("rowNumerator");

            for ( int arrloop = 0; arrloop < numI.length; arrloop++) {
               generator.writeNumber(numI[arrloop]);
            }

            generator.writeEndArray();
        }

        Double[] denI = value.getRowDenominator();

        if ( denI == null) {
            generator.writeNullField ("rowDenominator");
        }

        else {
            generator.writeArrayFieldStart("rowDenominator");

            for ( int arrloop = 0; arrloop < denI.length; arrloop++) {
               generator.writeNumber(denI[arrloop]);
            }

            generator.writeEndArray();
        }

        numI = value.getColNumerator();

        if ( numI == null) {
            generator.writeNullField ("columnNumerator");
        }

        else {
            generator.writeArrayFieldStart("columnNumerator");

            for ( int arrloop = 0; arrloop < numI.length; arrloop++) {
               generator.writeNumber(numI[arrloop]);
            }

            generator.writeEndArray();
        }

        denI = value.getColDenominator();

        if ( denI == null) {
            generator.writeNullField ("columnDenominator");
        }

        else {
            generator.writeArrayFieldStart("columnDenominator");

            for ( int arrloop = 0; arrloop < denI.length; arrloop++) {
               generator.writeNumber(denI[arrloop]);
            }

            generator.writeEndArray();
        }

        dI = value.getXRMS();

        if ( dI == null) {
            generator.writeNullField ("xRMS");
        }

        else {
            generator.writeNumberField ("xRMS", dI);
        }

        dI = value.getYRMS();

        if ( dI == null) {
            generator.writeNullField ("yRMS");
        }

        else {
            generator.writeNumberField ("yRMS", dI);
        }

        dI = value.getZRMS();

        if ( dI == null) {
            generator.writeNullField ("zRMS");
        }

        else {
            generator.writeNumberField ("zRMS", dI);
        }

        dI = value.getModelTotalRMS();

        if ( dI == null) {
            generator.writeNullField ("modelTotalRMS");
        }

        else {
            generator.writeNumberField ("modelTotalRMS", dI);
        }

        // the GCP georeference model is always written as null
        generator.writeNullField("GCPgeoreferneceModel");

	// Closes the object opened at the start; reached only when coordLocation held CENTER,
	// UPPERLEFT or null.
	generator.writeEndObject();
    }
}
