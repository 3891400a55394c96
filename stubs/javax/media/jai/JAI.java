// Stand-in for the imaging API's JAI operation registry: only the members this program calls.
package javax.media.jai;

import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.operator.CompositeDescriptor;

/**
 * Runs the image operations the program uses, on java.awt.image rasters: histogram, extrema,
 * matchcdf, piecewise, lookup, threshold, rescale, format and composite. Each result is computed
 * when it is made.
 */
public class JAI {

    private static final JAI DEFAULT = new JAI();

    private static final int BINS = 256;

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return DEFAULT;
    }

    public static RenderedOp create(String operation, ParameterBlock args) {
        return create(operation, args, null);
    }

    public static RenderedOp create(String operation, RenderedImage source, Object parameter) {
        return create(operation, new ParameterBlock().addSource(source).add(parameter), null);
    }

    /**
     * Runs the operation on the sources and parameters of the block; the hints change nothing.
     */
    public static RenderedOp create(String operation, ParameterBlock args, RenderingHints hints) {
        RenderedImage source = args.getRenderedSource(0);
        RenderedOp result;
        // Only these nine names are handled, in any letter case; JAI's registry holds many more
        // operations, which throw IllegalArgumentException here.
        switch (operation.toLowerCase()) {
        case "histogram":
            result = same(source);
            // The property here is a plain int[bands][256] count table, whereas JAI's histogram
            // operation stores a javax.media.jai.Histogram object. The ROI at parameter 0 and any
            // numBins, lowValue or highValue arguments are ignored, so there are always 256 bins
            // of width 1 from 0.
            result.properties.put("histogram", histogram(source, period(args, 1), period(args, 2)));
            break;
        case "extrema":
            result = same(source);
            // The ROI at parameter 0 and the saveLocations and maxRuns parameters are ignored, so
            // the whole image is scanned and no locations are kept, unlike JAI's extrema.
            result.properties.put("extrema", extrema(source, period(args, 1), period(args, 2)));
            break;
        case "matchcdf":
            result = matchCdf(source, (float[][]) args.getObjectParameter(0));
            break;
        case "piecewise":
            result = piecewise(source, (float[][][]) args.getObjectParameter(0));
            break;
        case "lookup":
            result = lookup(source, (LookupTableJAI) args.getObjectParameter(0));
            break;
        case "threshold":
            result = threshold(source, (double[]) args.getObjectParameter(0), (double[]) args.getObjectParameter(1),
                    (double[]) args.getObjectParameter(2));
            break;
        case "rescale":
            result = rescale(source, doubles(args.getObjectParameter(0)), doubles(args.getObjectParameter(1)));
            break;
        case "format":
            result = format(source, ((Number) args.getObjectParameter(0)).intValue());
            break;
        case "composite":
            result = composite(args);
            break;
        default:
            throw new IllegalArgumentException("Unsupported image operation: " + operation);
        }
        result.sources.add(source);
        return result;
    }

    private static int period(ParameterBlock args, int index) {
        Object value = args.getNumParameters() > index ? args.getObjectParameter(index) : null;
        return value == null ? 1 : Math.max(1, ((Number) value).intValue());
    }

    private static double[] doubles(Object value) {
        return value instanceof double[] ? (double[]) value : new double[] { ((Number) value).doubleValue() };
    }

    /**
     * A band beyond the array's length takes its last entry, whereas JAI's threshold and rescale
     * apply entry 0 to every band when fewer values than bands are given; the two agree only for
     * one value or a full array.
     */
    private static double at(double[] values, int band) {
        return values[Math.min(band, values.length - 1)];
    }

    private static RenderedOp same(RenderedImage source) {
        Raster data = source.getData();
        WritableRaster raster = data.createCompatibleWritableRaster(data.getBounds());
        raster.setRect(data);
        return new RenderedOp(raster, source.getColorModel());
    }

    /**
     * Counts per band of the samples in 256 bins of width 1 from 0; samples outside are not counted.
     */
    private static int[][] histogram(RenderedImage source, int xPeriod, int yPeriod) {
        Raster data = source.getData();
        int bands = data.getNumBands();
        int[][] counts = new int[bands][BINS];
        for (int y = data.getMinY(); y < data.getMinY() + data.getHeight(); y += yPeriod) {
            for (int x = data.getMinX(); x < data.getMinX() + data.getWidth(); x += xPeriod) {
                for (int b = 0; b < bands; b++) {
                    double v = data.getSampleDouble(x, y, b);
                    if (v >= 0 && v < BINS) {
                        counts[b][(int) v]++;
                    }
                }
            }
        }
        return counts;
    }

    /**
     * The minimum (row 0) and maximum (row 1) of each band.
     */
    private static double[][] extrema(RenderedImage source, int xPeriod, int yPeriod) {
        Raster data = source.getData();
        int bands = data.getNumBands();
        double[][] extrema = new double[2][bands];
        java.util.Arrays.fill(extrema[0], Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(extrema[1], Double.NEGATIVE_INFINITY);
        for (int y = data.getMinY(); y < data.getMinY() + data.getHeight(); y += yPeriod) {
            for (int x = data.getMinX(); x < data.getMinX() + data.getWidth(); x += xPeriod) {
                for (int b = 0; b < bands; b++) {
                    double v = data.getSampleDouble(x, y, b);
                    extrema[0][b] = Math.min(extrema[0][b], v);
                    extrema[1][b] = Math.max(extrema[1][b], v);
                }
            }
        }
        return extrema;
    }

    /**
     * Maps each level so the cumulative distribution of the source (from its histogram) follows
     * the given one: a level goes to the first level whose given cumulative value reaches the
     * source's.
     */
    private static RenderedOp matchCdf(RenderedImage source, float[][] cdf) {
        Object property = source.getProperty("histogram");
        // A source without a histogram property gets one counted here, where JAI's matchcdf
        // requires the source to carry a Histogram property.
        int[][] counts = property instanceof int[][] ? (int[][]) property : histogram(source, 1, 1);
        int bands = counts.length;
        int[][] map = new int[bands][BINS];
        for (int b = 0; b < bands; b++) {
            float[] target = cdf[Math.min(b, cdf.length - 1)];
            long total = 0;
            for (int count : counts[b]) {
                total += count;
            }
            long running = 0;
            for (int level = 0; level < BINS; level++) {
                running += counts[b][level];
                double sourceCdf = total == 0 ? 0 : (double) running / total;
                int mapped = target.length - 1;
                for (int j = 0; j < target.length; j++) {
                    if (target[j] >= sourceCdf) {
                        mapped = j;
                        break;
                    }
                }
                map[b][level] = mapped;
            }
        }
        return apply(source, source.getSampleModel().getDataType(), (band, v) -> {
            int level = (int) Math.max(0, Math.min(BINS - 1, v));
            return map[Math.min(band, bands - 1)][level];
        });
    }

    /**
     * Maps each sample through the straight lines between the breakpoints of its band, keeping the
     * first and last outputs beyond the ends.
     */
    private static RenderedOp piecewise(RenderedImage source, float[][][] breakpoints) {
        return apply(source, source.getSampleModel().getDataType(), (band, v) -> {
            float[][] points = breakpoints[Math.min(band, breakpoints.length - 1)];
            float[] in = points[0];
            float[] out = points[1];
            if (v <= in[0]) {
                return out[0];
            }
            for (int i = 1; i < in.length; i++) {
                if (v <= in[i]) {
                    return out[i - 1] + (v - in[i - 1]) * (out[i] - out[i - 1]) / (in[i] - in[i - 1]);
                }
            }
            return out[out.length - 1];
        });
    }

    private static RenderedOp lookup(RenderedImage source, LookupTableJAI table) {
        // The result is always bytes here, whereas JAI's lookup takes its output data type from
        // the table.
        return apply(source, DataBuffer.TYPE_BYTE, table::lookup);
    }

    private static RenderedOp threshold(RenderedImage source, double[] low, double[] high, double[] constants) {
        return apply(source, source.getSampleModel().getDataType(),
                (band, v) -> v >= at(low, band) && v <= at(high, band) ? at(constants, band) : v);
    }

    private static RenderedOp rescale(RenderedImage source, double[] constants, double[] offsets) {
        return apply(source, source.getSampleModel().getDataType(),
                (band, v) -> v * at(constants, band) + at(offsets, band));
    }

    private static RenderedOp format(RenderedImage source, int dataType) {
        return apply(source, dataType, (band, v) -> v);
    }

    /**
     * Composites the first source over the second with their alpha images (a missing second alpha
     * is opaque), not premultiplied, and appends the combined alpha as the last band.
     */
    private static RenderedOp composite(ParameterBlock args) {
        Raster first = args.getRenderedSource(0).getData();
        Raster second = args.getRenderedSource(1).getData();
        Raster alpha1 = ((RenderedImage) args.getObjectParameter(0)).getData();
        Object alpha2Image = args.getObjectParameter(1);
        Raster alpha2 = alpha2Image == null ? null : ((RenderedImage) alpha2Image).getData();
        // JAI's composite also supports premultiplied alpha and the other destination alpha
        // options, which throw here.
        if (Boolean.TRUE.equals(args.getObjectParameter(2))) {
            throw new IllegalArgumentException("Premultiplied alpha is not supported");
        }
        if (!CompositeDescriptor.DESTINATION_ALPHA_LAST.equals(args.getObjectParameter(3))) {
            throw new IllegalArgumentException("Only DESTINATION_ALPHA_LAST is supported");
        }
        int bands = first.getNumBands();
        // The output is always bytes with alpha scaled by 255, whatever the sources' data type,
        // unlike JAI, whose composite keeps the sources' type.
        WritableRaster out = raster(DataBuffer.TYPE_BYTE, first.getWidth(), first.getHeight(), bands + 1,
                origin(first));
        double max = 255.0;
        for (int y = 0; y < first.getHeight(); y++) {
            for (int x = 0; x < first.getWidth(); x++) {
                int fx = first.getMinX() + x;
                int fy = first.getMinY() + y;
                double a1 = alpha1.getSampleDouble(alpha1.getMinX() + x, alpha1.getMinY() + y, 0) / max;
                double a2 = alpha2 == null ? 1.0 : alpha2.getSampleDouble(alpha2.getMinX() + x, alpha2.getMinY() + y, 0) / max;
                double alpha = a1 + a2 * (1 - a1);
                for (int b = 0; b < bands; b++) {
                    double s1 = first.getSampleDouble(fx, fy, b);
                    double s2 = second.getSampleDouble(second.getMinX() + x, second.getMinY() + y, b);
                    double color = alpha == 0 ? 0 : (s1 * a1 + s2 * a2 * (1 - a1)) / alpha;
                    out.setSample(fx, fy, b, clamp(DataBuffer.TYPE_BYTE, color));
                }
                out.setSample(fx, fy, bands, clamp(DataBuffer.TYPE_BYTE, alpha * max));
            }
        }
        return new RenderedOp(out, colorModel(DataBuffer.TYPE_BYTE, bands + 1, true));
    }

    private interface SampleFunction {

        double apply(int band, double sample);
    }

    /**
     * A new image of the data type whose samples are the function of the source's.
     */
    private static RenderedOp apply(RenderedImage source, int dataType, SampleFunction function) {
        Raster data = source.getData();
        int bands = data.getNumBands();
        WritableRaster out;
        ColorModel colorModel;
        if (dataType == data.getSampleModel().getDataType()) {
            out = data.createCompatibleWritableRaster(data.getBounds());
            colorModel = source.getColorModel();
        } else {
            out = raster(dataType, data.getWidth(), data.getHeight(), bands, origin(data));
            colorModel = colorModel(dataType, bands, source.getColorModel() != null && source.getColorModel().hasAlpha());
        }
        for (int y = data.getMinY(); y < data.getMinY() + data.getHeight(); y++) {
            for (int x = data.getMinX(); x < data.getMinX() + data.getWidth(); x++) {
                for (int b = 0; b < bands; b++) {
                    out.setSample(x, y, b, clamp(dataType, function.apply(b, data.getSampleDouble(x, y, b))));
                }
            }
        }
        return new RenderedOp(out, colorModel);
    }

    private static Point origin(Raster raster) {
        return new Point(raster.getMinX(), raster.getMinY());
    }

    private static WritableRaster raster(int dataType, int width, int height, int bands, Point origin) {
        int[] offsets = new int[bands];
        for (int b = 0; b < bands; b++) {
            offsets[b] = b;
        }
        return Raster.createWritableRaster(
                new PixelInterleavedSampleModel(dataType, width, height, bands, width * bands, offsets), origin);
    }

    /**
     * Gray or RGB, with alpha as the last band when asked; null for other band counts.
     */
    private static ColorModel colorModel(int dataType, int bands, boolean alpha) {
        int colors = alpha ? bands - 1 : bands;
        if (colors != 1 && colors != 3) {
            return null;
        }
        ColorSpace space = ColorSpace.getInstance(colors == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        return new ComponentColorModel(space, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
                dataType);
    }

    /**
     * The value rounded and kept in the range of an integer data type.
     */
    private static double clamp(int dataType, double value) {
        switch (dataType) {
        case DataBuffer.TYPE_BYTE:
            return Math.max(0, Math.min(255, Math.round(value)));
        case DataBuffer.TYPE_USHORT:
            return Math.max(0, Math.min(65535, Math.round(value)));
        case DataBuffer.TYPE_SHORT:
            return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        case DataBuffer.TYPE_INT:
            return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
        default:
            return value;
        }
    }
}
