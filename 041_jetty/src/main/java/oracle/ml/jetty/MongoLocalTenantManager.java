package oracle.ml.jetty;

public class MongoLocalTenantManager {
}
