package oracle.ml;

public class MongoSodaException extends Exception {
}
