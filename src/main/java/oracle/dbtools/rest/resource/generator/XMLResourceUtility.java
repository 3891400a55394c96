package oracle.dbtools.rest.resource.generator;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLRecognizer;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;

/**
 * Helpers for handlers whose source is an XML script.
 */
public abstract class XMLResourceUtility {

	private XMLResourceUtility() {
	}

	/**
	 * @return the metadata of the handler with its source replaced by the query of its script that
	 *         suits the database of the connection: the first query valid for it
	 * @throws oracle.dbtools.http.errors.ServletResponseException if the script has no such query
	 */
	public static ResourceGeneratorMetadata createMetadataFromScriptXML(ResourceGeneratorMetadata metadata,
			SQLDependencies sqlDeps, HttpServletRequest request) {
		Script script;
		try {
			script = new XMLRecognizer(metadata, sqlDeps, request).getScript();
		} catch (InputRecognitionException e) {
			// Recognition failures become generator errors that carry only the message.
			throw ResourceGeneratorErrors.getInstance().handle(e.getMessage());
		}
		for (SQLProcess process : script) {
			for (SQLRequest sqlRequest : process) {
				// Only the first SQL of the first request is used, and the rest of the script is
				// ignored. Processes with no requests are skipped.
				return metadata.modify().content(sqlRequest.getSQLs().get(0)).build();
			}
		}
		// Reached when no process of the script has a request.
		throw ResourceGeneratorErrors.getInstance().handle("The script has no query for this database");
	}
}
