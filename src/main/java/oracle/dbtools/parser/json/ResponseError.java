package oracle.dbtools.parser.json;

/**
 * The error member of a JSON-RPC response.
 */
public class ResponseError implements Jsonable {
	public final int code;
	public final String message;
	public final String data;

	/**
	 * @param message already escaped for JSON
	 * @param data    already escaped for JSON; empty for none
	 */
	public ResponseError(int code, String message, String data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	@Override
	public String toJson() {
		// The data member is omitted when data is null or empty. Message and data go in unescaped,
		// so callers must escape them first.
		return "{\"code\":" + code + ",\"message\":\"" + message + "\"" + (data == null || data.isEmpty() ? "" : ",\"data\":\"" + data + "\"") + "}";
	}
}
