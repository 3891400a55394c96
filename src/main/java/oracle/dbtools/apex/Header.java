package oracle.dbtools.apex;

/**
 * A header given to the OWA environment in addition to those of the request.
 */
public class Header {

	/**
	 * Name and value are stored as given; null is not rejected.
	 */
	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}

	private final String name;
	private final String value;
}
