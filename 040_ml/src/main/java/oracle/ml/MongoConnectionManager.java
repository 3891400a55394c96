package oracle.ml;

public interface MongoConnectionManager {
}
