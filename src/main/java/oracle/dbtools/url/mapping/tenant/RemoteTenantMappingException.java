/*
 * Servlet response error raised when loading a tenant mapping fails on a remote server. It can
 * only be created through from, which rejects a null cause. isRemoteServerError always reports
 * true. The loader error is taken from the cause when the cause carries ExceptionTrait, and is
 * UNEXPECTED otherwise.
 */
package oracle.dbtools.url.mapping.tenant;

import java.util.Objects;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

public class RemoteTenantMappingException extends ServletResponseException implements TenantMapping.Loader.ExceptionTrait {
  private static final long serialVersionUID = -3073880090099921931L;

  private RemoteTenantMappingException(Throwable cause) {
    // Passes status 573 and the reasons derived from the cause under the "pool" key.
    super(573, SERVER_ERROR, cause, reasons(cause));
  }

  private static Iterable<Reason> reasons(Throwable cause) {
      return Reason.reasons("pool", cause);
  }
  
  @Override
  public TenantMapping.LoaderError tenantMappingLoadError() {
    Throwable cause = this.getCause();
    // Delegating to the cause keeps the original classification, such as UNAUTHORIZED, instead of
    // losing it inside the wrapper.
    if (cause instanceof TenantMapping.Loader.ExceptionTrait) {
      return ((TenantMapping.Loader.ExceptionTrait)cause).tenantMappingLoadError();
    }
    
    return TenantMapping.LoaderError.UNEXPECTED;
  }

  @Override
  public boolean isRemoteServerError() {
    return true;
  }
  
  /**
   * Creates a remote server error on the given cause.
   * @param cause the causing error/exception
   * @return a server error exception
   */
  public static RemoteTenantMappingException from(Throwable cause) {
    Objects.requireNonNull(cause);
    return new RemoteTenantMappingException(cause);
  }
}
