package oracle.soda;

public interface OracleDocument {
}
