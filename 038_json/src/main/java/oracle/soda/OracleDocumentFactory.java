package oracle.soda;

public interface OracleDocumentFactory {
}
