package oracle.ml;

public class MongoSession {
}
