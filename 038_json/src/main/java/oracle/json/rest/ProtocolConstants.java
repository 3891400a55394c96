package oracle.json.rest;

public class ProtocolConstants {
}
