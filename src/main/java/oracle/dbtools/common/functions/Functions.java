package oracle.dbtools.common.functions;

import java.util.concurrent.Callable;

/**
 * Adaptors between functional interfaces.
 */
public abstract class Functions {
    private Functions() {
        /* prevent instantiation */
    }

    /**
     * @return a supplier of the values the callable computes.
     */
    public static <T> CheckedSupplier<T> checked(final Callable<T> callable) {
        // Callable.call and CheckedSupplier.get both throw Exception, so this reference fits. Each
        // get runs the callable again.
        return callable::call;
    }
}
