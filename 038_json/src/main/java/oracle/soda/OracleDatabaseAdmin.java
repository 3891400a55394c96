package oracle.soda;

public interface OracleDatabaseAdmin {
}
