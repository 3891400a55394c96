package oracle.ml.agg.expr;

public class MongoCondOp {
}
