package oracle.json.util;

public class JsonByteArray {
}
