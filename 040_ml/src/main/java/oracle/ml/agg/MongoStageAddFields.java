package oracle.ml.agg;

class MongoStageAddFields extends PipelineStage {
}
