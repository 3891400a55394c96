// Stand-in for the imaging API's ComponentSampleModelJAI: only the members this program calls.
package javax.media.jai;

import java.awt.image.ComponentSampleModel;

/**
 * A component sample model; java.awt.image's own does the work.
 */
public class ComponentSampleModelJAI extends ComponentSampleModel {

    public ComponentSampleModelJAI(int dataType, int width, int height, int pixelStride, int scanlineStride,
            int[] bandOffsets) {
        super(dataType, width, height, pixelStride, scanlineStride, bandOffsets);
    }
}
