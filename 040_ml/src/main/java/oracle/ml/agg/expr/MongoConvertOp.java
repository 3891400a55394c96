package oracle.ml.agg.expr;

public class MongoConvertOp {
}
