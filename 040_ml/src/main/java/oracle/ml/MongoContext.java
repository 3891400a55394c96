package oracle.ml;

public class MongoContext {
}
