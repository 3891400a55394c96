package oracle.soda;

public interface OracleCollectionAdmin {
}
