package oracle.soda;

public interface OracleOperationBuilder {
}
