package oracle.json.common;

public enum Message {
}
