package oracle.json.common;

public class Configuration {
}
