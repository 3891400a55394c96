/*
 * Holds one fixed key and value; the shown subclasses only fix the value type, as text, path or
 * encrypted secret.
 */
package oracle.dbtools.connections;

/**
 * A named value of a {@link ConnectionReference}.
 */
public abstract class ReferencePair<T> {

	private final String key;
	private final T value;

	protected ReferencePair(String key, T value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		// A null value prints as key=null.
		return key + '=' + value;
	}
}
