package oracle.dbtools.http.entrypoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;

/**
 * No dispatcher handles the request: it is answered as "Not Found" (404).
 */
public class DispatcherNotFoundException extends NotFoundException {

    /**
     * Transient, so this is null after deserialization.
     */
    private final transient List<Object> candidates;

    /**
     * @param candidates the dispatchers that were asked, for diagnosis
     */
    public DispatcherNotFoundException(Collection<?> candidates) {
        super(Reason.reason("url", new TranslatableMessage(HttpMessages.class, HttpMessages.ResourceNotFound,
            "No resource is found for the request URL",
            new Object[0])));
        // Copied, so later changes to the caller's collection do not show. A null collection
        // throws NullPointerException.
        this.candidates = new ArrayList<>(candidates);
    }

    /**
     * @return the dispatchers that were asked
     */
    public List<Object> candidates() {
        return candidates;
    }

    private static final long serialVersionUID = 1L;
}
