package oracle.dbtools.rest.requests;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * Gathers the parameters of a request: those of its URI or route, the headers mapped to
 * parameters, the fields of its body, the values of its filter and its pagination.
 */
public interface RequestParametersParser {

	/**
	 * @return the parameters by name
	 * @throws IOException if the body cannot be read
	 */
	MultiMap<String, ?> parameters(HttpServletRequest request) throws IOException;

	/**
	 * @return the type declared for the parameter, null when none was declared
	 */
	Class<?> parameterType(String parameterName);

	/**
	 * Not thread-safe.
	 */
	interface Builder {

		/**
		 * @param parameterHandler a handler of the JSON values of some body properties
		 */
		Builder add(JSONParameterUnmarshalEventHandler.Builder parameterHandler);

		/**
		 * Settings that were never made are passed to the parser as null.
		 */
		RequestParametersParser build();

		/**
		 * @param filterStatement the statement the {@code q} filter applies to
		 */
		Builder filterStatement(String filterStatement);

		/**
		 * @param header        a header
		 * @param parameterName the parameter its values are given as
		 */
		Builder header(CharSequence header, String parameterName);

		/**
		 * @param impliedPayloadPropertyName the property the whole JSON body is the value of
		 */
		Builder impliedPayloadPropertyName(String impliedPayloadPropertyName);

		/**
		 * Null or NOT_PAGINATED adds no pagination parameters.
		 */
		Builder pagination(PaginationMetadata pagination);

		/**
		 * Every value under this name is converted to the type, and a value that cannot be
		 * converted fails the request as a bad request.
		 */
		Builder parameterType(String parameterName, Class<?> type);

		/**
		 * When unset, the pattern comes from the dispatch score stored on the request. When
		 * neither exists, only query parameters are used.
		 */
		Builder pattern(RoutePattern pattern);

		/**
		 * @param qbeJSONColumnName the JSON column the {@code q} filter applies to, null for the
		 *                          columns themselves
		 */
		Builder qbeJSONColumnName(String qbeJSONColumnName);

		/**
		 * Decides which bodies are parsed into fields and which are bound whole through the mode's
		 * own bind.
		 */
		Builder requestBodyParsing(RequestBodyParsing requestBodyParsing);

		/**
		 * @param aliasing the name of a parameter in the request
		 * @param name     the name it is given as
		 */
		Builder uriAliasing(CharSequence aliasing, String name);
	}
}
