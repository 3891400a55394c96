package oracle.dbtools.rest.requests;

/**
 * Makes the parsers of the parameters of requests.
 */
public interface RequestParameters {

	/**
	 * @return a new builder of a parser
	 */
	RequestParametersParser.Builder requestParser();
}
