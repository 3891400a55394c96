package oracle.ml;

public class MongoServer {
}
