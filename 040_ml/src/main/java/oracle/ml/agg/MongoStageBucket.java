package oracle.ml.agg;

class MongoStageBucket extends PipelineStage {
}
