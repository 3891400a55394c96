package oracle.ml;

/**
 * Traffic statistics of one connection.
 */
public class MongoStats {
    private final long created;
    private long bytesReceived = 0;
    private long requests = 0;
    private long bytesSent = 0;
    private long lastRequestTime = 0;
    private long lastRequestStopTime = 0;

    public MongoStats(long created) {
        this.created = created;
    }

    public void bytesReceived(int n) {
        bytesReceived += n;
    }

    /**
     * A request of the given size starts now.
     */
    public void request(int size) {
        // While a request is being handled, lastRequestTime is later than lastRequestStopTime,
        // which response sets. Both stay 0 until the first request.
        requests++;
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * The response of the given size is sent now.
     */
    public void response(int size) {
        // The size is counted only on the response side, so bytesSent grows while requests only
        // counts calls.
        bytesSent += size;
        lastRequestStopTime = System.currentTimeMillis();
    }

    public long getLastRequestTime() {
        return lastRequestTime;
    }

    public long getLastRequestStopTime() {
        return lastRequestStopTime;
    }
}
