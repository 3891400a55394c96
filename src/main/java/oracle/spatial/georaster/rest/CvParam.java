/*
 * Parameters for a get-coverage request, read from a streaming JSON parser. fomJSON walks the
 * parser's events to the end and, for each recognised key name, matched without regard to case,
 * calls a setter with the value that follows. The small helpers each advance the parser by one
 * event, check its type and read the value. A key that never appears leaves its field at its
 * default.
 */
package oracle.spatial.georaster.rest;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.util.JsonParser;

/**
 * Get Coverage Params class for parsing JSON input
 */

public class CvParam {

    /**
     * Defaults used when the JSON omits a key: level 0, band 0, no mask, and null for both number
     * arrays, the geometry and the interpolation method.
     */
    private int pyramidLevel = 0;
    private int[] rowNumbers = null;
    private int[] colNumbers = null;
    private JGeometry ptGeom = null;
    private int bandNumber = 0;
    private boolean bitmapMask = false;
    private String interpolationMethod = null;

    /**
     * Only KEY_NAME events are acted on, and each handled key consumes its own value event, so the
     * loop next sees the following key. A key given twice keeps its last value. For example,
     * "BANDNUMBER": 3 sets bandNumber to 3.
     */
    public static CvParam fomJSON(JsonParser parser) throws JsonParser.JsonParsingException {
        CvParam params = new CvParam();
        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            switch (event) {
                case KEY_NAME:
                    String key = parser.getString();
                    if ("pyramidLevel".equalsIgnoreCase(key)) {
                        params.setPyramidLevel(getInt(parser));
                    } else if ("rowNumbers".equalsIgnoreCase(key)) {
                        params.setRowNumbers(getIntArray(parser));
                    } else if ("colNumbers".equalsIgnoreCase(key)) {
                        params.setColNumbers(getIntArray(parser));
                    } else if ("ptGeom".equalsIgnoreCase(key)) {
                        // The parser is moved onto the value before the object is read, just as
                        // the helpers call next() before reading.
                        parser.next();
                        params.setPtGeom(JSONUtil.getJGeometry(parser.readJSONObject()));
                    } else if ("bandNumber".equalsIgnoreCase(key)) {
                        params.setBandNumber(getInt(parser));
                    } else if ("bitmapMask".equalsIgnoreCase(key)) {
                        // Only the literal true sets the mask. false, the string "true" or a
                        // number all give false, and the value event is consumed in every case.
                        params.setBitmapMask((parser.next() == JsonParser.Event.VALUE_TRUE));
                    } else if ("interpolationMethod".equalsIgnoreCase(key)) {
                        params.setInterpolationMethod(getString(parser));
                    }
            }
        }
        return params;
    }

    /**
     * A value of the wrong type throws IllegalStateException rather than JsonParsingException. The
     * message gives the parser's line and column.
     */
    private static int getInt(JsonParser parser) throws JsonParser.JsonParsingException {
        if (parser.next() != JsonParser.Event.VALUE_NUMBER) {
            JsonParser.JsonLocation loc = parser.getLocation();
            throw new IllegalStateException("Number expected at line number:" + loc.getLineNumber() + " column number:" + loc.getColumnNumber());
        }
        return parser.getInt();
    }

    private static int[] getIntArray(JsonParser parser) throws JsonParser.JsonParsingException {
        if (parser.next() != JsonParser.Event.START_ARRAY) {
            JsonParser.JsonLocation loc = parser.getLocation();
            throw new IllegalStateException("Array expected at line number:" + loc.getLineNumber() + " column number:" + loc.getColumnNumber());
        }
        // The parser is positioned just after START_ARRAY when the whole array is read.
        return parser.readIntArray();
    }

    private static String getString(JsonParser parser) throws JsonParser.JsonParsingException {
        if (parser.next() != JsonParser.Event.VALUE_STRING) {
            JsonParser.JsonLocation loc = parser.getLocation();
            throw new IllegalStateException("String expected at line number:" + loc.getLineNumber() + " column number:" + loc.getColumnNumber());
        }
        return parser.getString();
    }

    public void setPyramidLevel(int pyramidLevel) {
        this.pyramidLevel = pyramidLevel;
    }

    public int getPyramidLevel() {
        return this.pyramidLevel;
    }

    public void setRowNumbers(int[] rowNumbers) {
        this.rowNumbers = rowNumbers;
    }

    public int[] getRowNumbers() {
        return this.rowNumbers;
    }

    public void setColNumbers(int[] colNumbers) {
        this.colNumbers = colNumbers;
    }

    public int[] getColNumbers() {
        return this.colNumbers;
    }

    public void setPtGeom(JGeometry ptGeom) {
        this.ptGeom = ptGeom;
    }

    public JGeometry getPtGeom() {
        return this.ptGeom;
    }

    public void setBandNumber(int bandNumber) {
        this.bandNumber = bandNumber;
    }

    public int getBandNumber() {
        return this.bandNumber;
    }

    public void setBitmapMask(boolean bitmapMask) {
        this.bitmapMask = bitmapMask;
    }

    public boolean getBitmapMask() {
        return this.bitmapMask;
    }

    public void setInterpolationMethod(String interpolationMethod) {
        this.interpolationMethod = interpolationMethod;
    }

    public String getInterpolationMethod() {
        return this.interpolationMethod;
    }
}
