package oracle.ml.agg;

class MongoStageIndexStats extends PipelineStage {
}
