package oracle.ml;

public class MongoConfiguration {
}
