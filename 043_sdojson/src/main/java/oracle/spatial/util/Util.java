package oracle.spatial.util;

public class Util {
}
