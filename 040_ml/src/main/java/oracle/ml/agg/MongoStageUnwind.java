package oracle.ml.agg;

class MongoStageUnwind extends PipelineStage {
}
