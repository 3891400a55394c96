package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import oracle.dbtools.crest.exports.ddl.DDLGenerator;

/**
 * The builders of compare DDL for the new and changed nodes of a compare tree.
 */
public class ComparerDDLGeneratorOraclev10g extends DDLGenerator {

	@Override
	protected void initChainOfResponsibility() {
		// Builders are registered in this order: table builders come before the column and key
		// builders.
		append(new CSSBCreateTableOraclev10g());
		append(new CSSBCreateRenameTableOraclev10g());
		append(new CSSBAlterColumnOraclev10g());
		append(new CSSBAlterKeyOraclev10g());
	}
}
