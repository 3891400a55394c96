package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.KeyObject;

public class CandidateKey extends KeyObject {
}
