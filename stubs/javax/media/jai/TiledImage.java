// Stand-in for the imaging API's TiledImage: only the members this program calls.
package javax.media.jai;

import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

/**
 * A writable image of the given bounds and layout, held as one raster.
 */
public class TiledImage extends ImageOnRaster {

    /**
     * The tile grid offsets place the tiles; the whole image is one tile here, so they change
     * nothing.
     */
    public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
            SampleModel sampleModel, ColorModel colorModel) {
        super(Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(width, height),
                new Point(minX, minY)), colorModel);
    }

    /**
     * Copies the pixels of the raster where it overlaps the image.
     */
    public void setData(Raster data) {
        raster.setRect(data);
    }
}
