package oracle.dbtools.dispatch;

/**
 * Something that may handle a request, and tells how well.
 *
 * @param <T> the type of the request
 */
public interface Dispatchable<T> {

    /**
     * @param request the request
     * @return how well the request can be handled, {@link DispatchScore#CANNOT_DISPATCH} if not at all
     */
    DispatchScore canDispatch(T request);
}
