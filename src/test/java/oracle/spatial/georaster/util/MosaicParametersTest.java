/*
 * Checks that a fresh MosaicParameters, after setting both reference values, formats itself with
 * fillGap still true.
 */
package oracle.spatial.georaster.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MosaicParametersTest {

    @Test
    void toStringsWritesTheReferenceValues() {
        MosaicParameters params = new MosaicParameters();
        params.setReferenceValue1(10.5);
        params.setReferenceValue2(20.0);
        // Exact match pins field order and spacing.
        assertEquals("fillGap=true referenceValue1=10.5 referenceValue2=20.0", params.toStrings());
    }
}
