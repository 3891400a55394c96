package oracle.ml;

public class MongoCmdAggregate {
}
