package oracle.json.common;

public abstract class DocumentCodec<T> {
}
