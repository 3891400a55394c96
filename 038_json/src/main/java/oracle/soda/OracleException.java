package oracle.soda;

public class OracleException extends Exception {
}
