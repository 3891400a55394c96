package oracle.dbtools.url.mapping.tenant;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * No tenant mapping serves a request: "Not Found" (404).
 */
public class TenantMappingNotFoundException extends NotFoundException {

	/**
	 * @param id the tenant that has no mapping
	 */
	public TenantMappingNotFoundException(String id) {
		// No cause is recorded.
		this.id = id;
	}

	/**
	 * @param id    the tenant whose request found nothing
	 * @param cause what found nothing
	 */
	public TenantMappingNotFoundException(String id, Throwable cause) {
		super(cause);
		this.id = id;
	}

	@Override
	public String getMessage() {
		// The message depends only on the id, with or without a cause; for example, "No mapping
		// for: example.com".
		return "No mapping for: " + id;
	}

	private final String id;
	private static final long serialVersionUID = 1L;
}
