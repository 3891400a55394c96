package oracle.dbtools.apex.hooks;

/**
 * A step that may take part in the handling of a gateway request.
 */
public interface IProcessor {

	/**
	 * Whether a processor handled the request (or the file), or left it to the gateway.
	 */
	enum STATUS {
		/**
		 * DECLINED leaves the gateway to carry on with its own handling.
		 */
		HANDLED, DECLINED
	}
}
