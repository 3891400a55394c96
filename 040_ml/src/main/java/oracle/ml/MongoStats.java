package oracle.ml;

public class MongoStats {
}
