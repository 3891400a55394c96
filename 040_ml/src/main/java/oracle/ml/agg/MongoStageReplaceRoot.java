package oracle.ml.agg;

class MongoStageReplaceRoot extends PipelineStage {
}
