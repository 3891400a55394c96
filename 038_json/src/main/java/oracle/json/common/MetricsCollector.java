package oracle.json.common;

public class MetricsCollector {
}
