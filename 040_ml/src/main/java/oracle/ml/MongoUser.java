package oracle.ml;

public class MongoUser {
}
