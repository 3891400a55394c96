package oracle.ml.agg;

class MongoStageLimit extends PipelineStage {
}
