// Part of the stand-in for the imaging API: an image held as one raster (one tile) of java.awt.image.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A RenderedImage whose pixels are one WritableRaster, with an optional color model and named
 * properties.
 */
abstract class ImageOnRaster implements RenderedImage {

    WritableRaster raster;

    ColorModel colorModel;

    final Map<String, Object> properties = new HashMap<>();

    final Vector<RenderedImage> sources = new Vector<>();

    ImageOnRaster(WritableRaster raster, ColorModel colorModel) {
        this.raster = raster;
        this.colorModel = colorModel;
    }

    @Override
    public Vector<RenderedImage> getSources() {
        return sources;
    }

    @Override
    public Object getProperty(String name) {
        Object value = properties.get(name);
        return value == null ? java.awt.Image.UndefinedProperty : value;
    }

    @Override
    public String[] getPropertyNames() {
        return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public SampleModel getSampleModel() {
        return raster.getSampleModel();
    }

    @Override
    public int getWidth() {
        return raster.getWidth();
    }

    @Override
    public int getHeight() {
        return raster.getHeight();
    }

    @Override
    public int getMinX() {
        return raster.getMinX();
    }

    @Override
    public int getMinY() {
        return raster.getMinY();
    }

    @Override
    public int getNumXTiles() {
        return 1;
    }

    @Override
    public int getNumYTiles() {
        return 1;
    }

    @Override
    public int getMinTileX() {
        return 0;
    }

    @Override
    public int getMinTileY() {
        return 0;
    }

    @Override
    public int getTileWidth() {
        return raster.getWidth();
    }

    @Override
    public int getTileHeight() {
        return raster.getHeight();
    }

    @Override
    public int getTileGridXOffset() {
        return raster.getMinX();
    }

    @Override
    public int getTileGridYOffset() {
        return raster.getMinY();
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        // tileX and tileY are ignored: any indexes give the one raster, whereas the interface
        // indexes its tiles, and with this single-tile grid only 0,0 names one.
        return raster;
    }

    @Override
    public Raster getData() {
        return getData(raster.getBounds());
    }

    @Override
    public Raster getData(Rectangle rect) {
        WritableRaster copy = raster.createCompatibleWritableRaster(rect);
        copy.setRect(raster);
        return copy;
    }

    @Override
    public WritableRaster copyData(WritableRaster outRaster) {
        WritableRaster target = outRaster == null ? raster.createCompatibleWritableRaster(raster.getBounds()) : outRaster;
        target.setRect(raster);
        return target;
    }

    /**
     * The raster moved to 0,0, as a BufferedImage needs it.
     */
    WritableRaster atOrigin() {
        if (raster.getMinX() == 0 && raster.getMinY() == 0) {
            return raster;
        }
        return raster.createWritableTranslatedChild(0, 0);
    }

}
