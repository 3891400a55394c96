package oracle.json.parser;

public class QueryException extends Exception {
}
