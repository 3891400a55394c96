package oracle.ml;

public class MongoResponse {
}
