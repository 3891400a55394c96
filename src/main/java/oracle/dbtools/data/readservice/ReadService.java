package oracle.dbtools.data.readservice;

import java.io.InputStream;
import java.util.Locale;

/**
 * Reads rows of values from an input: {@link #open()} and {@link #start()} it, read the
 * {@link #getColumnNames() column names}, then each row with {@link #readline()} while
 * {@link #hasMoreRows()}, and {@link #close()} it.
 */
public interface ReadService {

    /**
     * @return the kind of service, for example {@code delimited}
     */
    String getType();

    /**
     * @return the format read, for example {@code csv}
     */
    String getFormat();

    /**
     * @return the names of the columns of the rows
     * @throws DataFormatException if they can't be read
     */
    String[] getColumnNames() throws DataFormatException;

    /**
     * @return how many columns the rows have
     */
    int getColumnCount();

    /**
     * Makes the service ready.
     */
    void open();

    /**
     * Starts reading the input.
     */
    void start();

    /**
     * @return whether there are rows left to read
     */
    boolean hasMoreRows();

    /**
     * @param limit the most rows to read
     * @return whether there are rows left to read within the limit
     */
    boolean hasMoreRows(int limit);

    /**
     * @return the values of the next row
     * @throws DataFormatException if the row can't be read
     */
    Object[] readline() throws DataFormatException;

    /**
     * Lets go of the input.
     */
    void close();

    /**
     * Builds a {@link ReadService}.
     */
    interface Builder {
        /**
         * Creates the service from what was set on this builder. The setters return the builder,
         * so calls can be chained.
         */
        ReadService build();

        /**
         * The input the rows are read from.
         */
        Builder inputStream(InputStream inputStream);

        /**
         * The parameters of reading. A builder may use only a narrower kind of them, and its own
         * defaults for any other kind.
         */
        Builder parms(ReadParmsAPI parms);

        /**
         * @param responseLocales the locales messages are given in
         */
        Builder responseLocales(Iterable<Locale> responseLocales);
    }
}
