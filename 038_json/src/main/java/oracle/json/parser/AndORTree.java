package oracle.json.parser;

public class AndORTree {
}
