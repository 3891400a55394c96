package oracle.ml;

public class MongoOpFactory {
}
