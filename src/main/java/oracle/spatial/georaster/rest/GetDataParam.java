/*
 * Parses the JSON body of a raster data request into two option groups, raster operations and
 * rendering options, each built by its own static fomJSON reader over one shared streaming
 * JsonParser. The top-level reader hands the parser to the nested readers, and each of them
 * consumes the events of its own object, so the parser position is the state they all share.
 * Rendering options hold an interpolation-method string checked against a fixed set, plus optional
 * colormap, grayscale, nodata-mapping and mask arrays. Each of these arrays is built from an array
 * of flat JSON objects, where a missing key defaults to zero and unknown keys are skipped.
 */
package oracle.spatial.georaster.rest;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.util.JsonParser;

public class GetDataParam {
    RenderOps renderOps;
    RasterOps rasterOps;

    /**
     * Both groups start as fresh empty objects, so a request that omits either key still yields
     * non-null getters.
     */
    public GetDataParam() {
        renderOps = new RenderOps();
        rasterOps = new RasterOps();
    }

    public GetDataParam(RenderOps rps, RasterOps rop) {
        renderOps = rps;
        rasterOps = rop;
    }

    /**
     * A null parser yields default settings. Otherwise the first event must open an object.
     */
    public static GetDataParam fomJSON(JsonParser json) throws SdoGeorRS.GeorRestException, JsonParser.JsonParsingException {
        GetDataParam gdp = new GetDataParam();
        if (json == null)
            return gdp;
        JsonParser.Event event = json.next();
        // A body that does not start with an object gives null, which is different from the empty
        // default returned for a null parser.
        if (JsonParser.Event.START_OBJECT != event)
            return null;

        // The loop runs until the parser is exhausted rather than stopping at the closing brace.
        // Events other than keys are ignored here.
        while (json.hasNext()) {
            event = json.next();
            switch (event) {
                case KEY_NAME:
                    String key = json.getString();
                    // Keys at this level are matched case-insensitively. Each nested reader is
                    // handed the parser positioned just after its key and reads the whole nested
                    // object itself.
                    if ("rasterOps".equalsIgnoreCase(key))
                        gdp.setRasterOps(RasterOps.fomJSON(json));
                    else if ("renderOps".equalsIgnoreCase(key))
                        gdp.setRenderOps(RenderOps.fomJSON(json));
                    break;
            }
        }
        return gdp;
    }


    public RenderOps getRenderOps() {
        return renderOps;
    }

    public void setRenderOps(RenderOps renderOps) {
        this.renderOps = renderOps;
    }

    public RasterOps getRasterOps() {
        return rasterOps;
    }

    public void setRasterOps(RasterOps rasterOps) {
        this.rasterOps = rasterOps;
    }

    /**
     * Holds the name of a raster operation and its parameters as read from the "rasterOps" object.
     */
    public static class RasterOps {
        private String opName = null;
        /**
         * opParam starts as an empty OpParam, so it is non-null even when the JSON has no
         * "opParam" key. opName stays null in that case.
         */
        private OpParam opParam = new OpParam();

        public void setOpName(String opName) {
            this.opName = opName;
        }

        /**
         * Returns null when the value is not an object. It stops at the first END_OBJECT it reads,
         * which leaves the parser just past this object for the caller.
         */
        public static RasterOps fomJSON(JsonParser json) throws JsonParser.JsonParsingException {
            RasterOps rp = new RasterOps();
            JsonParser.Event event = json.next();
            if (JsonParser.Event.START_OBJECT != event) {
                return null;
            }
            boolean eno = true;
            while (eno) {
                event = json.next();
                switch (event) {
                    case KEY_NAME:
                        String key = json.getString();
                        // After the key, next() moves onto the value event so that getString reads
                        // the name. The "opParam" value is parsed by OpParam's own reader,
                        // starting from the same parser position.
                        if ("opName".equalsIgnoreCase(key)) {
                            json.next();
                            rp.setOpName(json.getString());
                        } else if ("opParam".equalsIgnoreCase(key))
                            rp.setOpParam(OpParam.fomJSON(json));
                        break;
                    case END_OBJECT:
                        eno = false;
                        break;
                }
            }
            return rp;
        }

        public String getOpName() {
            return opName;
        }

        public void setOpParam(OpParam opParam) {
            this.opParam = opParam;
        }

        public OpParam getOpParam() {
            return opParam;
        }
    }

    /**
     * Rendering options: an interpolation method with its numeric type, plus optional colormap,
     * grayscale, nodata-mapping and mask tables. Each table stays null unless its key appears.
     */
    public static class RenderOps {
        private String ipMethod;
        private GeorColormap colorMap;
        private GeorGrayscale grayScale;
        private GeoRasterImage.NodataMapping[] nodataMapping;
        /**
         * Stays 0 until a recognised IPMethod is set. validateIPMethod assigns 2 to 5.
         */
        private int ipType = 0;
        private Mask[] mask;


        /**
         * Unlike RasterOps, a value that is not an object returns an empty RenderOps rather than
         * null. The loop ends at this object's END_OBJECT.
         */
        public static RenderOps fomJSON(JsonParser json) throws SdoGeorRS.GeorRestException, JsonParser.JsonParsingException {
            JsonParser.Event event;
            RenderOps ro = new RenderOps();
            event = json.next();
            if (event != JsonParser.Event.START_OBJECT)
                return ro;
            boolean eno = true;
            while (eno) {
                event = json.next();
                switch (event) {
                    case KEY_NAME:
                        String key = json.getString();
                        // Routed through the setter so the name is validated. An unknown method
                        // aborts parsing with a 400 exception.
                        if ("IPMethod".equalsIgnoreCase(key)) {
                            json.next();
                            ro.setIpMethod(json.getString());
                        } else if ("colorMap".equalsIgnoreCase(key)) {
                            // The value must be an array, otherwise a 400 is thrown. Each element
                            // becomes one GeorColormapEntry.
                            event = json.next();
                            if (event != JsonParser.Event.START_ARRAY) {
                                throw new SdoGeorRS.GeorRestException(400, "colorMap value must be array of entries");
                            }
                            ArrayList<GeorColormapEntry> entries = new ArrayList<GeorColormapEntry>();
                            // each array element is an object; next() consumes its START_OBJECT
                            while (json.next() != JsonParser.Event.END_ARRAY) {
                                // Each element starts from these defaults. For example,
                                // {"value":10,"red":255} gives value 10, red 255, green 0, blue 0
                                // and a null alpha.
                                double value = 0;
                                int red = 0, green = 0, blue = 0;
                                Double alpha = null;
                                // Reads key/value pairs until the first non-key event, which is
                                // the element's END_OBJECT. Unlike the outer keys, these names are
                                // case-sensitive.
                                while (json.next() == JsonParser.Event.KEY_NAME) {
                                    switch (json.getString()) {
                                        case "value":
                                            json.next();
                                            value = json.getDouble();
                                            break;
                                        case "red":
                                            json.next();
                                            red = json.getInt();
                                            break;
                                        case "green":
                                            json.next();
                                            green = json.getInt();
                                            break;
                                        case "blue":
                                            json.next();
                                            blue = json.getInt();
                                            break;
                                        case "alpha":
                                            json.next();
                                            alpha = json.getDouble();
                                            break;
                                        default:
                                            // An unrecognised key has its whole value consumed,
                                            // even a nested one, so that the next event read is
                                            // again a key or the end of the element.
                                            skipValue(json);
                                    }
                                }
                                entries.add(new GeorColormapEntry(value, red, green, blue, alpha));
                            }
                            // An empty array still creates a colormap, with zero entries. A
                            // repeated colorMap key replaces the earlier one.
                            ro.colorMap = new GeorColormap();
                            ro.colorMap.setColormapEntries(entries.toArray(new GeorColormapEntry[entries.size()]));
                        } else if ("grayScale".equalsIgnoreCase(key)) {
                            event = json.next();
                            if (event != JsonParser.Event.START_ARRAY) {
                                throw new SdoGeorRS.GeorRestException(400, "grayScale value must be array of entries");
                            }
                            ArrayList<GeorGrayscaleEntry> entries = new ArrayList<GeorGrayscaleEntry>();
                            // Same element scheme as colorMap: each element gives one grayscale
                            // entry, and missing value or gray default to 0.
                            while (json.next() != JsonParser.Event.END_ARRAY) {
                                double value = 0;
                                int gray = 0;
                                while (json.next() == JsonParser.Event.KEY_NAME) {
                                    switch (json.getString()) {
                                        case "value":
                                            json.next();
                                            value = json.getDouble();
                                            break;
                                        case "gray":
                                            json.next();
                                            gray = json.getInt();
                                            break;
                                        default:
                                            skipValue(json);
                                    }
                                }
                                entries.add(new GeorGrayscaleEntry(value, gray));
                            }
                            ro.grayScale = new GeorGrayscale();
                            ro.grayScale.setGrayscale(entries.toArray(new GeorGrayscaleEntry[entries.size()]));
                        }else if ("nodataMapping".equalsIgnoreCase(key)) {
                            event = json.next();
                            if (event != JsonParser.Event.START_ARRAY) {
                                throw new SdoGeorRS.GeorRestException(400, "nodataMapping value must be array of entries");
                            }
                            ArrayList<GeoRasterImage.NodataMapping> entries = new ArrayList<>();
                            // Each element describes a value range, startValue to endValue, and
                            // its replacement newValue or transparency. All numeric fields default
                            // to 0.
                            while (json.next() != JsonParser.Event.END_ARRAY) {
                                double startValue = 0;
                                double endValue =0;
                                double newValue=0;
                                boolean isTransparent = false;
                                while (json.next() == JsonParser.Event.KEY_NAME) {
                                    switch (json.getString()) {
                                        case "startValue":
                                            json.next();
                                            startValue = json.getDouble();
                                            break;
                                        case "endValue":
                                            json.next();
                                            endValue = json.getDouble();
                                            break;
                                        case "newValue":
                                            json.next();
                                            newValue = json.getDouble();
                                            break;
                                        case "isTransparent":
                                            // The flag is true only when the value event is
                                            // VALUE_TRUE. false, a number or the string "true" all
                                            // give false.
                                            isTransparent = json.next()==JsonParser.Event.VALUE_TRUE;
                                        break;
                                        default:
                                            skipValue(json);
                                    }
                                }
                                entries.add(new GeoRasterImage.NodataMapping(startValue,endValue,newValue,isTransparent));
                            }
                            ro.nodataMapping = entries.toArray(new GeoRasterImage.NodataMapping[entries.size()]);
                        }else if ("mask".equalsIgnoreCase(key)) {
                            // Each array element becomes one Mask. Its layerNumber, zeroMapping
                            // and oneMapping keys default to 0 when absent.
                            event = json.next();
                            if (event != JsonParser.Event.START_ARRAY) {
                                throw new SdoGeorRS.GeorRestException(400, "mask value must be array of entries");
                            }
                            ArrayList<Mask> entries = new ArrayList<Mask>();
                            while (json.next() != JsonParser.Event.END_ARRAY) {
                                int layerNumber = 0;
                                int zeroMapping = 0;
                                int oneMapping = 0;
                                while (json.next() == JsonParser.Event.KEY_NAME) {
                                    switch (json.getString()) {
                                        case "layerNumber":
                                            json.next();
                                            layerNumber = json.getInt();
                                            break;
                                        case "zeroMapping":
                                            json.next();
                                            zeroMapping = json.getInt();
                                            break;
                                        case "oneMapping":
                                            json.next();
                                            oneMapping = json.getInt();
                                            break;
                                        default:
                                            skipValue(json);
                                    }
                                }
                                entries.add(new Mask(layerNumber, zeroMapping, oneMapping));
                            }
                            ro.mask = entries.toArray(new Mask[entries.size()]);
                        }
                        break;
                    case END_OBJECT:
                        eno = false;
                        break;
                }
            }

            return ro;
        }

        /**
         * Consumes exactly one JSON value. A scalar reads one event and leaves depth at 0. For
         * [1,{"a":2}] the depth goes 1, 2, 1, 0 and stops after the closing bracket.
         */
        private static void skipValue(JsonParser json) throws JsonParser.JsonParsingException {
            int depth = 0;
            do {
                JsonParser.Event e = json.next();
                if (e == JsonParser.Event.START_OBJECT || e == JsonParser.Event.START_ARRAY)
                    depth++;
                else if (e == JsonParser.Event.END_OBJECT || e == JsonParser.Event.END_ARRAY)
                    depth--;
            } while (depth > 0);
        }

        /**
         * The getters return the stored arrays themselves, so changes made by a caller affect this
         * object.
         */
        public Mask[] getMask() {
            return mask;
        }

        public void setMask(Mask[] mask) {
            this.mask = mask;
        }

        public GeorColormap getColorMap() {
            return colorMap;
        }

        public GeorGrayscale getGrayScale() {
            return grayScale;
        }

        public GeoRasterImage.NodataMapping[] getNodataMapping()
        {
            return nodataMapping;
        }

        public String getIpMethod() {
            return ipMethod;
        }

        /**
         * Stores the canonical spelling, not the caller's text, and updates ipType as a side
         * effect. A null name stores null and leaves ipType as it was.
         */
        public void setIpMethod(String ipMethod) throws SdoGeorRS.GeorRestException {
            this.ipMethod = validateIPMethod(ipMethod);
        }

        public int getIPType() {
            return ipType;
        }

        /**
         * Matching is case-insensitive, and the result is one fixed spelling. For example,
         * "STRETCH" returns "stretch" and sets ipType to 2, while "EQUALIZE" gives "equalize" and
         * 5. Any other non-null name throws a 400 listing the four accepted names.
         */
        private String validateIPMethod(String ipMethod) throws SdoGeorRS.GeorRestException {
            String ipm = null;
            if (ipMethod == null) return null;
            if ("stretch".equalsIgnoreCase(ipMethod)) {
                ipType = 2;
                ipm = "stretch";
            } else if ("piecewiseStretch".equalsIgnoreCase(ipMethod)) {
                ipType = 3;
                ipm = "piecewiseStretch";
            } else if ("normalize".equalsIgnoreCase(ipMethod)) {
                ipType = 4;
                ipm = "normalize";
            } else if ("equalize".equalsIgnoreCase(ipMethod)) {
                ipType = 5;
                ipm = "equalize";
            } else
                throw new SdoGeorRS.GeorRestException(400, "valid IPMethod are stretch, piecewiseStretch, normalize and equalize");

            return ipm;
        }

        /**
         * One mask layer setting: the layer number and the two int values read from zeroMapping
         * and oneMapping.
         */
        public static class Mask {
            private int layerNo;
            private int zeroMapping;
            private int oneMapping;

            public Mask(int layerNo, int zeroMapping, int oneMapping) {
                this.layerNo = layerNo;
                this.zeroMapping = zeroMapping;
                this.oneMapping = oneMapping;
            }

            public int getLayerNo() {
                return layerNo;
            }

            public int getZeroMapping() {
                return zeroMapping;
            }

            public int getOneMapping() {
                return oneMapping;
            }
        }
    }
}
