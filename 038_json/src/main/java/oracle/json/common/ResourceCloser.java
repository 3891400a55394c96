package oracle.json.common;

public class ResourceCloser {
}
