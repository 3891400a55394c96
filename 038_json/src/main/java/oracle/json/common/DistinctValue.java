package oracle.json.common;

public class DistinctValue {
}
