package oracle.dbtools.data.readservice;

/**
 * How delimited text is read: its encoding, the delimiter between values, the enclosures around
 * values holding delimiters, and the end of lines.
 */
public class ReadParmsDelimitedAPI implements ReadParmsAPI {

    /**
     * Copies every setting, so the builder can be changed and built again without changing this
     * object.
     */
    private ReadParmsDelimitedAPI(Builder b) {
        this.delimiter = b.delimiter;
        this.enclosureLeft = b.enclosureLeft;
        this.enclosureRight = b.enclosureRight;
        this.enclosureRightDouble = b.enclosureRightDouble;
        this.encoding = b.encoding;
        this.lineEnd = b.lineEnd;
        this.lineMax = b.lineMax;
        this.readServiceBuilder = b.readServiceBuilder;
        this.serviceType = b.serviceType;
    }

    /**
     * @return the text between values; empty for a single value on each line
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * @return the text before an enclosed value, null for none
     */
    public String getEnclosureLeft() {
        return enclosureLeft;
    }

    /**
     * @return the text after an enclosed value, null for none
     */
    public String getEnclosureRight() {
        return enclosureRight;
    }

    /**
     * @return the name of the character encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @return the text that ends a line, null for any of {@code \n}, {@code \r\n} or {@code \r}
     */
    public String getLineEnd() {
        return lineEnd;
    }

    /**
     * @return the most characters a line may have, 0 for no limit
     */
    public int getLineMax() {
        return lineMax;
    }

    @Override
    public ReadService.Builder getReadServiceBuilder() {
        // LoadAPI reads with this builder when it is set and with the delimited one when it is
        // null, whatever the service type.
        return readServiceBuilder;
    }

    @Override
    public SERVICE_TYPE getServiceType() {
        return serviceType;
    }

    /**
     * @return whether the right enclosure written twice within an enclosed value stands for
     *         itself
     */
    public boolean isEnclosureRightDouble() {
        return enclosureRightDouble;
    }

    /**
     * Builds {@link ReadParmsDelimitedAPI}s. By default values are separated by commas and may be
     * enclosed in double quotes, the encoding is UTF-8, and lines end in any way and have no
     * limit.
     */
    public static class Builder {

        public ReadParmsDelimitedAPI build() {
            return new ReadParmsDelimitedAPI(this);
        }

        /**
         * An empty delimiter reads one value per line.
         */
        public Builder delimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        /**
         * A null enclosure means values are never enclosed.
         */
        public Builder enclosureLeft(String enclosureLeft) {
            this.enclosureLeft = enclosureLeft;
            return this;
        }

        public Builder enclosureRight(String enclosureRight) {
            this.enclosureRight = enclosureRight;
            return this;
        }

        public Builder enclosureRightDouble(boolean enclosureRightDouble) {
            this.enclosureRightDouble = enclosureRightDouble;
            return this;
        }

        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder lineEnd(String lineEnd) {
            this.lineEnd = lineEnd;
            return this;
        }

        public Builder lineMax(int lineMax) {
            this.lineMax = lineMax;
            return this;
        }

        public Builder readServiceBuilder(ReadService.Builder readServiceBuilder) {
            this.readServiceBuilder = readServiceBuilder;
            return this;
        }

        public Builder serviceType(SERVICE_TYPE serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        private String delimiter = ",";
        private String enclosureLeft = "\"";
        private String enclosureRight = "\"";
        /**
         * With this default, two double quotes within an enclosed value stand for one, so "a""b"
         * is read as a"b.
         */
        private boolean enclosureRightDouble = true;
        private String encoding = "UTF-8";
        /**
         * Null accepts \n, \r\n and \r alike.
         */
        private String lineEnd;
        /**
         * 0 allows lines of any length.
         */
        private int lineMax;
        private ReadService.Builder readServiceBuilder;
        private SERVICE_TYPE serviceType = SERVICE_TYPE.DELIMITED;
    }

    private final String delimiter;
    private final String enclosureLeft;
    private final String enclosureRight;
    private final boolean enclosureRightDouble;
    private final String encoding;
    private final String lineEnd;
    private final int lineMax;
    private final ReadService.Builder readServiceBuilder;
    private final SERVICE_TYPE serviceType;
}
