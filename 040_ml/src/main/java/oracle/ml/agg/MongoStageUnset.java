package oracle.ml.agg;

class MongoStageUnset extends PipelineStage {
}
