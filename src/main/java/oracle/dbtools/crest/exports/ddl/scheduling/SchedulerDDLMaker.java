package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.List;

import oracle.dbtools.crest.exports.ddl.DDLGenerator;
import oracle.dbtools.crest.exports.ddl.SQLStatementBuilder;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Collects the DDL for a list of scheduler objects into one script. Each statement is followed by
 * a '/' line and a blank line.
 */
public class SchedulerDDLMaker {

	private StringBuffer contentBuffer;
    private String      content;

    /**
     * Initialize the buffer object to store the generated text
     * @return the content buffer
     */
	public StringBuffer buffer() {
		if (contentBuffer == null) {
			contentBuffer = new StringBuffer();
		}
		return contentBuffer;
	}

	/**
	 * Adds a DDL statement to the internal in-memory buffer
	 * @param object The object to build a DDL statement for
	 * @param generator the generator producing the DDL
	 * @return the trimmed DDL text
	 */
	private String appendStatementFor(final Object object, DDLGenerator generator) {
		StringBuffer buffer = new StringBuffer();
		generator.appendDDLFor(buffer, object);
		String result = buffer.toString();
		
		// An object that produces only whitespace adds nothing to the script, and its untrimmed
		// text is returned.
		if (!"".equalsIgnoreCase(result.trim())) {
		 	result = StringUtilities.rtrim(StringUtilities.ltrim(result));
			// The '/' line ends the PL/SQL block in a script. It is skipped when the text already
			// ends with one, so no statement gets two.
			boolean hasEndSlash = result.endsWith("/");
			buffer().append(result);
			if (!hasEndSlash) {
				buffer().append(newline());
				buffer().append("/");
			}

			buffer().append(newline());
			buffer().append(newline());
		}
		return result;
	}

	public String newline() {
		return SQLStatementBuilder.NEWLINE;
	}
	
	
    /**
     * Clear the contents of this DDL builder
     */
    public void clearContent() {
        buffer().setLength(0);
        // content caches the text. Without this reset, getContent would keep returning the old
        // script.
        content = null;
    }
	
	/**
	 * Returns the content as a string
	 * @return the DDL content buffer as string
	 */
	public String getContent() {
		// The text is cached on first use. Statements appended after that are not included until
		// clearContent is called.
		if (content == null) {
			content = buffer().toString();
		}
		return content;
	}
	
	public void generateDDLContent(List<SchedulerObject> objects) {
		SchedulerDDLGenerator gen = new SchedulerDDLGenerator();
		for (SchedulerObject object : objects) {
			appendStatementFor(object, gen);
		}
	}
	
}
