package oracle.ml.agg;

class MongoStageLookup extends PipelineStage {
}
