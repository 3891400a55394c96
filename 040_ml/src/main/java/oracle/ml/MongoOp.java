package oracle.ml;

public abstract class MongoOp {
}
