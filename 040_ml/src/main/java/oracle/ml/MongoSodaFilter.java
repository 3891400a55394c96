package oracle.ml;

public class MongoSodaFilter {
}
