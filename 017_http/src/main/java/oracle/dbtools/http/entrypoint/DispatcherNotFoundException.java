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

    private final transient List<Object> candidates;

    /**
     * @param candidates the dispatchers that were asked, for diagnosis
     */
    public DispatcherNotFoundException(Collection<?> candidates) {
        super(Reason.reason("url", new TranslatableMessage(HttpMessages.class, HttpMessages.ResourceNotFound,
            "The request could not be mapped to any database. Check the request URL is correct, and that URL to database mappings have been correctly configured",
            new Object[0])));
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
