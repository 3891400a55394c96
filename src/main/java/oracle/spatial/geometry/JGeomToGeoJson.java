/*
 * Serializes JGeometry objects and plain Java values into GeoJSON text by appending to a
 * caller-supplied StringBuilder, with overloads that create the builder and return its string.
 * Geometry conversion picks a per-type writer from the geometry type. Each writer walks the
 * element-info triplets (start offset, element type, interpretation) over the flat ordinate array
 * and hands each run of vertices to a shared ring writer. Features nest a geometry and a
 * properties object built from the name/value writers. The collection header writes only inner
 * fields, so the caller supplies the surrounding braces and everything after them. Numbers go
 * through a DecimalFormat, which defaults to one lazily built US-locale format shared by all
 * calls.
 */
package oracle.spatial.geometry;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every method is static; apart from the cached default format, nothing is kept between calls, and
 * output goes only to the builder given or created.
 */
public class JGeomToGeoJson {
    private static final String F_FEAT_GEOMETRIES = "geometries"; // geometry collections only
    
    /**
     * JSON text for an empty string; asSimpleValue writes it for a null value, so null properties
     * appear as "" rather than as JSON null.
     */
    public static final String EMPTY_STR = "\"\"";
    public static final String F_FEATCOLL_TYPE = "type";
    public static final String F_FEATCOLL_NAME = "collectionName";
    public static final String F_FEATCOLL_CR = "copyright";
    public static final String F_FEATCOLL_SRS = "srs";
    public static final String F_FEATCOLL_GEODETIC = "geodetic";
    public static final String F_FEATCOLL_BBOX = "bbox";
    public static final String F_FEATCOLL_ATTR_NAMES = "attr_names";
    public static final String F_FEATCOLL_ATTR_TYPES = "attr_types";
    public static final String F_FEATCOLL_FEATURES = "features";
    public static final String F_FEAT_TYPE = "type";
    public static final String F_FEAT_ID = "_id";
    public static final String F_FEAT_GEOMETRY = "geometry";
    public static final String F_FEAT_PROPS = "properties";
    public static final String F_GEOM_TYPE = "type";
    public static final String F_GEOM_COORDS = "coordinates";
    public static final String V_FEATCOLL_TYPE = "FeatureCollection";
    private static final String V_FEATCOLL_CR = "Copyright (c) 2014, 2015, Example Corp and/or its affiliates. All rights reserved.";
    public static final String V_FEAT_TYPE_FEAT = "Feature";
    public static final String V_GEOM_TYPE_POINT = "Point";
    public static final String V_GEOM_TYPE_MULTIPOINT = "MultiPoint";
    public static final String V_GEOM_TYPE_LINE = "LineString";
    public static final String V_GEOM_TYPE_MULTILINE = "MultiLineString";
    public static final String V_GEOM_TYPE_POLYGON = "Polygon";
    public static final String V_GEOM_TYPE_MULTIPOLYGON = "MultiPolygon";
    public static final String V_GEOM_TYPE_GEOMETRYCOLLECTION = "GeometryCollection";
    private static final String[] EMPTY_STR_ARRAY = {};

    
    // Cache the default decimal format - not thread safe
    private static DecimalFormat defaultDecimalFormat = null;
    
    /**
     * Default format for decimal values, with at most 10 fraction digits
     * 
     * @return a default decimal format
     */
    private static DecimalFormat getDefaultDecimalFormat() {
        // Built on first use and then reused. The pattern has no grouping separator, and the US
        // locale fixes '.' as the decimal separator, so the output stays valid JSON numbers. With
        // at most 10 fraction digits, 1.23456789012 formats as 1.2345678901 and 5.0 as 5.
        if (defaultDecimalFormat == null) {
            defaultDecimalFormat = decimalFormat(Locale.US, "#.################", 10);
        }
        return defaultDecimalFormat;
    }

    /**
     * Only the collection header uses this, to put each header field on its own line.
     */
    private static void appendLineBreak(StringBuilder sb) {
       sb.append("\n");
    }
    
    
    
// FEATURE COLLECTION
    
    
    // GeoJson FeatureCollection header
    public static String genFeatureCollectionHeader(String noNameMetaData, int srid, boolean isDimensional, double[] box, Map<String,String> attrs) {
        // Goes through the overload chain with a null format, so numbers use the shared default
        // format.
        StringBuilder sb = new StringBuilder();
        genFeatureCollectionHeader(noNameMetaData, srid, isDimensional, box, attrs, sb);
        return sb.toString();
    }
    
    public static void genFeatureCollectionHeader(String noNameMetaData, int srid, boolean isDimensional, double[] box, Map<String,String> attrs, StringBuilder sb) {
        genFeatureCollectionHeader(noNameMetaData, srid, isDimensional, box, attrs, sb, null);
    }

    public static void genFeatureCollectionHeader(String noNameMetaData, int srid, boolean isDimensional, double[] box, Map<String,String> attrs, StringBuilder sb, DecimalFormat df) {
        if (df == null) {
            df = getDefaultDecimalFormat();
        }
        asFieldName(F_FEATCOLL_TYPE, sb);
        asText(V_FEATCOLL_TYPE, sb);
        if (noNameMetaData != null) {
            sb.append(",");
            appendLineBreak(sb);
            asFieldName(F_FEATCOLL_NAME, sb);
            asText(noNameMetaData, sb);
        }
        sb.append(",");
        appendLineBreak(sb);
        asFieldName(F_FEATCOLL_CR, sb);
        asText(V_FEATCOLL_CR, sb);
        sb.append(",");
        appendLineBreak(sb);
        asFieldName(F_FEATCOLL_SRS, sb);
        // The srid is boxed to an Integer, and asSimpleValue writes it with toString, so 100
        // appears as 100 without going through the decimal format.
        asSimpleValue(srid, sb, df);
        sb.append(",");
        appendLineBreak(sb);
        asFieldName(F_FEATCOLL_GEODETIC, sb);
        // The boolean is boxed and written as JSON true or false.
        asSimpleValue(isDimensional, sb, df);
        if (box != null) {
            sb.append(",");
            appendLineBreak(sb);
            asFieldName(F_FEATCOLL_BBOX, sb);
            // The double[] goes through arrayToString with df, so {0.5, 1.0, 2.0, 3.0} becomes
            // [0.5,1,2,3].
            asSimpleValue(box, sb, df);
        }
        if (attrs != null) {
            sb.append(",");
            appendLineBreak(sb);
            asFieldName(F_FEATCOLL_ATTR_NAMES, sb);
            // Names and types are written as two JSON arrays, taken from the map's key set and its
            // values. Each element is rendered by asSimpleValue, so a String type becomes quoted,
            // escaped text.
            asSimpleValue((attrs == null) ? EMPTY_STR_ARRAY : attrs.keySet().toArray(), sb, df);
            sb.append(",");
            appendLineBreak(sb);
            asFieldName(F_FEATCOLL_ATTR_TYPES, sb);
            asSimpleValue((attrs == null) ? EMPTY_STR_ARRAY : attrs.values().toArray(), sb, df);
        }
    }

    
    
// FEATURE
    
    
    
    // GeoJson feature
    public static void genFeature(String id, JGeometry geometry, Map<String, Object> properties, StringBuilder sb) {
        // Builds one Feature object with its fields in a fixed order: type, optional _id,
        // geometry, properties. A null properties map yields an empty object {}, because
        // asNameValueList writes nothing for null.
        sb.append("{");
        asFieldName(F_FEAT_TYPE, sb);
        asText(V_FEAT_TYPE_FEAT, sb);
        sb.append(",");
        // The comma after _id is written inside this branch, so leaving out the id leaves no
        // doubled comma.
        if (id != null) {
            asFieldName(F_FEAT_ID, sb);
            asText(id, sb);
            sb.append(",");
        }
        asFieldName(F_FEAT_GEOMETRY, sb);
        // This overload builds its own builder and always uses the default format; a null geometry
        // throws NullPointerException when getType is called on it.
        sb.append(JGeomToGeoJson.asGeometry(geometry));
        sb.append(",");
        asFieldName(F_FEAT_PROPS, sb);
        asComplexValue(properties, sb);
        sb.append("}");
    }
    
    public static String genFeature(String id, JGeometry geometry, Map<String, Object> properties) {
        StringBuilder sb = new StringBuilder();
        genFeature(id,geometry,properties,sb);
        return sb.toString();
    }
    
    /**
     * 
     * Method to convert SDO_GEOMETRY to GeoJSON geometry
     * 
     * @param jGeom     JGeometry instance to convert
     * @param sb        StringBuilder where to append the text
     */
    public static void asGeometry(JGeometry jGeom, StringBuilder sb) {
        asGeometry(jGeom, sb, null);
    }
    
    /**
     * Method to convert SDO_GEOMETRY to GeoJSON geometry
     * 
     * @param jGeom     JGeometry instance to convert
     * @param sb        StringBuilder where to append the output
     * @param df        DecimalFormat to use for formating numbers
     * 
     */
    public static void asGeometry(JGeometry jGeom, StringBuilder sb, DecimalFormat df) {
        // A null df is replaced before any writer runs, so every per-type writer can rely on
        // having a format.
        if (df == null) {
            df = getDefaultDecimalFormat();
        }
            sb.append("{");
            asFieldName(F_GEOM_TYPE, sb);
            // The type field name is already written; each branch writes the type value and then
            // its coordinates or geometries. Collection members are rendered through
            // asGeometry(JGeometry), so they use the default format rather than df.
            switch (jGeom.getType()) {
            case JGeometry.GTYPE_POINT:
                point2GeoJson(jGeom, sb, df);
                break;
            case JGeometry.GTYPE_CURVE:
                lineString2GeoJson(jGeom, sb, df);
                break;
            case JGeometry.GTYPE_POLYGON:
                polygon2GeoJson(jGeom, sb, df);
                break;
            case JGeometry.GTYPE_COLLECTION:
                collection2GeoJson(jGeom, sb);
                break;
            case JGeometry.GTYPE_MULTIPOINT:
                multiPoint2GeoJson(jGeom, sb, df);
                break;
            case JGeometry.GTYPE_MULTICURVE:
                multiLineString2GeoJson(jGeom, sb, df);
                break;
            case JGeometry.GTYPE_MULTIPOLYGON:
                multiPolygon2GeoJson(jGeom, sb, df);
                break;
            }
            sb.append("}");    
    }
    
    /**
     * Convert a collection of SDO_GEOMETRY to a GeoJSON geometry collection, using sb as output
     * 
     * @param jGeoms    array of JGeometry instances to convert
     * @param sb        StringBuilder where the object will be written
     */
    public static void asGeometry(JGeometry[] jGeoms, StringBuilder sb) {
        // Wraps an array of geometries as one GeometryCollection object; an empty array gives
        // "geometries":[].
        sb.append("{");
        asFieldName(F_GEOM_TYPE, sb);
        toGeoJsonCollection(jGeoms, sb);
        sb.append("}");
    }
    
    /**
     * Method to convert SDO_GEOMETRY to GeoJSON geometry
     * 
     * @param jGeom     JGeometry instance to convert
     * 
     * @return          geometry as GeoJSON string fragment
     */
    public static String asGeometry(JGeometry jGeom) {
        StringBuilder sb = new StringBuilder();
        asGeometry(jGeom, sb);
        return sb.toString();
    }
    
    private static void point2GeoJson(JGeometry point, StringBuilder sb, DecimalFormat df) {
        asText (V_GEOM_TYPE_POINT,sb);
        sb.append(",");
        asFieldName(F_GEOM_COORDS, sb);
        // getPoint's double[] is written as a JSON array through arrayToString, e.g. [1.5,2].
        asSimpleValue(point.getPoint(), sb, df);
    }
    
    private static void toGeoJsonCollection(JGeometry[] jGeoms, StringBuilder sb) {
        asText (V_GEOM_TYPE_GEOMETRYCOLLECTION, sb);
        sb.append(",");
        asFieldName(F_FEAT_GEOMETRIES, sb);
        sb.append("[");
        // Writing the first member before the loop puts commas only between members, never before
        // the first or after the last.
        if (jGeoms.length > 0) {
            sb.append(JGeomToGeoJson.asGeometry(jGeoms[0]));
            for (int i = 1; i < jGeoms.length; i++) {
                sb.append(",");
                sb.append(JGeomToGeoJson.asGeometry(jGeoms[i]));
            }
        }
        sb.append("]");
    }
    
    private static void collection2GeoJson(JGeometry collection,StringBuilder sb) {
        asText (V_GEOM_TYPE_GEOMETRYCOLLECTION,sb);
        sb.append(",");
        asFieldName(F_FEAT_GEOMETRIES, sb);
        sb.append("[");
        // Each member from getElements is rendered as a complete geometry object by its own
        // builder; an empty result gives an empty geometries array.
        JGeometry[] geoms = collection.getElements();
        if (geoms.length > 0) {
            sb.append(JGeomToGeoJson.asGeometry(geoms[0]));
            for (int i = 1; i < geoms.length; i++) {
                sb.append(",");
                sb.append(JGeomToGeoJson.asGeometry(geoms[i]));
            }
        }
        sb.append("]");
    }
    
    
    /**
     * Groups element triplets into polygons. A ring opens a new polygon unless the ring before it
     * found this ring's etype to be 2003, in which case it is appended to the current polygon as a
     * hole. For elemInfo {1,1003,1, 11,2003,1, 21,1003,1} the output is [[r1,r2],[r3]].
     */
    private static void multiPolygon2GeoJson(JGeometry gj, StringBuilder s, DecimalFormat df) {
        asText ("MultiPolygon",s);
        s.append(",");
        asFieldName(F_GEOM_COORDS,s);
        
        int coordDimension = gj.getDimensions();
        s.append("[");
        int[] elemInfo = gj.getElemInfo();
        // Each element is described by three ints, so the element count is the array length
        // divided by three.
        int nelems = elemInfo.length/3;
        double[] ordinatesArray = gj.getOrdinatesArray();
        int commonVertices = 0; // common vertices
        int npts = 0;   // number of points
        int offset = 0; // offset in ordinatesArray
        int etype = 0;  // element type
        int interpretation = 0;  // the interpretation info from elemInfo triplet
        boolean new_polygon = true;  // first polygon of collection
        
        for (int i=1; i<=nelems; i++) {   // for each triplet in elemInfo, starting with element 1
            // determine ordinates for this part
            if (i==nelems) {  // if last
                // The last element's vertex count runs to the end of the ordinate array. With 20
                // ordinates, a last element starting at ordinate 11 and two dimensions,
                // (20-11+1)/2 = 5 points.
                npts = (ordinatesArray.length - elemInfo[3 * (i - 1)] + 1)/coordDimension;
            } else {   
                // For any other element, the count is the gap to the next element's start: starts
                // at 1 and 11 in 2D give (11-1)/2 = 5 points.
                npts = (elemInfo[3 * i] - elemInfo[3 * (i -  1)])/coordDimension;
            }
            // we assume for now that exterior and interior rings are in the proper sequence
            offset = elemInfo[3 * (i - 1)] - 1;  // position on ordinatesArray where this shape happen to start
            interpretation = elemInfo[3 * (i - 1) + 2];
            if (new_polygon) { // polygon
                s.append("[");  
                if (interpretation==3) { // optimized rectangle counterclockwise vertices  
                    // An exterior rectangle is expanded counterclockwise from its two stored
                    // corners, so npts is not used on this path.
                    ccwRectangle2GeoJson(coordDimension,ordinatesArray,offset,s,	df);
                } else {
                    oneRing2GeoJson(coordDimension, npts, ordinatesArray, offset,s, df);
                }
            } else {  // hole in polygon
                if (interpretation==3) { // optimized rectangle clockwise vertices
                    // A hole rectangle is expanded clockwise, the opposite winding to an exterior
                    // ring.
                    cwRectangle2GeoJson(coordDimension,ordinatesArray,offset,s,df);
                } else {
                    oneRing2GeoJson(coordDimension, npts, ordinatesArray, offset, s, df);
                }
            }
            // The last ring closes the current polygon here; the final ] below closes the
            // coordinates array.
            if (i == nelems) { // if last, close polygon
                s.append("]");
            }
            else { // iterate...
                // if next etype is 2003, the next ring is a hole of the current polygon
                if (elemInfo[3 * i + 1] == 2003) { 
                    new_polygon = false;
                } else {
                    new_polygon = true;
                    s.append("]"); // close "other" polygon
                }
                // A comma follows every ring except the last, whether it separates two rings of
                // one polygon or two polygons.
                s.append(",");
            }
        }
        s.append("]");
    }

    /**
     * Each element triplet becomes one line string, with its vertex count taken from the gap to
     * the next element's start as in multiPolygon2GeoJson. The lines are separated by ", " and
     * enclosed in one outer array.
     */
    private static void multiLineString2GeoJson(JGeometry gj, StringBuilder s, DecimalFormat df) {
        asText ("MultiLineString",s);
        s.append(",");
        asFieldName(F_GEOM_COORDS,s);
        
        int coordDimension = gj.getDimensions();
        s.append("[");
        int[] elemInfo = gj.getElemInfo();
        int nelems = elemInfo.length/3;
        double[] ordinatesArray = gj.getOrdinatesArray();
        int commonVertices = 0; // common vertices
        int npts = 0;   // number of points
        int offset = 0; // offset in ordinatesArray
        int etype = 0;  // element type
        for (int i=1; i<=nelems; i++) {   // for each triplet in elemInfo, starting with element 1
            // determine ordinates for this part
            if (i==nelems) {  // if last
                npts = (ordinatesArray.length - elemInfo[3 * (i - 1)] + 1)/coordDimension;
            } else {   
                npts = (elemInfo[3 * i] - elemInfo[3 * (i -  1)])/coordDimension;
            } 
            offset = elemInfo[3 * (i - 1)] - 1;  // position on ordinatesArray where this shape happen to start
            oneRing2GeoJson(coordDimension, npts, ordinatesArray, offset, s, df);
            if (i < nelems) {
                s.append(", ");
            }
        }
        s.append("]");
    }

    private static void multiPoint2GeoJson(JGeometry gj, StringBuilder s, DecimalFormat df) {
        asText ("MultiPoint",s);
        s.append(",");
        asFieldName(F_GEOM_COORDS,s);
        
        int[] elemInfo = gj.getElemInfo();
        int nelems = elemInfo.length/3;
        int coordDimension = gj.getDimensions();
        double[] ordinatesArray = gj.getOrdinatesArray();
        int npts = 0;   // number of points
        // With a single triplet, an interpretation of 1 or more is the point count. With several
        // triplets, each triplet is one point.
        if (nelems==1 && elemInfo[2]>=1) {
            // special MultiPoint case represented as one element with multiple points without each one having it's own elemInfo triplet
            npts = elemInfo[2];
        } else if (nelems>1) {
            // regular MultiPoint case: each point with own elemInfo triplet
            npts = nelems;
        }
        s.append("[");
            // Point i (counting from 1) starts at ordinate coordDimension*(i-1). In 3D the second
            // point starts at index 3, giving x=ordinates[3], y=ordinates[4] and z=ordinates[5].
            for (int i=1; i<=npts; i++) {   // for each point
            // determine ordinates for this part
            int offset = coordDimension*(i-1);
            // skip the point if elemInfo holds 0 at this position
            if ((elemInfo.length < offset+2 || elemInfo[offset+2]!=0)) {
                double ordx = ordinatesArray[offset];
                double ordy = ordinatesArray[offset + 1];
                s.append("[" + df.format(ordx) + ", " + df.format(ordy));
                // Only a third ordinate is written; any further ordinates of the point are left
                // out.
                if (coordDimension > 2) {
                    s.append(", " + df.format(ordinatesArray[offset+2]) + "]"); // add Z
                } else {
                    s.append("]"); // no Z
                }
                if (i != npts) {
                    s.append(", ");
                }
            }
        }
        s.append("]");
    }



    private static void lineString2GeoJson(JGeometry gj, StringBuilder s, DecimalFormat df) {
        // NURBS curves are first replaced by a line-string approximation. Any exception from that
        // step is rethrown unchecked, wrapped in a RuntimeException.
        try {
            // Approximate NURBS curves by line strings
            gj = JGeometry.getNurbsApprox(gj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        asText ("LineString",s);
        s.append(",");
        asFieldName(F_GEOM_COORDS,s);
        
        // Each element of the approximated geometry is written as its own coordinate array, with a
        // comma before every array after the first.
        JGeometry[] parts = gj.getElements();
        for (int p = 0; p<parts.length; p++) {
            
            if (p > 0) s.append(",");
            s.append("[");
            
            double[] ordinatesArray = parts[p].getOrdinatesArray();
            // The loop index also steps through a vertex's ordinates inside the body. For 4
            // dimensions, i reads x at 0, y at 1 and z at 2, then skips the fourth ordinate by
            // moving to 3; the loop increment then moves it to 4, the next vertex. In 2D it reads
            // 0 and 1, and the increment moves it to 2.
            for (int i = 0; i<ordinatesArray.length; i++) {
                if (i > 0) s.append(",");
                s.append("[");
                asSimpleValue(ordinatesArray[i++],s,df);
                s.append(",");
                asSimpleValue(ordinatesArray[i],s,df);
                if (gj.getDimensions() > 2) {
                    s.append(",");
                    asSimpleValue(ordinatesArray[++i],s,df);
                    // skip any further ordinates (e.g. a measure) of this vertex
                    i += gj.getDimensions() - 3;
                }
                s.append("]");
            }
            s.append("]");
        }
    }

    /**
     * Writes the polygon as an array of rings. A single rectangle element becomes a five-vertex
     * counterclockwise ring, a single circle is linearized, and any other single element is
     * written as one ring of all its ordinates. With several elements, each triplet (or compound
     * group of triplets) produces one ring, and nextPrefix supplies the comma before every ring
     * after the first.
     */
    private static void polygon2GeoJson(JGeometry gj, StringBuilder s, DecimalFormat df) {
        asText ("Polygon",s);
        s.append(",");
        asFieldName(F_GEOM_COORDS,s);
        
        int coordDimension = gj.getDimensions();
        // encode as: "coordinates":[  ring1, ring2...];
        //                            where coordinate ring 1 is    [[3],[3],...]
        //                                and coordinate ring 2 is ,[[3],[3],...]...
        s.append("[");
        int[] elemInfo = gj.getElemInfo();
        int nelems = elemInfo.length/3;
        double[] ordinatesArray = gj.getOrdinatesArray();
        // elemInfo[1] % 10 == 3 matches etypes 3, 1003 and 2003.
        if (nelems==1 && elemInfo[1]%10==3 && elemInfo[2]==3) { // rectangle encoded as polygon
            ccwRectangle2GeoJson(coordDimension,ordinatesArray,0,s,df);
            s.append("]");
            return;
        } else if (nelems==1) { // one-ring, potentially a special case such as a rectangle
            if (elemInfo[2]==3) { // rectangle encoded as polygon
                ccwRectangle2GeoJson(coordDimension,ordinatesArray,0,s,df);
            } else if (elemInfo[2]==4) { // circle encoded as polygon
                // The vertex count is the whole ordinate array divided by the dimension, e.g. 6
                // ordinates in 2D give 3 points.
                circle2GeoJson(coordDimension,ordinatesArray.length/coordDimension,ordinatesArray,0,s,df);
            } else {
                // generic polygon with one ring
              oneRing2GeoJson(coordDimension,ordinatesArray.length/coordDimension,ordinatesArray,0,s,df);
            }
        } else {
            // Multi-element polygon: each element (or compound element) is written as one ring
            String nextPrefix = "";

            for(int idx = 0; idx < nelems; idx++) {
                int o = elemInfo[3 * idx] - 1; // offset of the first ordinate of this element
                int etype = elemInfo[3 * idx + 1];
                int interpretation = elemInfo[3 * idx + 2]; // interpretation, or number of subelements for compound elements
                // end is the index of the first ordinate of this element's last vertex. For 2D
                // elements starting at ordinates 1 and 11, the first element has end = 11-1-2 = 8,
                // so rings = (8-0)/2+1 = 5 vertices. The last element ends one vertex before the
                // array length.
                int end = ( idx + 1 < nelems ? elemInfo[3*(idx+1)] - 1 - coordDimension : ordinatesArray.length - coordDimension);
                int rings = (end-o)/coordDimension + 1;
                // The initial capacity is at least 20 slots; the list grows as needed.
                List<Double> ptList = new ArrayList<Double>(Math.max(20,(end-o+1)));

                switch (etype) {
                case 1: // point elements are only accepted without ordinates
                    // A point element is passed over when its interpretation is 0 or it covers no
                    // ordinates; in any other case it ends the conversion with an exception.
                    if (interpretation == 0 || o > end) {
                        break;
                    }
                    throw new NullPointerException();
                case 2: // line string
                    // The element's own interpretation is passed on, so interpretation 2 arcs are
                    // linearized; -24 selects the fixed-count linearization described in
                    // appendOrdinateList.
                    appendOrdinateList(ptList, coordDimension, ordinatesArray, o, rings, interpretation, -24d);
                    s.append(nextPrefix);
                    nextPrefix = ",";
                    outputPointList(ptList, coordDimension, s, df);
                    ptList.clear();
                    break;
                case 3: // single ring
                case 2003:// single ring interior
                case 1003: // single ring exterior
                    switch (interpretation) {

                    case 1: //  points provided
                    case 2: //  arc interpretation
                        // Straight or arc rings go through appendOrdinateList, which linearizes 2D
                        // arcs before the ring is written.
                        appendOrdinateList(ptList, coordDimension, ordinatesArray, o, (end-o)/coordDimension + 1, interpretation, -24d);
                        s.append(nextPrefix);
                        nextPrefix = ",";
                        outputPointList(ptList, coordDimension, s, df);
                        ptList.clear();
                        break;
                    case 3: // rectangle
                        s.append(nextPrefix);
                        nextPrefix = ",";
                        ccwRectangle2GeoJson(coordDimension,ordinatesArray,o,s,df);
                        break;
                    case 4: // circle given by three points
                        // Only the x and y of the first three vertices are read. computeArc's
                        // result is read as center x, center y and radius at indices 0, 1 and 2.
                        double[] arcMetadata = JGeometry.computeArc(ordinatesArray[o+0], ordinatesArray[o+1], ordinatesArray[o+coordDimension], ordinatesArray[o+coordDimension+1], ordinatesArray[o+2*coordDimension], ordinatesArray[o+2*coordDimension+1]);
                        if (arcMetadata == null) {
                            // no center could be computed: use the vertices as they come in
                            appendOrdinateList(ptList, coordDimension, ordinatesArray, o, (end-o)/coordDimension + 1, interpretation, -24d);
                            s.append(nextPrefix);
                            nextPrefix = ",";
                            outputPointList(ptList, coordDimension, s, df);
                            ptList.clear();
                            break;
                        } else {
                            double radius = arcMetadata[2];
                            double centerX = arcMetadata[0];
                            double centerY = arcMetadata[1];

                            // approximate the circle by five vertices, starting and ending at the leftmost point
                            double[] ordinates = new double[coordDimension*5];
                            // Example: center (10,20) with radius 5 gives the exterior ring
                            // (5,20),(10,15),(15,20),(10,25),(5,20).
                            ordinates[0] = centerX - radius;     ordinates[1] = centerY;   
                            if (etype != 2003) {
                                // counterclockwise circle
                                ordinates[1 * coordDimension + 0] = centerX;     ordinates[1 * coordDimension + 1] = centerY - radius;
                                ordinates[2 * coordDimension + 0] = centerX + radius; ordinates[2 * coordDimension + 1] = centerY;
                                ordinates[3 * coordDimension + 0] = centerX;     ordinates[3 * coordDimension + 1] = centerY + radius;
                            } else {
                                // clockwise circle for interior rings
                                ordinates[1 * coordDimension + 0] = centerX;     ordinates[1 * coordDimension + 1] = centerY + radius;
                                ordinates[2 * coordDimension + 0] = centerX + radius; ordinates[2 * coordDimension + 1] = centerY;
                                ordinates[3 * coordDimension + 0] = centerX;     ordinates[3 * coordDimension + 1] = centerY - radius;
                            }
                            // add the first vertex one more time
                            ordinates[4 * coordDimension + 0] = centerX - radius;     ordinates[4 * coordDimension + 1] = centerY;
                            // take the further ordinates (e.g. Z) from the first input vertex
                            for(int d = 2; d < coordDimension;d++) {
                                // Every ordinate whose index is d modulo coordDimension takes the
                                // first input vertex's value, so in 3D all five vertices share its
                                // Z.
                                for(int i = d; i < ordinates.length; i += coordDimension) {
                                    ordinates[i] = ordinatesArray[o + d];
                                }
                            }
                            // The five vertices are appended as straight segments (interpretation
                            // 1), so nothing is linearized a second time.
                            appendOrdinateList(ptList, coordDimension, ordinates, 0, 5, 1,  -24d);
                            s.append(nextPrefix);
                            nextPrefix = ",";
                            outputPointList(ptList, coordDimension, s, df);
                            ptList.clear();
                            break;
                        }
                        
                    default:
                        throw new IllegalArgumentException("Internal error. Interpretation=" + interpretation);
                    }
                    // Ends the outer case once the interpretation switch has written its ring.
                    break;
                case 1005: // multi ring exterior
                case 2005: // multi ring interior
                case 4:   // compound line
                case 5:   // multi-ring
                    // Here interpretation holds the number of subelements, so end is taken from
                    // the triplet after the last subelement. With idx 0 and 2 subelements, end
                    // comes from triplet 3.
                    end = ( idx + interpretation + 1 < nelems ? elemInfo[3*(idx+interpretation+1)] - 1 - coordDimension : ordinatesArray.length - coordDimension);
                    ptList = new ArrayList<Double>(end-o+coordDimension);
                    for(int no = 0; no < interpretation; no++) {
                        // Advancing idx uses up each subelement triplet, so the outer loop resumes
                        // after the whole compound element.
                        idx++;
                        int subInterpretation = elemInfo[3 * idx + 2];
                        o = elemInfo[3 * idx] - 1;
                        // A subelement that is not the last ends at the next subelement's start,
                        // counting the shared vertex. In 2D, subelements starting at ordinates 1
                        // and 7 give o=0, subEnd=6 and rings=4. appendOrdinateList then drops the
                        // repeated vertex when the next subelement begins with it.
                        int subEnd = ( no + 1 < interpretation ? elemInfo[3*(idx+1)] - 1 : end);
                        rings = (subEnd-o)/coordDimension + 1;
                        // tolerance -24.0: arcs are linearized with a fixed number of points
                        appendOrdinateList(ptList, coordDimension, ordinatesArray, o, rings, subInterpretation, -24d);
                    }
                    s.append(nextPrefix);
                    nextPrefix = ",";
                    // All subelements together form a single ring, which is written once.
                    outputPointList(ptList, coordDimension, s, df);
                    ptList.clear();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown etype " + etype);
                }
            }
        }
        s.append("]");
    }

    /**
     * Expands a rectangle given by its lower-left and upper-right corners into a closed
     * five-vertex ring, visited counterclockwise: (mx,my),(Mx,my),(Mx,My),(mx,My),(mx,my). Only x
     * and y are written. In 2D the upper corner follows at offset+2.
     */
    private static void ccwRectangle2GeoJson(int coordDimension, double[] ordinatesArray, int offset, StringBuilder s, DecimalFormat df) {
            double mx = ordinatesArray[offset];
            double my = ordinatesArray[offset+1];
            double Mx = ordinatesArray[offset+2];
            double My = ordinatesArray[offset+3];
            if (coordDimension == 3) { // for a 3D rectangle the upper corner starts at offset 3
                Mx = ordinatesArray[offset+3];
                My = ordinatesArray[offset+4];
            }
            s.append("[");
            s.append("[");
            s.append(df.format(mx)+","+df.format(my)+"],[");
            s.append(df.format(Mx)+","+df.format(my)+"],[");
            s.append(df.format(Mx)+","+df.format(My)+"],[");
            s.append(df.format(mx)+","+df.format(My)+"],[");
            s.append(df.format(mx)+","+df.format(my));
            s.append("]");
            s.append("]");

        
        }

        /**
         * Uses the same corners as ccwRectangle2GeoJson but visits them clockwise:
         * (mx,my),(mx,My),(Mx,My),(Mx,my),(mx,my). multiPolygon2GeoJson uses this order for holes.
         */
        private static void cwRectangle2GeoJson(int coordDimension, double[] ordinatesArray, int offset, StringBuilder s, DecimalFormat df) {
            double mx = ordinatesArray[offset];
            double my = ordinatesArray[offset+1];
            double Mx = ordinatesArray[offset+2];
            double My = ordinatesArray[offset+3];
            if (coordDimension == 3) { // for a 3D rectangle the upper corner starts at offset 3
                Mx = ordinatesArray[offset+3];
                My = ordinatesArray[offset+4];
            }
            s.append("[");
            s.append("[");
            s.append(df.format(mx)+","+df.format(my)+"],[");
            s.append(df.format(mx)+","+df.format(My)+"],[");
            s.append(df.format(Mx)+","+df.format(My)+"],[");
            s.append(df.format(Mx)+","+df.format(my)+"],[");
            s.append(df.format(mx)+","+df.format(my));
            s.append("]");
            s.append("]");
        }
        
    /**
     * Replaces a circle, given by three points on its boundary, with a closed ring of vertices
     * written by oneRing2GeoJson.
     */
    private static void circle2GeoJson(int coordDimension, int pointCount, double[] ordinatesArray, int offset, StringBuilder s, DecimalFormat df) {
        if (coordDimension != 2) {
            throw new IllegalArgumentException("Only 2D circles allowed");
        }
        double[] arcMetadata = JGeometry.computeArc(ordinatesArray[offset], ordinatesArray[offset+1], ordinatesArray[offset+coordDimension], ordinatesArray[offset+coordDimension+1], ordinatesArray[offset+2*coordDimension], ordinatesArray[offset+2*coordDimension+1]);
        double[] coordinates;
        if (arcMetadata == null) {
            // no center could be computed: take the vertices as they are
            coordinates = Arrays.copyOfRange(ordinatesArray, offset, offset+((pointCount+1)*coordDimension));

            // insert copy of first point at the end
            for (int i = 0; i<coordDimension; i++) {
                coordinates[(pointCount * coordDimension) + i] = coordinates[i];
            }
        } else {
            double centerX = arcMetadata[0];
            double centerY = arcMetadata[1];
            double radius = arcMetadata[2];
            // linearize the lower and the upper half of the circle
            double[] lowerHalf = JGeometry.linearizeArc(centerX - radius, centerY, centerX, centerY - radius, centerX + radius, centerY, true, 13);
            double[] upperHalf = JGeometry.linearizeArc(centerX + radius, centerY, centerX, centerY + radius, centerX - radius, centerY, true, 13);
            // Sized to hold both halves minus the one x,y pair they share.
            coordinates = new double[lowerHalf.length + upperHalf.length - 2];
            int pos = 0;
            for (int i = 0; i < lowerHalf.length; i++) {
                coordinates[pos++] = lowerHalf[i];
            }
            // the first point of the upper half repeats the last point of the lower half
            for (int i = 2; i < upperHalf.length; i++) {
                coordinates[pos++] = upperHalf[i];
            }
        }

        oneRing2GeoJson(coordDimension, coordinates.length/coordDimension, coordinates, 0, s, df);
    }

    /**
     * Appends the vertices from offset up to end = offset + rings*coordDimension (exclusive) to
     * ptList as flat ordinates. 2D arcs (interpretation 2) are linearized first. Straight runs
     * (interpretation 1) are copied, dropping their first vertex when it equals the list's last
     * vertex, so joined segments do not repeat shared points. Any other interpretation throws
     * IllegalArgumentException.
     */
    private static void appendOrdinateList(List<Double> ptList, int coordDimension, double[] ordinatesArray, int offset, int rings, int interpretation, double complexLineTolerance) {
        int end = offset + rings*coordDimension;

        if (interpretation == 2 && coordDimension > 2) {
            // arcs with more than two dimensions are taken as straight segments
            interpretation = 1;
        }

        if (interpretation == 2 && coordDimension == 2) {
            int p0idx = offset; int p1idx = p0idx + coordDimension; int p2idx = p1idx + coordDimension;

            // linearize each arc given by three consecutive points
            while(p2idx < end) {
                // A negative tolerance is negated and passed as the integer argument, so -24
                // becomes 24. A non-negative tolerance goes to the other linearizeArc overload as
                // a double.
                double[] linearizedJArc = (complexLineTolerance < 0d) ? JGeometry.linearizeArc(ordinatesArray[p0idx], ordinatesArray[p0idx+1],
                                                                                                ordinatesArray[p1idx], ordinatesArray[p1idx+1],
                                                                                                ordinatesArray[p2idx], ordinatesArray[p2idx+1], 
                                                                                                false, (int)(-1*complexLineTolerance)) : JGeometry.linearizeArc(ordinatesArray[p0idx], ordinatesArray[p0idx+1],
                                                                                                                                                                                ordinatesArray[p1idx], ordinatesArray[p1idx+1],
                                                                                                                                                                                ordinatesArray[p2idx], ordinatesArray[p2idx+1], 
                                                                                                                                                                                complexLineTolerance, false);
                // The linearized arc is a flat array of x,y pairs, so its vertex count is
                // length/2. This straight-run call drops the vertex the arc shares with the
                // previous one.
                appendOrdinateList(ptList, coordDimension, linearizedJArc, 0, linearizedJArc.length/2, 1, complexLineTolerance);
                p0idx = p2idx; p1idx = p0idx + coordDimension; p2idx = p1idx + coordDimension;
            }
        } else {
            // The check runs only once the list holds at least one full vertex. The comparison is
            // exact, so two vertices that are nearly equal are both kept.
            if (ptList.size() >= coordDimension) {
                // skip the first point of this coordinate array if it equals the LAST point in the list
                boolean identicalPoints = true;
                for(int a = 0; a < coordDimension; a++) {
                    if (ptList.get((ptList.size() - coordDimension) + a) != ordinatesArray[offset+a]) {
                        identicalPoints = false;
                        break;
                    }
                }
                if (identicalPoints) {
                    offset += coordDimension;
                }
            }
            // Copies every ordinate from the possibly advanced offset up to end, including any Z
            // or further ordinates.
            if (interpretation == 1) {
                for (int a = offset; a < end; a++) {
                    ptList.add(ordinatesArray[a]);
                }
            } else {
                throw new IllegalArgumentException("13050: Internal error, unexpected interpretation " + interpretation + " in elemInfo");
            }
        }
    }

    /**
     * The vertex count is the list size divided by the dimension; a partial trailing vertex would
     * be ignored by the integer division.
     */
    private static void outputPointList(List<Double> ptList, int coordDimension, StringBuilder s, DecimalFormat df) {
        // introducing copy of array just to re-use output code
        double[] allPoints = new double[ptList.size()];
        int id = 0;
        for(Double dval : ptList) {
            allPoints[id] = dval.doubleValue();
            id++;
        }
        oneRing2GeoJson(coordDimension, allPoints.length/coordDimension, allPoints, 0, s, df);
    }

    /**
     * Writes pointCount vertices as [[x,y],...]. A Z is added only when the dimension is exactly
     * 3, so in 4D only x and y appear. A pointCount of 0 writes []. In 3D, ordinates {1,2,3,4,5,6}
     * with pointCount 2 give [[1,2,3],[4,5,6]].
     */
    private static void oneRing2GeoJson(int coordDimension, int pointCount, double[] ordinatesArray, int offset, StringBuilder s, DecimalFormat df) {
        if (s == null) {
            s = new StringBuilder();
        }
        s.append("[");
        for (int j=1; j<=pointCount; j++) {   // for each point in ring
            double ordx = ordinatesArray[offset + (j-1)*coordDimension];   // x ordinate for this point
            double ordy = ordinatesArray[offset + (j-1)*coordDimension + 1];   // y ordinate for this point
            s.append("[");
            s.append(df.format(ordx)+","+df.format(ordy));
            if (coordDimension == 3) {
                s.append(","+df.format(ordinatesArray[offset + (j-1)*coordDimension + 2]));   // z ordinate for this point
            }
            s.append("]");
            if (j < pointCount) {
                s.append(",");
            }
        }
        s.append("]");
    }

// PROPERTIES

    
    public static void asComplexValue(Map<String, Object> map, StringBuilder sb) {
        asComplexValue(map, sb, null);
    }
    
    /**
     * A null or empty map yields {}.
     */
    public static void asComplexValue(Map<String, Object> map, StringBuilder sb, DecimalFormat df) {
        sb.append("{");
        asNameValueList(map, sb, df);
        sb.append("}");
    }
    
// NAME-VALUE
    
    
    public static void asNameValueList(Map<String, Object> map, StringBuilder sb) {
        asNameValueList(map, sb, null);
    }
    
    /**
     * Entries are written in the map's iteration order, with a comma before every entry after the
     * first; nothing is written for a null or empty map.
     */
    public static void asNameValueList(Map<String, Object> map, StringBuilder sb, DecimalFormat df) {
        boolean firstDone = true;
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (firstDone) {
                    firstDone = false;
                } else {
                    sb.append(",");
                }
                asNameValue(entry.getKey(), entry.getValue(), sb, df);
            }
        }
    }
    
    public static void asNameValue(String name, Object value, StringBuilder sb) {
        asNameValue(name, value, sb, null);
    }
    
    /**
     * Writes the quoted name and a colon, then the value. A nested Map value is not an array,
     * number or geometry, so it falls to the toString text branch of asSimpleValue.
     */
    public static void asNameValue(String name, Object value, StringBuilder sb, DecimalFormat df) {
        asFieldName(name, sb);
        asSimpleValue(value, sb, df);
    }
    
// FIELD
    
    public  static void asText (String text, StringBuilder sb) {
        // The text is trimmed before escaping, so leading and trailing whitespace is lost: a"b
        // with surrounding spaces is written as "a\"b". A null text throws NullPointerException
        // from trim.
        sb.append("\"");
        appendEscaped(text.trim(), sb);
        sb.append("\"");
    } 
    
    private static void appendEscaped(String text, StringBuilder sb) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':  sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
    }
    
    /**
     * Create GeoJson field name representation as: <field name> ":" 
     * @param name  field name
     * @param sb    StringBuilder where to append the output
     */
    public static void asFieldName(String name, StringBuilder sb) {
        asText(name,sb);
        sb.append(":");
    }
    
// NON-COMPLEX VALUES
    
    
    // Serialize any possible value without any complex objects
    public static void asSimpleValue(Object value, StringBuilder sb) {
        asSimpleValue(value, sb, null);
    }
    
    // Render a value: null, arrays, numbers, booleans, geometries or text
    public static void asSimpleValue(Object value, StringBuilder sb, DecimalFormat df) {
        // Once df is filled in, Double and Float values always go through a format. For example,
        // Integer 7 gives 7, Double 0.25 gives 0.25, and a String gives quoted, escaped text.
        if (df == null) {
            df = getDefaultDecimalFormat();
        }
        if (value == null) {
            sb.append(EMPTY_STR);
        } else if (value.getClass().isArray()) {
            if (value instanceof Object[]) {
                Object[] array = (Object[]) value;
                sb.append("[");
                boolean firstDone = true;
                for (Object obj : array) {
                    if (firstDone) {
                        firstDone = false;
                    } else {
                        sb.append(",");
                    }
                    asSimpleValue(obj, sb, df);
                }
                sb.append("]");
            } else {
                arrayToString(value, sb, df);
            }
        } else if (value instanceof Number || value instanceof Boolean) {
            // Only Double and Float pass through df; other numbers and booleans use toString, so
            // Long 12 gives 12 and true gives true.
            if (df != null && (value instanceof Double || value instanceof Float)) {
                sb.append(df.format(value));
            } else {
                sb.append(value.toString());
            }
        } else if (value instanceof JGeometry) {
            // df is not passed on, so a geometry property always uses the default format.
            asGeometry((JGeometry) value, sb);
        } else {
            asText (value.toString(),sb);
        }
    }
    
    /**
     * Arrays.toString yields a valid JSON array for int, long, short, byte and boolean arrays,
     * such as [1, 2]; float and double arrays go through df when one is set.
     */
    private static void arrayToString(Object value, StringBuilder sb,  DecimalFormat df) {
        if (value instanceof int[]) {
            sb.append(Arrays.toString((int[]) value));
        } else if (value instanceof long[]) {
            sb.append(Arrays.toString((long[]) value));
        } else if (value instanceof short[]) {
            sb.append(Arrays.toString((short[]) value));
        } else if (value instanceof float[]) {
            if (df != null) {
                arrayToString((float[]) value, df, sb);
            } else {
                sb.append(Arrays.toString((float[]) value));
            }
        } else if (value instanceof double[]) {
            if (df != null) {
                arrayToString((double[]) value, df, sb);
            } else {
                sb.append(Arrays.toString((double[]) value));
            }
        } else if (value instanceof byte[]) {
            sb.append(Arrays.toString((byte[]) value));
        } else if (value instanceof boolean[]) {
            sb.append(Arrays.toString((boolean[]) value));
        }
    }
    /**
     * Formats each element with df and joins them with commas and no spaces, so {1.0, 2.5} gives
     * [1,2.5].
     */
    private static void arrayToString(double[] value, DecimalFormat df, StringBuilder s) {
        s.append("[");
        for (int i = 0; i<value.length; i++) {
            if (i > 0) s.append(",");
            s.append(df.format(value[i]));
        }
        s.append("]");
    }
    
    /**
     * Each float is widened to double before formatting, so 0.1f prints its binary value to 10
     * digits as 0.1000000015.
     */
    private static void arrayToString(float[] value, DecimalFormat df, StringBuilder s) {
        s.append("[");
        for (int i = 0; i<value.length; i++) {
            if (i > 0) s.append(",");
            s.append(df.format(value[i]));
        }
        s.append("]");
    }

    
    // for initialization from outside - use same behaviour as the geometry serializer
    public static DecimalFormat decimalFormat(Locale l, String pattern, int fractDigits) {
        // The cast assumes the locale's number instance is a DecimalFormat; otherwise it throws
        // ClassCastException. setMaximumFractionDigits runs after applyPattern and overrides the
        // pattern's own limit, so the default pattern's 16 optional digits are capped at 10.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(l);
        df.applyPattern(pattern);
        df.setMaximumFractionDigits(fractDigits);
        return df;
    }
}
