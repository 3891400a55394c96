package oracle.spatial.georaster;

public class Polynomial {
}
