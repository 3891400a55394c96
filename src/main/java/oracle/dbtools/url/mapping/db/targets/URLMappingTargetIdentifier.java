package oracle.dbtools.url.mapping.db.targets;

/**
 * Identifies the database a request was mapped to, so that what is kept per database (caches,
 * keys) can be kept by it: equal identifiers name the same database.
 */
public interface URLMappingTargetIdentifier {

	/**
	 * These are redeclared to make value equality part of the contract: identifiers are used as
	 * keys for what is kept per database.
	 */
	@Override
	public boolean equals(Object obj);

	@Override
	public int hashCode();
}
