package oracle.ml;

public interface ShutdownHandler {
}
