package oracle.ml.agg.expr;

public class MongoArrayExpr {
}
