package oracle.spatial.georaster;

public class RationalFunction {
}
