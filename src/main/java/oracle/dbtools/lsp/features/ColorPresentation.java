package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * How a color is written, as offered by the color picker.
 */
public class ColorPresentation implements Jsonable {
	public final String label;

	public ColorPresentation(String label) {
		this.label = label;
	}

	@Override
	public String toJson() {
		// label is always written as a JSON string after passing through Util.sugarcoatText.
		return "{\"label\":\"" + Util.sugarcoatText(label) + "\"}";
	}
}
