/*
 * Feeds each compared scheduler object through one shared ScheduleComparerDDLGenerator and appends
 * the non-blank results to a lazily created buffer. getContent caches the buffer's text, so
 * clearContent must be called before generating again. Otherwise later blocks will not appear in
 * the cached content.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.List;

import oracle.dbtools.crest.exports.ddl.SQLStatementBuilder;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Collects the DDL that turns compared scheduler objects into their source state into one
 * script. Each block is followed by a '/' line and a blank line.
 */
public class SchedulerCDDLMaker {

	private StringBuffer contentBuffer;
	private String content;

	public StringBuffer buffer() {
		if (contentBuffer == null) {
			contentBuffer = new StringBuffer();
		}
		return contentBuffer;
	}

	/**
	 * Returns the trimmed block, or the generator's blank text when the object produced no block.
	 */
	private String appendStatementFor(final Object object, ScheduleComparerDDLGenerator generator) {
		StringBuffer buffer = new StringBuffer();
		generator.appendDDLFor(buffer, object);
		String result = buffer.toString();
		// unchanged objects give no block
		if (!"".equalsIgnoreCase(result.trim())) {
			result = StringUtilities.rtrim(StringUtilities.ltrim(result));
			buffer().append(result);
			// A block that already ends with '/' does not get a second terminator line.
			if (!result.endsWith("/")) {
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

	public void clearContent() {
		// The cache is reset together with the buffer so the next getContent reads fresh text.
		buffer().setLength(0);
		content = null;
	}

	public String getContent() {
		if (content == null) {
			content = buffer().toString();
		}
		return content;
	}

	public void generateDDLContent(List<SchedulerObjectCompare> objects) {
		ScheduleComparerDDLGenerator gen = new ScheduleComparerDDLGenerator();
		for (SchedulerObjectCompare object : objects) {
			appendStatementFor(object, gen);
		}
	}
}
