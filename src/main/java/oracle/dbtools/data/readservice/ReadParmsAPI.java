package oracle.dbtools.data.readservice;

/**
 * How a {@link ReadService} reads its input.
 */
public interface ReadParmsAPI {

    /**
     * The kinds of input.
     */
    enum SERVICE_TYPE {
        /**
         * Delimited text, for example comma separated values, with a header line of column
         * names.
         */
        DELIMITED,
        /**
         * A JSON array of objects.
         */
        JSON
    }

    /**
     * @return the kind of input
     */
    SERVICE_TYPE getServiceType();

    /**
     * @return the builder of the service that reads the input, null for the one of the
     *         {@link #getServiceType() kind of input}
     */
    ReadService.Builder getReadServiceBuilder();
}
