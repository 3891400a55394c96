package oracle.soda;

public interface OracleCursor {
}
