package oracle.spatial.esapi;

public class DataValidator {
}
