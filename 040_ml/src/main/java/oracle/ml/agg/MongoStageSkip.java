package oracle.ml.agg;

class MongoStageSkip extends PipelineStage {
}
