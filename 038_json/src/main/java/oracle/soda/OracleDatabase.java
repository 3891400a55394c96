package oracle.soda;

public interface OracleDatabase {
}
