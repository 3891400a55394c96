package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.List;

import oracle.dbtools.raptor.query.Bind;

/**
 * Finds the binds a statement refers to.
 */
public interface BindExtractor {

	/**
	 * @param input the text of a statement
	 * @return its binds, in order of appearance, one for each occurrence
	 */
	List<Bind> getBinds(String input);
}
