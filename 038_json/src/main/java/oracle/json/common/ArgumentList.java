package oracle.json.common;

public class ArgumentList {
}
