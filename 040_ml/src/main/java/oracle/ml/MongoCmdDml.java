package oracle.ml;

public class MongoCmdDml {
}
