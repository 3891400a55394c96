package oracle.ml.agg.expr;

public class MongoCompOp {
}
