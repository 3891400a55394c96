package oracle.dbtools.http.errors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.Translatables;

/**
 * "Unsupported Media Type" (415): the request's body is of a type the resource does not read.
 */
public class UnsupportedMediaTypeException extends ServletResponseException {

    private final List<String> supportedTypes;

    public UnsupportedMediaTypeException() {
        super(415, USER_ERROR);
        // Empty for the constructors that take no types.
        this.supportedTypes = Collections.emptyList();
    }

    public UnsupportedMediaTypeException(Reason... reasons) {
        super(415, USER_ERROR, null, reasons);
        this.supportedTypes = Collections.emptyList();
    }

    /**
     * @param message why the type is not supported
     * @param supportedTypes the media types that are supported
     */
    public UnsupportedMediaTypeException(String message, String... supportedTypes) {
        // The message becomes a reason aimed at the Content-Type header and is not translated.
        super(415, USER_ERROR, null, Reason.reason("Content-Type", Translatables.notTranslatable(message)));
        // The list is backed by the caller's array, so changes to that array show through.
        this.supportedTypes = Arrays.asList(supportedTypes);
    }

    private static final long serialVersionUID = 1L;
}
