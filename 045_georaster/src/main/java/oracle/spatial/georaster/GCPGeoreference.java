package oracle.spatial.georaster;

public class GCPGeoreference {
}
