package oracle.json.common;

public class JsonFactoryProvider {
}
