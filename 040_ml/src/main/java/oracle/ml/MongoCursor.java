package oracle.ml;

public class MongoCursor {
}
