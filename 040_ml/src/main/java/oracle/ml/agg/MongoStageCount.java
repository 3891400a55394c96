package oracle.ml.agg;

class MongoStageCount extends PipelineStage {
}
