package oracle.ml;

import oracle.json.util.ByteArray;

/**
 * A logical session of a client, identified by the id of its lsid.
 */
public class MongoSession {
    private final byte[] uuid;
    private final String sessionKey;

    public MongoSession(byte[] uuid) {
        this.uuid = uuid;
        // The hex key is computed once here, so every lookup by session key reuses the same string
        // for this id.
        this.sessionKey = ByteArray.rawToHex(uuid);
    }

    public byte[] getUuid() {
        return uuid;
    }

    /**
     * The hex form of the session id.
     */
    public String getSessionKey() {
        return sessionKey;
    }
}
