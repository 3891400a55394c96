/*
 * Wraps a failure to load a tenant mapping as a service-unavailable server error carrying a "pool"
 * reason, built only through the static factory. Its load-error category comes from the cause when
 * the cause carries one, otherwise UNEXPECTED, and it never reports a remote server error.
 */
package oracle.dbtools.url.mapping.tenant;

import java.util.Objects;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;

public class TenantMappingUnavailableException extends ServiceUnavailableException
        implements TenantMapping.Loader.ExceptionTrait {
    private static final long serialVersionUID = -6993589533269014268L;

    private TenantMappingUnavailableException(final Throwable cause) {
        super(
                SERVER_ERROR,
                cause,
                reasons(cause));
    }

    private static Iterable<Reason> reasons(final Throwable cause) {
        return Reason.reasons(
                "pool",
                cause
        );
    }

    @Override
    public TenantMapping.LoaderError tenantMappingLoadError() {
        final Throwable cause = getCause();
        // Delegating keeps the cause's own category instead of collapsing every failure to
        // UNEXPECTED.
        if (cause instanceof TenantMapping.Loader.ExceptionTrait) {
            return ((TenantMapping.Loader.ExceptionTrait) cause).tenantMappingLoadError();
        }

        return TenantMapping.LoaderError.UNEXPECTED;
    }

    @Override
    public boolean isRemoteServerError() {
        return false;
    }

    public static TenantMappingUnavailableException from(final Throwable cause) {
        // A null cause fails here, so getCause() is non-null for every instance.
        Objects.requireNonNull(cause);
        return new TenantMappingUnavailableException(cause);
    }
}
