package oracle.ml.agg;

class MongoStageDocuments extends PipelineStage {
}
