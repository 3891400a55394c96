package oracle.dbtools.data.readservice;

/**
 * What {@link ReadService}s share: the count of rows read, and the limit on it.
 */
public abstract class ReadServiceBase implements ReadService {

    protected ReadServiceBase() {
    }

    @Override
    public boolean hasMoreRows(int limit) {
        // The limit is checked first, so no input is consumed once it is reached. A limit of zero
        // or less reads nothing.
        return rowsRead < limit && hasMoreRows();
    }

    /**
     * The rows read so far.
     */
    protected int rowsRead;
}
