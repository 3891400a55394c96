package oracle.json.util;

public class Pair<A, B> {
}
