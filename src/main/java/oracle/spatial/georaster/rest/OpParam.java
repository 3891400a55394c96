/*
 * Holds the parameters of a single raster operation and fills them from a JSON object in fomJSON,
 * which reads each key case-insensitively and hands its value to the matching setter. Getters
 * return what was stored, and arrays are handed over by reference, not copied. A few setters and
 * getters also normalize values: null band and layer numbers are ignored, nodata is kept as text
 * and read as a boolean, and window and cropArea write one shared field. That field holds either a
 * long[] of at least four entries or a JGeometry. Unknown keys are skipped, including nested
 * objects or arrays.
 */
package oracle.spatial.georaster.rest;

import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.util.JsonParser;

public class OpParam {
    /**
     * -1 is kept when the JSON has no outSRID key, so callers can tell that no output SRID was
     * requested.
     */
    private int outSRID =-1;
    private String resampleParam;
    private int outModelCoordLoc =0;
    private double []outResolutions;
    private String outResolutionUnit;
    private JGeometry referencePoint;
    private String elevationParam;
    private double []bgValues;
    private SdoGeorSrs outSRS;
    private double []dimensionSize;
    private double []translation;
    private double []rotatePt;
    private double []scales;
    /**
     * Boxed so that null means the key was absent, not an angle of zero.
     */
    private Double rotateAngle;
    private double []shear;
    /**
     * Boxed for the same reason as rotateAngle: null means no reflection was given.
     */
    private Integer reflection;
    private String filterParam;
    private double []filterKernel;
    private double[][]inValues;
    private double[][]outValues;
    private double []minValues;
    private double []maxValues;
    private double []means;
    private double []stds;
    private int []rowNumbers;
    private int []colNumbers;
    private JGeometry ptGeom;
    /**
     * Defaults to 0 and keeps its current value when setBandNumber receives null.
     */
    private int bandNumber;
    private boolean bitmapMask;
    private String interpolationMethod;
    private String storageParam;
    private boolean polygonClip;
    private SdoGeoRaster demGeor;
    private String expression;
    private double []rangeArray;
    private double []valueArray;
    /**
     * Kept as the raw string; getNodata turns it into a boolean only when read.
     */
    private String nodata;
    private double nodataValue;
    private String parallelParam;
    /**
     * Holds either a long[] or a JGeometry, written by both setCropArea and setWindow, so the
     * later call wins.
     */
    private Object cropArea;
    private String condition;
    private String []operation;
    private int pyramidLevel;
    private String bandNumbers;
    private String layerNumbers;
    private int layerNumber;
    private SdoGeoRaster geor1;

    public void setOutSRID(int outSRID) {
        this.outSRID = outSRID;
    }

    public int getOutSRID() {
        return outSRID;
    }

    public void setResampleParam(String resampleParam) {
        this.resampleParam = resampleParam;
    }

    public String getResampleParam() {
        return resampleParam;
    }

    /**
     * Returns the text after the first '=' in resampleParam, for example "resampling=BILINEAR"
     * gives "BILINEAR". It returns "nn" when the parameter is null or has no '='. A trailing '='
     * yields an empty string.
     */
    public String getResampleParamVal(){
        if(resampleParam==null)return "nn";
        int idx = resampleParam.indexOf('=');
        if(idx<0)return "nn";
        return resampleParam.substring(idx+1);
    }

    public void setOutModelCoordLoc(int outModelCoordLoc) {
        this.outModelCoordLoc = outModelCoordLoc;
    }

    public int getOutModelCoordLoc() {
        return outModelCoordLoc;
    }

    public void setOutResolutions(double[] outResolutions) {
        this.outResolutions = outResolutions;
    }

    public double[] getOutResolutions() {
        return outResolutions;
    }

    public void setOutResolutionUnit(String outResolutionUnit) {
        this.outResolutionUnit = outResolutionUnit;
    }

    public String getOutResolutionUnit() {
        return outResolutionUnit;
    }

    public void setReferencePoint(JGeometry referencePoint) {
        this.referencePoint = referencePoint;
    }

    public JGeometry getReferencePoint() {
        return referencePoint;
    }

    public void setElevationParam(String elevationParam) {
        this.elevationParam = elevationParam;
    }

    public String getElevationParam() {
        return elevationParam;
    }

    public void setBgValues(double[] bgValues) {
        this.bgValues = bgValues;
    }

    public double[] getBgValues() {
        return bgValues;
    }

    public void setOutSRS(SdoGeorSrs outSRS) {
        this.outSRS = outSRS;
    }

    public SdoGeorSrs getOutSRS() {
        return outSRS;
    }

    public void setDimensionSize(double[] dimensionSize) {
        this.dimensionSize = dimensionSize;
    }

    public double[] getDimensionSize() {
        return dimensionSize;
    }

    public void setTranslation(double[] translation) {
        this.translation = translation;
    }

    public double[] getTranslation() {
        return translation;
    }

    public void setRotatePt(double[] rotatePt) {
        this.rotatePt = rotatePt;
    }

    public double[] getRotatePt() {
        return rotatePt;
    }

    public void setScales(double[] scales) {
        this.scales = scales;
    }

    public double[] getScales() {
        return scales;
    }

    public void setRotateAngle(Double rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public Double getRotateAngle() {
        return rotateAngle;
    }

    public void setShear(double[] shear) {
        this.shear = shear;
    }

    public double[] getShear() {
        return shear;
    }

    public void setReflection(Integer reflection) {
        this.reflection = reflection;
    }

    public Integer getReflection() {
        return reflection;
    }

    public void setFilterParam(String filterParam) {
        this.filterParam = filterParam;
    }

    public String getFilterParam() {
        return filterParam;
    }

    public void setFilterKernel(double[] filterKernel) {
        this.filterKernel = filterKernel;
    }

    public double[] getFilterKernel() {
        return filterKernel;
    }

    public void setInValues(double [][] inValues) {
        this.inValues = inValues;
    }

    public double [][] getInValues() {
        return inValues;
    }

    public void setOutValues(double [][] outValues) {
        this.outValues = outValues;
    }

    public double [][] getOutValues() {
        return outValues;
    }

    public void setMinValues(double[] minValues) {
        this.minValues = minValues;
    }

    public double[] getMinValues() {
        return minValues;
    }

    public void setMaxValues(double[] maxValues) {
        this.maxValues = maxValues;
    }

    public double[] getMaxValues() {
        return maxValues;
    }

    public void setMeans(double[] means) {
        this.means = means;
    }

    public double[] getMeans() {
        return means;
    }

    public void setStds(double[] stds) {
        this.stds = stds;
    }

    public double[] getStds() {
        return stds;
    }

    public void setRowNumbers(int[] rowNumbers) {
        this.rowNumbers = rowNumbers;
    }

    public int[] getRowNumbers() {
        return rowNumbers;
    }

    public void setColNumbers(int[] colNumbers) {
        this.colNumbers = colNumbers;
    }

    public int[] getColNumbers() {
        return colNumbers;
    }

    public void setPtGeom(JGeometry ptGeom) {
        this.ptGeom = ptGeom;
    }

    public JGeometry getPtGeom() {
        return ptGeom;
    }

    public void setBandNumber(Integer value) {
        // A null argument leaves the previous value, 0 by default, in place.
        if(value!=null)this.bandNumber = value;
    }

    public int getBandNumber() {
        return bandNumber;
    }

    public void setLayerNumber(Integer value) {
        // As with setBandNumber, null is ignored rather than unboxed, which would throw.
        if(value!=null) this.layerNumber = value;
    }

    public int getLayerNumber() {
        return layerNumber;
    }

    public void setBitmapMask(boolean bitmapMask) {
        this.bitmapMask = bitmapMask;
    }

    public boolean getBitmapMask() {
        return bitmapMask;
    }

    public void setInterpolationMethod(String interpolationMethod) {
        this.interpolationMethod = interpolationMethod;
    }

    public String getInterpolationMethod() {
        return interpolationMethod;
    }

    public void setStorageParam(String storageParam) {
        this.storageParam = storageParam;
    }

    public String getStorageParam() {
        return storageParam;
    }

    public void setPolygonClip(boolean polygonClip) {
        this.polygonClip = polygonClip;
    }

    public boolean getPolygonClip() {
        return polygonClip;
    }

    public void setDemGeor(SdoGeoRaster demGeor) {
        this.demGeor = demGeor;
    }

    public SdoGeoRaster getDemGeor() {
        return demGeor;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setRangeArray(double[] rangeArray) {
        this.rangeArray = rangeArray;
    }

    public double[] getRangeArray() {
        return rangeArray;
    }

    public void setValueArray(double[] valueArray) {
        this.valueArray = valueArray;
    }

    public double[] getValueArray() {
        return valueArray;
    }

    public void setNodata(String nodata) {
        this.nodata = nodata;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a null, "yes" or "1"
     * reads as false.
     */
    public boolean getNodata() {
        return Boolean.parseBoolean(this.nodata);
    }

    public void setNodataValue(double nodataValue) {
        this.nodataValue = nodataValue;
    }

    public double getNodataValue() {
        return nodataValue;
    }

    public void setParallelParam(String parallelParam) {
        this.parallelParam = parallelParam;
    }

    public String getParallelParam() {
        return parallelParam;
    }

    public void setCropArea(Object cropArea) {
        // A null area is ignored and any earlier window or crop area stays set.
        if(cropArea == null)return;
        if(cropArea instanceof List){
            // A List of numbers is turned into a long[] with longValue, which truncates fractions:
            // [0.9, 2.7, 10, 20] becomes [0, 2, 10, 20]. A non-Number element fails with
            // ClassCastException at the cast in the loop.
            long []longs = new long[((List<Number>) cropArea).size()];
            int j =0;
            for(Number n: (List<Number>)cropArea){
                longs[j++] = n.longValue();
            }
            cropArea = longs;
        }
        // After conversion only long[] and JGeometry are accepted; any other type is rejected with
        // its class name in the message.
        if(!(cropArea instanceof long[]) && !(cropArea instanceof JGeometry)){
            throw new IllegalArgumentException("expected long[] or JGeometry, found:"+cropArea.getClass().getName());
        }
        // An array needs at least four entries: [0, 0, 255, 255] passes and [0, 0, 255] throws.
        // Longer arrays are accepted unchanged.
        if((cropArea instanceof long[]) && ((long[])cropArea).length<4){
            throw new IllegalArgumentException("Crop parameter must have a length of 4");
        }
        this.cropArea = cropArea;
    }
    /**
     * Returns null when the area is a long[] or was never set, so callers can try both typed
     * getters.
     */
    public JGeometry getCropAreaGeometry() {

        if(this.cropArea instanceof JGeometry)
            return (JGeometry)this.cropArea;
        return null;
    }
    /**
     * Returns null when the area is a geometry or unset; the counterpart of getCropAreaGeometry.
     */
    public long[] getCropAreaNumberArray() {

        if(this.cropArea instanceof long[])
            return (long[])this.cropArea;
        return null;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setOperation(String [] operation) {
        this.operation = operation;
    }

    public String [] getOperation() {
        return operation;
    }

    public void setPyramidLevel(int pyramidLevel) {
        this.pyramidLevel = pyramidLevel;
    }

    public int getPyramidLevel() {
        return pyramidLevel;
    }

    public void setBandNumbers(String bandNumbers) {
        this.bandNumbers = bandNumbers;
    }

    public String getBandNumbers() {
        return bandNumbers;
    }

    /**
     * Goes through setCropArea, so a window gets the same null handling, List conversion and type
     * and length checks.
     */
    public void setWindow(Object window) {
        //One parameter for both window and cropArea
        setCropArea(window);
    }

    public Object getWindow() {
        //One parameter for both window and cropArea
        return this.cropArea;
    }

    public void setLayerNumbers(String layerNumbers) {
        this.layerNumbers = layerNumbers;
    }

    public String getLayerNumbers() {
        return layerNumbers;
    }
    public void setGeor1(SdoGeoRaster geor1) {
        this.geor1 = geor1;
    }
    /**
     * Unlike the other getters, this one refuses a missing value and throws IllegalStateException
     * with a sample geor1 object in the message.
     */
    public SdoGeoRaster getGeor1() throws IllegalStateException{
        if(this.geor1==null)
            throw new IllegalStateException("parameter geor1 is missing, provide a geor1 parameters, example: " +
                    "\"geor1\":{\"RDT\":\"RDT_1\",\"RID\":1}");
        return this.geor1;
    }
    
    
    /**
     * Returns a fresh OpParam; a null parser gives one with only the defaults. The parser must sit
     * before an object's opening event. The loop runs while the next event is a key name and stops
     * at the object's end or at any other event. Each branch must leave the parser on the last
     * event of its value, so the next call to next() lands on the following key.
     */
    public static OpParam fomJSON(JsonParser par) throws JsonParser.JsonParsingException {
        OpParam popuc = new OpParam();
        if (par == null) return popuc;
        // Drops the object's opening event so the loop starts at the first key.
        par.next();
        while(par.next() == JsonParser.Event.KEY_NAME){
            String key = par.getString();
            if("outSRID".equalsIgnoreCase(key)){
                // Moves from the key to its value before the value is read; nearly all branches do
                // this first.
                par.next();
                popuc.setOutSRID(par.getInt());
            }else if("resampleParam".equalsIgnoreCase(key)){
                par.next();
                popuc.setResampleParam(par.getString());
            }else if("outModelCoordLoc".equalsIgnoreCase(key)){
                par.next();
                popuc.setOutModelCoordLoc(par.getInt());
            }else if("outResolutions".equalsIgnoreCase(key)){
                par.next();
                double []outResolutions = par.readDoubleArray();
                // Fewer than two resolutions is rejected with IllegalStateException, for example
                // [30] fails and [30, 30] passes.
                if(outResolutions.length<2 )
                    throw new IllegalStateException("Invalid outResolutions");
                popuc.setOutResolutions(outResolutions);
            }else if("outResolutionUnit".equalsIgnoreCase(key)){
                par.next();
                popuc.setOutResolutionUnit(par.getString());
            }else if("elevationParam".equalsIgnoreCase(key)){
                par.next();
                popuc.setElevationParam(par.getString());
            }else if("bgValues".equalsIgnoreCase(key)){
                par.next();
                popuc.setBgValues(par.readDoubleArray());
            }else if("dimensionSize".equalsIgnoreCase(key)){
                par.next();
                popuc.setDimensionSize(par.readDoubleArray());
            }else if("translation".equalsIgnoreCase(key)){
                par.next();
                popuc.setTranslation(par.readDoubleArray());
            }else if("rotatePt".equalsIgnoreCase(key)){
                par.next();
                popuc.setRotatePt(par.readDoubleArray());
            }else if("scales".equalsIgnoreCase(key)){
                par.next();
                popuc.setScales(par.readDoubleArray());
            }else if("rotateAngle".equalsIgnoreCase(key)){
                par.next();
                popuc.setRotateAngle(par.getDouble());
            }else if("shear".equalsIgnoreCase(key)){
                par.next();
                popuc.setShear(par.readDoubleArray());
            }else if("reflection".equalsIgnoreCase(key)){
                par.next();
                popuc.setReflection(par.getInt());
            }else if("filterParam".equalsIgnoreCase(key)){
                par.next();
                popuc.setFilterParam(par.getString());
            }else if("filterKernel".equalsIgnoreCase(key)){
                par.next();
                popuc.setFilterKernel(par.readDoubleArray());
            }else if("inValues".equalsIgnoreCase(key)){
                par.next();
                popuc.setInValues(par.readArrayOfDoubleArray());
            }else if("outValues".equalsIgnoreCase(key)){
                par.next();
                popuc.setOutValues(par.readArrayOfDoubleArray());
            }else if("minValues".equalsIgnoreCase(key)){
                par.next();
                popuc.setMinValues(par.readDoubleArray());
            }else if("maxValues".equalsIgnoreCase(key)){
                par.next();
                popuc.setMaxValues(par.readDoubleArray());
            }else if("means".equalsIgnoreCase(key)){
                par.next();
                popuc.setMeans(par.readDoubleArray());
            }else if("stds".equalsIgnoreCase(key)){
                par.next();
                popuc.setStds(par.readDoubleArray());
            }else if("rowNumbers".equalsIgnoreCase(key)){
                par.next();
                popuc.setRowNumbers(par.readIntArray());
            }else if("colNumbers".equalsIgnoreCase(key)){
                par.next();
                popuc.setColNumbers(par.readIntArray());
            }else if("bandNumber".equalsIgnoreCase(key)){
                par.next();
                popuc.setBandNumber(par.getInt());
            }else if("layerNumber".equalsIgnoreCase(key)){
                par.next();
                popuc.setLayerNumber(par.getInt());
            }else if("bitmapMask".equalsIgnoreCase(key)){
                // Here next() both advances and decides the value: only a JSON true gives true,
                // while false, null or the string "true" give false.
                popuc.setBitmapMask(par.next() == JsonParser.Event.VALUE_TRUE);
            }else if("interpolationMethod".equalsIgnoreCase(key)){
                par.next();
                popuc.setInterpolationMethod(par.getString());
            }else if("ptGeom".equalsIgnoreCase(key)){
                par.next();
                popuc.setPtGeom(JSONUtil.getJGeometry(par.readJSONObject()));
            }else if("storageParam".equalsIgnoreCase(key)){
                par.next();
                popuc.setStorageParam(par.getString());
            }else if("polygonClip".equalsIgnoreCase(key)){
                popuc.setPolygonClip(par.next() == JsonParser.Event.VALUE_TRUE);
            }else if("dem".equalsIgnoreCase(key)){
                // No next() comes first; the parser is passed while still positioned at the key,
                // and getSdoGeoRaster reads the value from there.
                popuc.setDemGeor(JSONUtil.getSdoGeoRaster(par));
            }else if("referencePoint".equalsIgnoreCase(key)){
                par.next();
                popuc.setReferencePoint(JSONUtil.getJGeometry(par.readJSONObject()));
            }else if("outSRS".equalsIgnoreCase(key)){
                par.next();
                // Any exception from SdoGeorSrs.fomJSON is rethrown as IllegalStateException,
                // keeping its message and cause, so callers see one exception type.
                try {
                    popuc.setOutSRS(SdoGeorSrs.fomJSON(par));
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.getMessage(),ex);
                }
            } else if("expression".equalsIgnoreCase(key)){
                par.next();
                popuc.setExpression(par.getString());
            }else if("rangeArray".equalsIgnoreCase(key)) {
                par.next();
                popuc.setRangeArray(par.readDoubleArray());
            }else if("valueArray".equalsIgnoreCase(key)){
                par.next();
                popuc.setValueArray(par.readDoubleArray());
            }else if("nodata".equalsIgnoreCase(key)){
                par.next();
                // Read as text and kept that way; getNodata later turns it into a boolean.
                popuc.setNodata(par.getString());
            }else if("nodataValue".equalsIgnoreCase(key)){
                par.next();
                popuc.setNodataValue(par.getDouble());
            }else if("parallelParam".equalsIgnoreCase(key)){
                par.next();
                popuc.setParallelParam(par.getString());
            }else if("condition".equalsIgnoreCase(key)){
                par.next();
                popuc.setCondition(par.getString());
            }else if("operation".equalsIgnoreCase(key)){
                par.next();
                popuc.setOperation(par.readStringArray());
            }else if("pyramidLevel".equalsIgnoreCase(key)){
                par.next();
                popuc.setPyramidLevel(par.getInt());
            }else if("bandNumbers".equalsIgnoreCase(key)){
                par.next();
                popuc.setBandNumbers(par.getString());
            }else if("window".equalsIgnoreCase(key)||"inWindow".equalsIgnoreCase(key)){
                // "window" and "inWindow" are treated alike. An array is read as longs, and any
                // other value is read as an object and turned into a geometry. Both go through
                // setWindow and so through the checks in setCropArea.
                if(par.next()==JsonParser.Event.START_ARRAY)
                    popuc.setWindow(par.readLongArray());
                else
                    popuc.setWindow(JSONUtil.getJGeometry(par.readJSONObject()));
            }else if("layerNumbers".equalsIgnoreCase(key)){
                par.next();
                popuc.setLayerNumbers(par.getString());
            }else if("cropArea".equalsIgnoreCase(key)){
                // Same handling as window. Whichever of window, inWindow or cropArea comes last in
                // the JSON sets the shared field.
                if(par.next() == JsonParser.Event.START_ARRAY)
                    popuc.setCropArea(par.readLongArray());
                else{
                    popuc.setCropArea(JSONUtil.getJGeometry(par.readJSONObject()));
                }
            }else if("geor1".equalsIgnoreCase(key)){
                // As with "dem", the parser is handed over without first moving to the value.
                popuc.setGeor1(JSONUtil.getSdoGeoRaster(par));
            }else{
                // Any other key's value is passed over, a nested object or array included.
                JsonParser.Event value = par.next();
                // A scalar value needs nothing more than the next() above; objects and arrays are
                // read through to their end so that the nesting stays in step.
                if(value == JsonParser.Event.START_OBJECT)
                    par.readJSONObject();
                else if(value == JsonParser.Event.START_ARRAY)
                    par.readJSONArray();
            }
        }
        // Keys repeated in the JSON overwrite earlier values, so the last occurrence wins.
        return popuc;
    }
}
