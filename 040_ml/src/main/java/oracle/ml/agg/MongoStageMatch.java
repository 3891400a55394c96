package oracle.ml.agg;

class MongoStageMatch extends PipelineStage {
}
