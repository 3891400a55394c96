/*
 * Holds the fixed error texts as public static final String constants that callers share by
 * reference. Entries containing a %s slot are templates to be filled in with String.format, and
 * the others are complete sentences. The class keeps no state and neither checks nor formats
 * anything itself.
 */
package oracle.graph.rdf.ords.constants;

/**
 * Only compile-time constant strings live here, and Java inlines their values into any class that
 * references them, so an edited text reaches a caller only after that caller is recompiled.
 */
public class ErrorMessages {

	/** ORDS messages **/
	public static final String UNREQ_POST_REQUEST_MSG = "Unrecognized HTTP POST request: %s";
	/**
	 * Each HTTP-method template takes exactly one value, e.g. String.format(UNREQ_GET_REQUEST_MSG,
	 * "/x") yields "Unrecognized HTTP GET request: /x"; formatting it with no argument throws
	 * MissingFormatArgumentException.
	 */
	public static final String UNREQ_GET_REQUEST_MSG = "Unrecognized HTTP GET request: %s";
	public static final String UNREQ_DELETE_REQUEST_MSG = "Unrecognized HTTP DELETE request: %s";
	public static final String UNREQ_PUT_REQUEST_MSG = "Unrecognized HTTP PUT request: %s";
	/**
	 * Takes one value after the colon, the same way as the request templates above.
	 */
	public static final String INVALID_NET_INFO_URL_MSG = "Invalid RDF Network Owner or Name in URL: %s";
	/**
	 * These texts contain no % sign, so running them through String.format returns them unchanged
	 * and any extra arguments are ignored.
	 */
	public static final String UNEXPECTED_SQL_ERROR_WHEN_PROCESSING_SEM_APIS_REQUEST_MSG = "Unexpected SQL error when processing SEM_APIS request";
	public static final String UNEXPECTED_SQL_ERROR_WHEN_PROCESSING_SPARQL_MSG = "Unexpected SQL error when processing SPARQL";
	public static final String UNEXPECTED_RDF_ERROR_WHEN_PROCESSING_SPARQL_MSG = "Unexpected RDF error when processing SPARQL";
	public static final String UNEXPECTED_RDF_ERROR_WHEN_PROCESSING_SPARQL2SQL_REQUEST_MSG = "Unexpected RDF error when processing SPARQL2SQL request";
	public static final String UNEXPECTED_SQL_ERROR_WHEN_PROCESSING_SPARQL2SQL_REQUEST_MSG = "Unexpected SQL error when processing SPARQL2SQL request";
	/**
	 * Here %s follows "request " with no colon, so formatting with the value q gives "No query
	 * found in SPARQL request q"; the next two templates have the same shape.
	 */
	public static final String NO_QUERY_FOUND_IN_SPARQL_REQUEST_MSG = "No query found in SPARQL request %s";
	public static final String NO_QUERY_OR_UPDATE_FOUND_IN_SPARQL_REQUEST_MSG = "No query or update found in SPARQL request %s";
	public static final String SPARQL_UPDATE_NOT_ALLOWED_THROUGH_HTTP_GET_MSG = "SPARQL Update not allowed through HTTP GET %s";
	public static final String UNEXPECTED_SQL_ERROR_WHEN_PROCESSING_GRAPH_STORE_PROTOCOL_REQUEST_MSG = "Unexpected SQL error when processing Graph Store Protocol request";
	public static final String UNEXPECTED_RDF_ERROR_WHEN_PROCESSING_GRAPH_STORE_PROTOCOL_REQUEST_MSG = "Unexpected RDF error when processing Graph Store Protocol request";

	/**
	 * This template and the next each take the single offending value after the colon.
	 */
	public static final String INVALID_RDF_MIME_TYPE_MSG = "Invalid RDF MIME type: %s";
	public static final String UNEXPECTED_LEADING_CHARACTER_FOR_RDF_TERM_MSG = "Unexpected leading character for RDF term: %s";
	public static final String GRAPH_URI_IS_NOT_ABSOLUTE_MSG = "Graph URI is not absolute";
	/**
	 * The format lists in these three texts are literal wording and are not read by any code, so a
	 * change in the accepted formats has to be copied into these strings by hand.
	 */
	public static final String UNSUPPORTED_RDF_RETURN_FORMAT_MSG = "Unsupported RDF serialization format. Supported formats: application/n-triples";
	public static final String UNSUPPORTED_SPARQL_RESULT_FORMAT_MSG = "Unsupported SPARQL query result format. Supported formats: application/sparql-results+xml, application/sparql-results+json";
	public static final String UNSUPPORTED_RDF_INPUT_FORMAT_MSG = "Unsupported RDF serialization format. Supported formats: application/n-triples, text/turtle, application/trig";
	/**
	 * Fixed sentences with no slot, returned as is.
	 */
	public static final String INVALID_RDF_SYNTAX_MSG = "Invalid RDF syntax";
	public static final String INVALID_SPARQL_SYNTAX_MSG = "Invalid SPARQL syntax";
	public static final String INVALID_RDF_RESOURCE_SYNTAX_MSG = "Invalid RDF resource syntax";
	/**
	 * From here on the names drop the _MSG suffix, but the values are still fixed sentences with
	 * no %s slot.
	 */
	public static final String SPECIFIED_GRAPH_DOES_NOT_EXIST = "Specified graph does not exist";
	public static final String DEFAULT_GRAPH_IS_EMPTY = "Default graph is empty";
	public static final String SPECIFIED_TABLESPACE_DOES_NOT_EXIST = "Specified tablespace does not exist";
	public static final String INSUFFICIENT_PRIVILEGES_TO_CREATE_RDF_NETWORK = "Insufficient privileges to create the specified RDF network";
	public static final String SPECIFIED_RDF_NETWORK_ALREADY_EXISTS = "Specified RDF network already exists";
	public static final String CANNOT_DROP_NON_EMPTY_RDF_NETWORK = "Cannot drop non-empty RDF network";
	public static final String SPECIFIED_RDF_NETWORK_DOES_NOT_EXIST = "Specified RDF network does not exist";
	public static final String REQUESTED_RESOURCE_DOES_NOT_EXIST = "Requested resource does not exist";
	public static final String SPECIFIED_MODEL_ALREADY_EXISTS = "Specified model already exists";
	public static final String SPECIFIED_MODEL_DOES_NOT_EXIST = "Specified model does not exist";
	public static final String SPECIFIED_VIRTUAL_MODEL_DOES_NOT_EXIST = "Specified virtual model does not exist";
	/**
	 * The model-rulebase texts differ only in wording, so each condition keeps its own constant.
	 */
	public static final String SPECIFIED_ENTAILMENT_ALREADY_EXISTS_WITH_A_VALID_STATUS = "Specified entailment already exists with a VALID status";
	public static final String NO_ENTAILMENT_EXISTS_FOR_THE_SPECIFIED_MODEL_RULEBASE_COMBINATION = "No entailment exists for the specified model-rulebase combination";
	public static final String A_VIRTUAL_MODEL_ALREADY_EXISTS_FOR_THE_SPECIFIED_MODEL_RULEBASE_COMBINATION = "A virtual model already exists for the specified model-rulebase combination";
	public static final String A_VIRTUAL_MODEL_OR_ENTAILMENT_ALREADY_EXISTS_WITH_THE_SPECIFIED_NAME = "A virtual model or entailment already exists with the specified name";
	public static final String AN_ENTAILMENT_ALREADY_EXISTS_FOR_THE_SPECIFIED_MODEL_RULEBASE_COMBINATION = "An entailment already exists for the specified model-rulebase combination";
	public static final String AN_ENTAILMENT_WITH_THE_SPECIFIED_NAME_ALREADY_EXISTS_FOR_A_DIFFERENT_MODEL_RULEBASE_COMBINATION = "An entailment with the specified name already exists for a different model-rulebase combination";
	public static final String SPECIFIED_ENTAILMENT_DOES_NOT_EXIST = "Specified entailment does not exist";
	public static final String SPECIFIED_RULEBASE_DOES_NOT_EXIST = "Specified rulebase does not exist";
	/**
	 * The _MSG suffix resumes here, and these two texts have no slot.
	 */
	public static final String CANNOT_UPDATE_VM_MSG = "Updates cannot be applied to virtual models";
	public static final String CANNOT_UPDATE_RDFVIEW_MSG = "Updates cannot be applied to RDF Views";
	/**
	 * Fixed texts that separate a failure fetching many rows from a failure fetching one.
	 */
	public static final String UNEXPECTED_SQL_ERROR_COLLECTION_MSG = "Unexpected SQL error when retrieving collection";
	public static final String UNEXPECTED_SQL_ERROR_SINGLE_MSG = "Unexpected SQL error when retrieving single result";
	/**
	 * Two slots filled in order, e.g. String.format(UNEXPECTED_NUM_PARAMS_MSG, "GET", 3) gives
	 * "Unexpected number of parameters for HTTP GET: 3"; passing fewer than two arguments throws
	 * MissingFormatArgumentException.
	 */
	public static final String UNEXPECTED_NUM_PARAMS_MSG = "Unexpected number of parameters for HTTP %s: %s";
	/**
	 * A fixed sentence with no slot, which names no media type.
	 */
	public static final String UNSUPPORTED_MEDIA_TYPE_MSG = "Unsupported media type";
}
