package oracle.json.util;

public class HashFuncs {
}
