package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import oracle.dbtools.crest.exports.ddl.DDLGenerator;

/**
 * The builder of compare DDL for the nodes only the target has: they are dropped.
 */
public class ComparerDropDDLGeneratorOraclev10g extends DDLGenerator {

	@Override
	protected void initChainOfResponsibility() {
		// A single builder serves here, and it accepts every node with a model ID object.
		append(new CSSBDropObjectOraclev10g());
	}
}
