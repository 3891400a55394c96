package oracle.ml;

public class MongoSharedServices {
}
