// Stand-in for the polyglot API's PolyglotException: only the members this program calls.
package org.graalvm.polyglot;

/**
 * An error raised by guest code.
 */
public final class PolyglotException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    PolyglotException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
