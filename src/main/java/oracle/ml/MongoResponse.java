package oracle.ml;

import org.bson.BsonDocument;

/**
 * The reply document of the command being executed.
 */
public class MongoResponse {
    private BsonDocument body = new BsonDocument();

    public BsonDocument getBody() {
        return body;
    }

    /**
     * Starts a new, empty reply.
     */
    public void reset() {
        // A new document replaces the old one, so a body handed out earlier keeps its content.
        body = new BsonDocument();
    }
}
