package oracle.dbtools.url.mapping.tenant;

/**
 * Loads the {@link TenantMapping} of a tenant. The loaders the program provides are tried in
 * turn, and the first mapping found serves the tenant.
 */
public interface TenantMappingLoader extends TenantMapping.Loader<TenantMappingIdentifier, TenantMapping> {
}
