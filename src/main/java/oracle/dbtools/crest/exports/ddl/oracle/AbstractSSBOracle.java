package oracle.dbtools.crest.exports.ddl.oracle;

import oracle.dbtools.crest.exports.ddl.SQLStatementBuilder;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Base of the statement builders for Oracle databases: the COMMENT ON statements and the helpers
 * that format names for the storage design the DDL is made for.
 */
public abstract class AbstractSSBOracle extends SQLStatementBuilder {

	public AbstractSSBOracle() {
		super();
	}

	/**
	 * The settings of the object's design, or fresh ones without a design.
	 */
	protected static Settings getSettings(StorageDesign storageDesign) {
		// Either a null storage design or one without a design falls back to a new Settings object
		// instead of failing.
		Design design = storageDesign == null ? null : storageDesign.getDesign();
		return design == null ? new Settings() : design.getSettings();
	}

	/**
	 * COMMENT ON TABLE|COLUMN|... name IS 'text' when the object has a comment for the database
	 * and the settings ask for comments.
	 */
	public static void appendCommentOn(StringBuffer buffer, String kind, String longName, ModelIDObject object,
			StorageDesign storageDesign, boolean prettyPrint) {
		String comment = object.getCommentInRDBMS();
		// An empty comment counts as none. The settings are read only after the comment checks, so
		// objects without a comment skip the design lookup.
		if (comment == null || comment.isEmpty() || !getSettings(storageDesign).isGenerateCommentsInRDBMS()) {
			return;
		}
		appendNewLine(buffer, prettyPrint, 0);
		appendStringWithSpace(buffer, "COMMENT ON");
		appendStringWithSpace(buffer, kind);
		appendStringWithSpace(buffer, longName);
		appendStringWithSpace(buffer, "IS");
		// The text goes through replaceSingleQuote before it is wrapped in the literal's own
		// quotes.
		appendString(buffer, "'" + replaceSingleQuote(comment) + "'");
		appendLineFinisher(buffer, prettyPrint);
	}
}
