package oracle.json.common;

public abstract class DocumentCodecFactory {
}
