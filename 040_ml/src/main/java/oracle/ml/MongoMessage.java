package oracle.ml;

public enum MongoMessage {
}
