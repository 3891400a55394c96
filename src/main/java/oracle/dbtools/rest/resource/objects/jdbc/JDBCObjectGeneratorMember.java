/*
 * Declares a generated object's member as an aliasable data identifier, with a builder whose
 * methods return the member builder type so calls can be chained.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.raptor.datatypes.DataType;

public interface JDBCObjectGeneratorMember extends DataIdentifier, Aliasable {

	/*
	 * Interface
	 */

	interface Builder extends DataIdentifier.Builder {
		@Override
		JDBCObjectGeneratorMember build();

		@Override
		Builder name(final String name);

		Builder aliasing(final String aliasing);

		@Override
		Builder type(final Class<?> type);

		@Override
		Builder type(final DataType type);
	}

	/*
	 * Interface
	 */

	@Override
	Builder modify();

	/**
	 * Members are updatable unless an implementation overrides this.
	 */
	default boolean updatable() {
		return true;
	}
}
