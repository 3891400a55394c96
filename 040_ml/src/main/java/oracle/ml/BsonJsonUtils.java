package oracle.ml;

public class BsonJsonUtils {
}
