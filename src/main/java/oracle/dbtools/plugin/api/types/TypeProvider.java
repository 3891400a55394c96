package oracle.dbtools.plugin.api.types;

import jakarta.inject.Provider;

import java.util.function.Supplier;

/**
 * A {@code Provider} that is also a {@code Supplier}. It remains fully compliant with JSR-330.
 */
public interface TypeProvider<T> extends Provider<T>, Supplier<T> {
  /**
   * Obtains an instance of the type; this single method satisfies both {@code Provider.get()} and
   * {@code Supplier.get()}.
   *
   * @return an instance of the type
   */
  @Override
  public abstract T get();
}
