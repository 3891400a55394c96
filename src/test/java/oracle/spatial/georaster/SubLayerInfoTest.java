/*
 * Writes a sublayer whose description holds an ampersand, double quotes and angle brackets, then
 * checks how each output escapes them. XML escapes &, < and > and leaves the quotes as they are.
 * JSON escapes only the quotes, with backslashes.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A sublayer as it is written to XML and JSON.
 */
class SubLayerInfoTest {

    @Test
    void textIsEscapedInXmlAndJson() throws Exception {
        SubLayerInfo layer = new SubLayerInfo("subLayer");
        layer.setLayerNumber(1);
        layer.setLayerDimensionOrdinate(0);
        Vector<String> description = new Vector<>();
        description.add("roads & \"rivers\" <2020>");
        layer.setDescription(description);
        StringBuilder xml = new StringBuilder();
        layer.getXMLString("", xml);
        StringBuilder json = new StringBuilder();
        layer.getJSONString(json, null);
        assertTrue(xml.toString().contains("<description>roads &amp; \"rivers\" &lt;2020&gt;</description>"), xml.toString());
        assertTrue(json.toString().contains("\"description\":\"roads & \\\"rivers\\\" <2020>\""), json.toString());
    }
}
