package oracle.dbtools.rest.resource.modules.jdbc;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * The handler chosen for a request is no longer defined, or its module is no longer published:
 * 404.
 */
public class ResourceHandlerNotFoundException extends NotFoundException {

	public ResourceHandlerNotFoundException(RoutePattern pattern, Number handlerId) {
		// The detail is not translated. It is the pattern followed by the handler id in
		// parentheses.
		super(Reason.reason("handler", Translatables.notTranslatable(pattern + " (" + handlerId + ")")));
	}

	/**
	 * Fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = -3358114346103818263L;
}
