/*
 * Generation runs in one call to generateDDLContent. That call clears the buffer and the counters,
 * then selects the storage design's RDBMS site on both the relational design and the owning
 * design, and restores both sites in a finally block. Statements from the shared DDLGenerator
 * (tables, indexes, materialized view logs) and statements built here (views, sequences, synonyms,
 * materialized views) all reach the buffer through appendText; the ones built here pass through
 * appendStep first so an advanced script can wrap them. The status object is shared with the
 * generator, so every counter the summary prints lands in one place. getStorageDesign must be set
 * before generating, or the run leaves an empty buffer.
 */
package oracle.dbtools.crest.exports.ddl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.exports.ddl.oracle.SSBAutoIncrementColumnOracle;
import oracle.dbtools.crest.exports.ddl.oracle.v10g.SSBIndexOraclev10g;
import oracle.dbtools.crest.exports.ddl.oracle.v10g.SSBTableOraclev10g;
import oracle.dbtools.crest.exports.ddl.oracle.v12c.SSBTableOraclev12c;
import oracle.dbtools.crest.exports.ddl.oracle.v9i.SSBMaterializedViewLogOraclev9i;
import oracle.dbtools.crest.model.MDConfiguration;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.SequenceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SynonymOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;

/**
 * Builds the DDL script of a storage design into one buffer: the tables marked for generation
 * with their keys and constraints, their indexes, the views, the materialized view logs and,
 * once all tables exist, the foreign keys; optionally a "Generated at" line first and a summary
 * of the counters last.
 */
public class DDLFileMaker extends ModelObject {

	/**
	 * Null until set; with null, generateDDLContent returns after clearing, so getContent gives an
	 * empty string.
	 */
	private StorageDesign storageDesign;
	/**
	 * Created on first use by buffer() and then reused; clearContent empties it instead of
	 * replacing it, so a reference obtained earlier from buffer() sees later runs.
	 */
	private StringBuffer contentBuffer;
	/**
	 * Cached text of the buffer; null means getContent rebuilds it from the buffer on the next
	 * call.
	 */
	private String content;
	/**
	 * Handed to the DDLGenerator through setStatus, so counts from the generator and from the
	 * append methods here go into the same counters that appendCounters prints.
	 */
	private final DDLGenerationStatus status = new DDLGenerationStatus();

	public DDLFileMaker(Design design) {
		super();
		setDesign(design);
		// Counters start at zero, so getStatus reports zeros before any run.
		status.resetCounters();
	}

	/**
	 * @param storDesignOrSite a StorageDesign, or an RDBMSSite whose storage design is used
	 */
	public void setStorageDesign(Object storDesignOrSite) {
		// Any other type, including null, is ignored and keeps the current storage design.
		if (storDesignOrSite instanceof StorageDesign) {
			this.setStorageDesign((StorageDesign) storDesignOrSite);
		} else if (storDesignOrSite instanceof RDBMSSite) {
			// Needs getDesign() to be non-null here, since the site is looked up through it.
			this.setStorageDesign(getDesign().getStorageDesign((RDBMSSite) storDesignOrSite));
		}
	}

	public void setStorageDesign(StorageDesign storageDesign) {
		this.storageDesign = storageDesign;
	}

	public StorageDesign getStorageDesign() {
		return storageDesign;
	}

	public StringBuffer buffer() {
		// Lazy creation lets buffer() be called before any generation, for example by
		// clearContent.
		if (contentBuffer == null) {
			contentBuffer = new StringBuffer();
		}
		return contentBuffer;
	}

	public void generateDDLContent() {
		// Defaults: no title line, no summary and no timing line.
		generateDDLContent(false, false, false);
	}

	public void generateDDLContent(boolean displayAtCreation, boolean preserveContent) {
		generateDDLContent(displayAtCreation, preserveContent, false);
	}

	/**
	 * @param displayAtCreation add a "Generated at" title line
	 * @param preserveContent   append the summary report
	 * @param time              add a comment line with the time the generation took
	 */
	public void generateDDLContent(boolean displayAtCreation, boolean preserveContent, boolean time) {
		// Taken before anything else, so the title's time and the elapsed time both count from
		// here.
		long start = System.currentTimeMillis();
		clearContent();
		status.resetCounters();
		// Returning after the clear leaves empty content and zeroed counters rather than the
		// previous run's output.
		if (storageDesign == null) {
			return;
		}
		RelationalDesign rd = storageDesign.getPhysicalDesign();
		if (displayAtCreation) {
			buffer().append("-- Generated at ").append(MDConfiguration.timeToString(start)).append(newline());
		}

		// the generators run with the storage design's site selected
		RDBMSSite defaultSite = getDesign() == null ? null : getDesign().getSelectedRDBMSSite();
		// Both current sites are saved before switching, so the finally block can put back exactly
		// what the caller had selected.
		RDBMSSite defaultModelSite = rd.getSelectedRDBMSSite();
		rd.setSelectedRDBMSSite(storageDesign.getRDBMSSite());
		if (getDesign() != null) {
			getDesign().setSelectedRDBMSSite(storageDesign.getRDBMSSite());
		}
		try {
			// Cleared first so appendStep can never wrap statements with an advanced generator
			// left over from an earlier run.
			status.setddlAdvancedGenenerator(null);
			DDLAdvancedGenerator advanced = null;
			// A DDL type above zero selects the advanced script; its header goes in before any
			// statement.
			if (DDLGenerationOptions.getDDLType() > 0) {
				advanced = new DDLAdvancedGenerator(storageDesign);
				status.setddlAdvancedGenenerator(advanced);
				advanced.addAdvanceHeader(buffer());
			}

			DDLGenerator generator = new DDLGenerator();
			generator.setStatus(status);
			// A 12c storage design gets the 12c table builder; the same instance later writes the
			// foreign keys, so those follow the same version.
			SSBTableOraclev10g tableBuilder = storageDesign instanceof StorageDesignOraclev12c ? new SSBTableOraclev12c()
					: new SSBTableOraclev10g();
			generator.append(tableBuilder);
			generator.append(new SSBIndexOraclev10g());
			generator.append(new SSBMaterializedViewLogOraclev9i());

			// Copied once into a list because the tables are walked three times (statements,
			// indexes, foreign keys) and each pass needs the same order.
			List<Table> tables = new ArrayList<Table>();
			for (Iterator it = rd.getTableSet().iterator(); it.hasNext();) {
				tables.add((Table) it.next());
			}
			for (Table table : tables) {
				if (!table.isMarkedGenerate()) {
					continue;
				}
				// Materialized query tables become CREATE MATERIALIZED VIEW built here; every
				// other marked table goes through the generator's table builder.
				if (table.isMaterializedQueryTable()) {
					appendMaterializedView(table);
				} else {
					appendStatementFor(table, generator);
				}
			}
			// Indexes come after every table has been created. Only the index's own generate mark
			// is checked in this pass, not its table's.
			for (Table table : tables) {
				for (KeyObject key : table.getKeys()) {
					if (key instanceof Index && isPlainIndex((Index) key) && key.isMarkedGenerate()) {
						appendStatementFor(key, generator);
					}
				}
			}
			for (Iterator it = rd.getTableViewSet().iterator(); it.hasNext();) {
				TableView view = (TableView) it.next();
				if (view.isMarkedGenerate()) {
					appendView(view);
				}
			}
			// Sequences, synonyms and materialized view logs are written only for Oracle storage
			// designs; other designs skip all three.
			if (storageDesign instanceof StorageDesignOracle) {
				for (Iterator it = ((StorageDesignOracle) storageDesign).getSequenceSet().iterator(); it.hasNext();) {
					SequenceOracle sequence = (SequenceOracle) it.next();
					if (sequence.isMarkedGenerate()) {
						appendSequence(sequence);
					}
				}
				for (Iterator it = ((StorageDesignOracle) storageDesign).getSynonymSet().iterator(); it.hasNext();) {
					SynonymOracle synonym = (SynonymOracle) it.next();
					if (synonym.isMarkedGenerate()) {
						appendSynonym(synonym);
					}
				}
				for (Iterator it = ((StorageDesignOracle) storageDesign).getMaterializedViewLogSet().iterator(); it.hasNext();) {
					StorageObject mvLog = (StorageObject) it.next();
					if (mvLog.isMarkedGenerate()) {
						appendStatementFor(mvLog, generator);
					}
				}
			}
			// Foreign keys come last, so every referenced table already exists whatever order the
			// tables were in.
			for (Table table : tables) {
				if (!table.isMarkedGenerate()) {
					continue;
				}
				for (FKIndexAssociation fk : table.getFKAssociationsList()) {
					if (fk.isMarkedGenerate()) {
						StringBuffer sb = new StringBuffer();
						// Built straight from the table builder rather than through
						// appendStatementFor, using the generator's pretty-print setting.
						tableBuilder.appendForeignKey(sb, fk, generator.isPrettyPrint());
						appendText(sb.toString());
					}
				}
			}
			if (advanced != null) {
				// The finisher closes the advanced script before the summary and timing lines,
				// which therefore stay outside it.
				advanced.addStatementFinisher(buffer());
			}
			if (preserveContent) {
				buffer().append(newline()).append(newline());
				appendCounters(buffer());
			}
			if (time) {
				// Milliseconds divided by 1000.0; for example 1234 ms gives "-- time: 1.234 s".
				buffer().append(newline()).append("-- time: ").append((System.currentTimeMillis() - start) / 1000.0).append(" s")
						.append(newline());
			}
		} finally {
			// Runs on every exit, including when a generator throws, so the caller's selected
			// sites are always restored.
			SSBAutoIncrementColumnOracle.clearGenSequenceSet();
			rd.setSelectedRDBMSSite(defaultModelSite);
			if (getDesign() != null) {
				getDesign().setSelectedRDBMSSite(defaultSite);
			}
		}
	}

	/**
	 * Plain indexes get CREATE INDEX; primary and unique keys and foreign key indexes are written
	 * as constraints.
	 */
	private static boolean isPlainIndex(Index index) {
		// A non-blank index state decides on its own; only a blank or null state falls back to the
		// flags. For example, a blank state with isUnique true gives false, so no CREATE INDEX is
		// written for it.
		String state = index.getIndexState();
		if (state != null && !state.isEmpty()) {
			return Index.PLAIN_INDEX.equals(state) || Index.UNIQUE_PLAIN_INDEX.equals(state);
		}
		return !index.isPK() && !index.isFK() && !index.isUnique();
	}

	private void appendStatementFor(Object object, DDLGenerator generator) {
		// A fresh buffer per object lets appendText drop blank output and trim the leading newline
		// of each statement on its own.
		StringBuffer sb = new StringBuffer();
		generator.appendDDLFor(sb, object);
		appendText(sb.toString());
	}

	private void appendText(String statement) {
		// Blank output adds nothing, not even a newline. Otherwise one newline is added here and
		// at most one leading newline of the statement is removed, so "\nCREATE ..." ends up
		// preceded by exactly one break.
		if (!statement.trim().isEmpty()) {
			buffer().append(newline());
			buffer().append(statement.startsWith(newline()) ? statement.substring(newline().length()) : statement);
		}
	}

	/**
	 * A statement made here: as it is, or as a step of the advanced script when the run writes one.
	 */
	private void appendStep(String statement) {
		DDLAdvancedGenerator advanced = status.getddlAdvancedGenenerator();
		// Wrapping needs both an advanced generator stored for this run and the DDL type option
		// still above zero; each wrapped statement counts one advanced step.
		if (advanced != null && DDLGenerationOptions.getDDLType() > 0) {
			StringBuffer sb = new StringBuffer();
			advanced.appendStatement(sb, statement, null);
			status.incrementAdvancedStep();
			statement = sb.toString();
		}
		appendText(statement);
	}

	/**
	 * CREATE OR REPLACE VIEW name (columns) AS query.
	 */
	private void appendView(TableView view) {
		String sql = view.getUserDefinedSQL();
		// A view without a query writes an error comment straight into the buffer, bypassing
		// appendStep, and counts an error instead of a view.
		if (sql == null || sql.trim().isEmpty()) {
			buffer().append(newline()).append("-- Error - View ").append(view.getLongName()).append(" has no query").append(newline());
			status.incrementErrors();
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE OR REPLACE VIEW ").append(getLongNameDDL(view.getSchema(), view.getName()));
		ContainedObject[] columns = view.getElements();
		// The column list is written only when the view has elements; with none, the statement
		// goes straight to AS.
		if (columns.length > 0) {
			sb.append(" ( ");
			for (int i = 0; i < columns.length; i++) {
				sb.append(i > 0 ? ", " : "").append(storageDesign.getFormatedName(columns[i].getName()));
			}
			sb.append(" )");
		}
		// The query's own terminators are stripped so that " ;" alone ends the statement; for
		// example "select 1 from dual;/" becomes "select 1 from dual ;".
		sb.append(" AS").append(newline()).append(trimTerminator(sql)).append(" ;").append(newline());
		appendStep(sb.toString());
		status.incrementCreateView();
	}

	/**
	 * CREATE SEQUENCE owner.name with the options it has.
	 */
	private void appendSequence(SequenceOracle sequence) {
		StringBuilder sb = new StringBuilder();
		// A sequence with no user gets its formatted name only, without an owner.
		sb.append("CREATE SEQUENCE ").append(getLongNameDDL(sequence.getUser() == null ? null : sequence.getUser().getName(), sequence.getName()));
		appendOption(sb, "START WITH", sequence.getStartWith());
		appendOption(sb, "INCREMENT BY", sequence.getIncrementBy());
		appendOption(sb, "MINVALUE", sequence.getMinValue());
		appendOption(sb, "MAXVALUE", sequence.getMaxValue());
		String cache = sequence.getCache();
		// "0", "NO" or "NOCACHE" (in any case) write NOCACHE; a blank cache writes nothing; "20"
		// writes " CACHE 20".
		if ("0".equals(cache) || "NO".equalsIgnoreCase(cache) || "NOCACHE".equalsIgnoreCase(cache)) {
			sb.append(" NOCACHE");
		} else {
			appendOption(sb, "CACHE", cache);
		}
		// Only "YES" or "Y" in any case add CYCLE; any other value, including null, adds no
		// clause. ORDER below follows the same rule.
		if ("YES".equalsIgnoreCase(sequence.getCycle()) || "Y".equalsIgnoreCase(sequence.getCycle())) {
			sb.append(" CYCLE");
		}
		if ("YES".equalsIgnoreCase(sequence.getOrder()) || "Y".equalsIgnoreCase(sequence.getOrder())) {
			sb.append(" ORDER");
		}
		sb.append(" ;").append(newline());
		appendStep(sb.toString());
		status.incrementCreateSequence();
	}

	private static void appendOption(StringBuilder sb, String option, String value) {
		// Blank values are left out and others are trimmed; for example " 10 " gives " START WITH
		// 10".
		if (value != null && !value.trim().isEmpty()) {
			sb.append(' ').append(option).append(' ').append(value.trim());
		}
	}

	/**
	 * CREATE [PUBLIC] SYNONYM name FOR owner.object[@dblink].
	 */
	private void appendSynonym(SynonymOracle synonym) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE ").append(synonym.isPublicSynonym() ? "PUBLIC SYNONYM " : "SYNONYM ");
		// A public synonym's name is never qualified with a schema; a private one goes through
		// getLongNameDDL, which adds the owner only when the settings include schemas.
		sb.append(synonym.isPublicSynonym() ? storageDesign.getFormatedName(synonym.getName())
				: getLongNameDDL(synonym.getUser() == null ? null : synonym.getUser().getName(), synonym.getName()));
		sb.append(" FOR ").append(getLongNameDDL(synonym.getObjectOwner(), synonym.getObjectName()));
		// A non-empty database link follows the target after '@', for example FOR HR.EMP@REMOTE
		// when schemas are included.
		if (synonym.getDbLink() != null && !synonym.getDbLink().isEmpty()) {
			sb.append('@').append(synonym.getDbLink());
		}
		sb.append(" ;").append(newline());
		appendStep(sb.toString());
		status.incrementCreateSynonym();
	}

	/**
	 * CREATE MATERIALIZED VIEW name AS query, for a table that is a materialized query.
	 */
	private void appendMaterializedView(Table table) {
		String sql = table.getUserDefinedSQL();
		// Unlike a view, a materialized query table with no query writes nothing and counts
		// nothing.
		if (sql == null || sql.trim().isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE MATERIALIZED VIEW ").append(getLongNameDDL(table.getSchema(), table.getName()));
		if (table.isOnPrebuiltTable()) {
			sb.append(newline()).append("ON PREBUILT TABLE");
		}
		sb.append(newline()).append("AS").append(newline()).append(trimTerminator(sql)).append(" ;").append(newline());
		appendStep(sb.toString());
		status.incrementCreateSnapshot();
	}

	private static String trimTerminator(String sql) {
		String s = sql.trim();
		// Repeats until neither terminator remains; for example "q ; / " becomes "q".
		while (s.endsWith(";") || s.endsWith("/")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}

	private String getLongNameDDL(String schema, String name) {
		String fname = storageDesign.getFormatedName(name);
		// The schema prefix needs a non-empty schema, a design and the include-schema setting;
		// both parts are formatted by the storage design and joined with '.'.
		if (schema != null && !schema.isEmpty() && getDesign() != null && getDesign().getSettings().isIncludeSchemaInDDL()) {
			return storageDesign.getFormatedName(schema) + "." + fname;
		}
		return fname;
	}

	/**
	 * The summary of the counters, numbers right-aligned at column 45.
	 */
	private void appendCounters(StringBuffer sb) {
		sb.append("-- Summary Report :").append(newline());
		sb.append("-- ").append(newline());
		appendCounter(sb, "-- CREATE TABLE", status.getCreateTable());
		appendCounter(sb, "-- CREATE INDEX", status.getCreateIndex());
		appendCounter(sb, "-- ALTER TABLE", status.getAlterTable());
		appendCounter(sb, "-- CREATE VIEW", status.getCreateView());
		appendCounter(sb, "-- CREATE TRIGGER", status.getCreateTrigger());
		appendCounter(sb, "-- CREATE SEQUENCE", status.getCreateSequence());
		appendCounter(sb, "-- CREATE MATERIALIZED VIEW", status.getCreateSnapshot());
		appendCounter(sb, "-- CREATE MATERIALIZED VIEW LOG", status.getCreateMaterializedViewLog());
		sb.append("-- ").append(newline());
		appendCounter(sb, "-- ERRORS", status.getErrors());
		appendCounter(sb, "-- WARNINGS", status.getWarnings());
	}

	private void appendCounter(StringBuffer sb, String label, int number) {
		sb.append(label);
		int len = Integer.toString(number).length();
		// Padding is 45 minus the label length minus the digit count. For example, "-- CREATE
		// TABLE" (15 characters) with 7 gets 29 spaces, so the digit ends at column 45; when label
		// and digits already reach 45, no space is added.
		for (int k = 0; k < 45 - label.length() - len; k++) {
			sb.append(' ');
		}
		sb.append(number).append(newline());
	}

	public String newline() {
		// Every line break written here, and the leading-newline test in appendText, use this
		// value.
		return SQLStatementBuilder.NEWLINE;
	}

	public void clearContent() {
		// Empties the buffer in place and drops the cached text, so the next getContent rebuilds
		// from the buffer.
		buffer().setLength(0);
		content = null;
	}

	public String getContent() {
		// The text is cached on the first call; appending to the buffer afterwards is not
		// reflected until clearContent or a new generation.
		if (content == null) {
			content = buffer().toString();
		}
		return content;
	}

	public void setContent(String content) {
		// The override is returned by getContent without touching the buffer; the next
		// clearContent or generation discards it.
		this.content = content;
	}

	public DDLGenerationStatus getStatus() {
		return status;
	}
}
