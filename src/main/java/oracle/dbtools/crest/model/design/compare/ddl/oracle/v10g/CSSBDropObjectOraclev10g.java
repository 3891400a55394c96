package oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.compare.CompareObjectSelection;

/**
 * Builds the SQL that drops a table, column, index, key or foreign key that only the target has.
 */
public class CSSBDropObjectOraclev10g extends AbstractCSSBOraclev10g {

	@Override
	public boolean canHandle(Object object) {
		// Any node whose object is a ModelIDObject is accepted. Objects that are not nodes are
		// refused rather than cast.
		return object instanceof CompareObjectSelection && ((CompareObjectSelection) object).getObject() instanceof ModelIDObject;
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		appendDropObject(oldbuffer, ((CompareObjectSelection) object).getObject(), prettyPrint);
	}
}
