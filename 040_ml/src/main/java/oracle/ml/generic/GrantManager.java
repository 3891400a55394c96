package oracle.ml.generic;

public class GrantManager {
}
