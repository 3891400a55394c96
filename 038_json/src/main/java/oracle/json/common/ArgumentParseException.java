package oracle.json.common;

public class ArgumentParseException extends Exception {
}
