package oracle.ml.agg;

class MongoStageGroup extends PipelineStage {
}
