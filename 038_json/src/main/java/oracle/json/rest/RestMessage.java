package oracle.json.rest;

public enum RestMessage {
}
