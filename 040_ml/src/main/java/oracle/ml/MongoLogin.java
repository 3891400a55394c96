package oracle.ml;

public class MongoLogin {
}
