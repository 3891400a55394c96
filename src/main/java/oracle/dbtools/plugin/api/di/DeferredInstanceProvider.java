package oracle.dbtools.plugin.api.di;

import java.util.Iterator;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Provides the instances of a qualifier as another locator holds them at the
 * time they are asked for. Every call selects again, so later changes to the
 * locator show through this provider.
 *
 * @param <T> the service type.
 */
public class DeferredInstanceProvider<T> implements InstanceProvider<T> {

	private final InstanceLocator locator;
	private final TypeQualifier<T> qualifier;

	/**
	 * Creates a provider deferring to a locator.
	 *
	 * @param locator   the locator to select from.
	 * @param qualifier the qualifier to select.
	 */
	public DeferredInstanceProvider(InstanceLocator locator, TypeQualifier<T> qualifier) {
		// A null locator fails only at the first selection.
		this.locator = locator;
		this.qualifier = qualifier;
	}

	@Override
	public T get() {
		return selected().get();
	}

	@Override
	public boolean hasMultiple() {
		return selected().hasMultiple();
	}

	@Override
	public boolean isUnsatisfied() {
		return selected().isUnsatisfied();
	}

	@Override
	public Iterator<T> iterator() {
		return selected().iterator();
	}

	/**
	 * The locator that instances are selected from.
	 *
	 * @return the locator.
	 */
	public InstanceLocator locator() {
		return locator;
	}

	@Override
	public TypeQualifier<T> qualifier() {
		return qualifier;
	}

	@Override
	public String toString() {
		// Only the qualifier is printed; printing the locator too could print a map that holds
		// this provider.
		final StringBuilder builder = new StringBuilder();
		builder.append("DeferredInstanceProvider [qualifier=");
		builder.append(qualifier);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Selects again on every call, so hasMultiple followed by get may see two different states of
	 * the locator.
	 */
	private InstanceProvider<T> selected() {
		return locator.select(qualifier);
	}
}
