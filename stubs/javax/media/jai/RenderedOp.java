// Stand-in for the imaging API's RenderedOp: only the members this program calls.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * The result of an operation of {@link JAI}; it is computed when made.
 */
public class RenderedOp extends ImageOnRaster {

    RenderedOp(WritableRaster raster, ColorModel colorModel) {
        super(raster, colorModel);
    }

    /**
     * The rendered image of the operation: this one, since it is computed when made.
     */
    public RenderedOp createInstance() {
        // Returns this image, where the real method makes a new rendering on each call.
        return this;
    }

    /**
     * The image as a BufferedImage.
     *
     * @throws IllegalStateException when the image has no color model
     */
    public BufferedImage getAsBufferedImage() {
        if (colorModel == null) {
            throw new IllegalStateException("The image has no color model");
        }
        return new BufferedImage(colorModel, atOrigin(), colorModel.isAlphaPremultiplied(), null);
    }
}
