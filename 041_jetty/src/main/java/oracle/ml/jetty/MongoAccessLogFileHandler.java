package oracle.ml.jetty;

public class MongoAccessLogFileHandler {
}
