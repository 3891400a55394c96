package oracle.ml.agg;

class MongoStageFacet extends PipelineStage {
}
