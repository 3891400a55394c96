package oracle.json.common;

public class SharedServices {
}
