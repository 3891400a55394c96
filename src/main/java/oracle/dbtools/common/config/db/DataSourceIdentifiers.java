package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.functions.CheckedSupplier;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/** Collected information about data source identifiers */
@Provides
public class DataSourceIdentifiers {
  private final TimingClock clock;
  private final Iterable<DataSourceValidity> validators;

  /**
   * Creates an instance with the given validators
   *
   * @param validators Validity checks for data sources
   * @param clock Timing facility
   */
  @Inject
  public DataSourceIdentifiers(Iterable<DataSourceValidity> validators, TimingClock clock) {
    this.validators = validators;
    this.clock = clock;
  }

  /**
   * Returns the validity for the given data source identifier.
   *
   * @param id Data source identifier
   * @return Validity for the given data source identifier
   */
  public MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id) {
    // The first validator returning non-null decides: valid yields its value, and invalid throws
    // its error. A null result means the validator abstains. If all abstain, the result is null.
    CheckedSupplier<DataSourceIdentifier> loader =
        () -> {
          try {
            DataSourceIdentifier poolKey = id.poolIdentifier();
            for (DataSourceValidity validator : validators) {
              MaybeValid<DataSourceIdentifier> validity = validator.validity(poolKey);
              if (validity != null) {
                if (validity.isValid()) {
                  return validity.get();
                } else {
                  throw (Exception) validity.error();
                }
              }
            }
            return null;
          } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so MaybeValid can match it against the
            // not-present exceptions.
            throw rethrow(thrown);
          }
        };
    return MaybeValid.loader(clock, loader)
        .notPresentIndicatedBy(ConnectionPoolExceptions.notPresentExceptions())
        .load();
  }

  /** Rethrows the given throwable without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so nothing is checked at runtime. The return type lets callers write
    // "throw rethrow(e)".
    throw (T) thrown;
  }
}
