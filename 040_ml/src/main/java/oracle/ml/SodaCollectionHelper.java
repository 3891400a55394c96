package oracle.ml;

public class SodaCollectionHelper {
}
