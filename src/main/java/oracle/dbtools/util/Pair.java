/*
 * Holds two values with value equality: two pairs are equal when both parts are equal, and null
 * parts are allowed.
 */
package oracle.dbtools.util;

import java.util.Objects;

/**
 * Two values held together.
 */
public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(final F first, final S second) {
		this.first = first;
		this.second = second;
	}

	public F first() {
		return first;
	}

	public S second() {
		return second;
	}

	@Override
	public boolean equals(final Object obj) {
		// instanceof also rejects null. Type arguments are not checked, so pairs of different
		// declared types but equal parts are equal.
		if (!(obj instanceof Pair)) {
			return false;
		}
		final Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
