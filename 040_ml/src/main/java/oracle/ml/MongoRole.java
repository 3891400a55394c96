package oracle.ml;

public class MongoRole {
}
