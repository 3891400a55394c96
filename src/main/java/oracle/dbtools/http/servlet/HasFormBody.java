package oracle.dbtools.http.servlet;

/**
 * A request that holds its body as a {@link FormBody}.
 */
public interface HasFormBody {
    /**
     * FormBody.formBody returns this instead of wrapping the request's stream again.
     */
    FormBody formBody();
}
