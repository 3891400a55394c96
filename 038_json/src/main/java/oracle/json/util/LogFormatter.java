package oracle.json.util;

public class LogFormatter {
}
