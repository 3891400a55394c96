package oracle.soda;

public interface OracleCollection {
}
