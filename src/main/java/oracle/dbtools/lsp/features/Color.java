/*
 * Holds an RGBA color and writes it as a JSON object with red, green, blue and alpha members.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

/**
 * An RGBA color, each part from 0 to 1.
 */
public class Color implements Jsonable {
	/**
	 * Shared instances for connection states: connected is green, disconnected grey, error red.
	 */
	public static final Color connected = new Color(0, 0.8, 0, 1);
	public static final Color disconnected = new Color(0.6, 0.6, 0.6, 1);
	public static final Color error = new Color(0.9, 0, 0, 1);

	public final double red;
	public final double green;
	public final double blue;
	public final double alpha;

	public Color(double red, double green, double blue, double alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	@Override
	public String toJson() {
		// Parts print as Java doubles, so connected gives
		// {"red":0.0,"green":0.8,"blue":0.0,"alpha":1.0}.
		return "{\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"alpha\":" + alpha + "}";
	}
}
