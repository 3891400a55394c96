package oracle.ml.jetty;

public interface MongoTenantManager {
}
