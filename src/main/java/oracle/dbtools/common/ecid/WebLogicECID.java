package oracle.dbtools.common.ecid;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * The execution context identifier that a WebLogic server assigned to the request the current
 * thread serves. It is looked up reflectively, so that nothing of WebLogic is needed when running
 * elsewhere.
 */
public final class WebLogicECID {
    private WebLogicECID() {
        /* prevent instantiation */
    }

    /**
     * @return the identifier of the current request, or nothing when not running in a WebLogic
     *         server (or it assigned none).
     */
    public static Optional<ECID> ecid() {
        // Null when the helper class or method could not be found, so no reflective call is
        // attempted.
        if (CONTEXT_ID == null) {
            return Optional.empty();
        }
        try {
            // getContextId is static, hence the null target.
            final Object id = CONTEXT_ID.invoke(null);
            // An empty identifier counts as none.
            return id == null || id.toString().isEmpty() ? Optional.empty() : Optional.of(ECID.from(id.toString()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * LinkageError is caught as well, so a class that is present but cannot link also means no
     * WebLogic.
     */
    private static Method contextId() {
        try {
            return Class.forName(DIAGNOSTIC_CONTEXT_HELPER).getMethod("getContextId");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    private static final String DIAGNOSTIC_CONTEXT_HELPER = "weblogic.diagnostics.context.DiagnosticContextHelper";
    /**
     * Looked up once, when this class initializes.
     */
    private static final Method CONTEXT_ID = contextId();
}
