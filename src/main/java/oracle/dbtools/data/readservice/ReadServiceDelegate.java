/*
 * Passes each ReadService call on to the service that getDelegate returns, so a subclass overrides
 * only the calls it changes and inherits the rest. getDelegate is called anew on every call, so it
 * should give back the same service through the whole open, start, read and close sequence.
 */
package oracle.dbtools.data.readservice;

/**
 * A {@link ReadService} that passes on to another; subclasses change what they need to.
 */
public abstract class ReadServiceDelegate implements ReadService {

    protected ReadServiceDelegate() {
    }

    /**
     * @return the service passed on to
     */
    protected abstract ReadService getDelegate();

    @Override
    public void close() {
        getDelegate().close();
    }

    @Override
    public int getColumnCount() {
        return getDelegate().getColumnCount();
    }

    @Override
    public String[] getColumnNames() throws DataFormatException {
        return getDelegate().getColumnNames();
    }

    @Override
    public String getFormat() {
        return getDelegate().getFormat();
    }

    @Override
    public String getType() {
        return getDelegate().getType();
    }

    @Override
    public boolean hasMoreRows() {
        return getDelegate().hasMoreRows();
    }

    /**
     * Goes to the delegate's own limited check, so an override of hasMoreRows() in a subclass is
     * not used by this one.
     */
    @Override
    public boolean hasMoreRows(int limit) {
        return getDelegate().hasMoreRows(limit);
    }

    @Override
    public void open() {
        getDelegate().open();
    }

    @Override
    public Object[] readline() throws DataFormatException {
        return getDelegate().readline();
    }

    @Override
    public void start() {
        getDelegate().start();
    }
}
