package oracle.json.util;

public interface MimeTypeLookup {
}
