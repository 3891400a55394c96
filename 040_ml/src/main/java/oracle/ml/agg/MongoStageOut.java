package oracle.ml.agg;

class MongoStageOut extends PipelineStage {
}
