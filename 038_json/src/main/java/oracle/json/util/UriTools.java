package oracle.json.util;

public class UriTools {
}
