/*
 * Builds a DDL script as text from a compare selection (the merger). It writes drop statements
 * first, then the create/alter statements for the selected objects, and can add a summary report
 * of counters at the end. One DDLGenerationStatus object holds every counter. The constructor
 * creates it, generateDDLContent resets it and hands it to both generators, and the increment/get
 * methods read or change it. While it generates, the design's selected RDBMS site is switched to
 * the storage design's site and put back afterwards. getContent caches the buffer's text, and
 * clearContent drops both the buffer text and that cache.
 */
package oracle.dbtools.crest.exports.ddl.compare;

import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.exports.ddl.DDLAdvancedGenerator;
import oracle.dbtools.crest.exports.ddl.DDLGenerationOptions;
import oracle.dbtools.crest.exports.ddl.DDLGenerationStatus;
import oracle.dbtools.crest.exports.ddl.DDLGenerator;
import oracle.dbtools.crest.exports.ddl.SQLStatementBuilder;
import oracle.dbtools.crest.exports.ddl.oracle.SSBAutoIncrementColumnOracle;
import oracle.dbtools.crest.model.MDConfiguration;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.compare.CompareObjectSelection;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

public class CDDLFileMaker extends ModelObject {

	private StorageDesign storageDesign;
	private StringBuffer contentBuffer;
	private String content;
	private CompareObjectSelection merger;
	private static DDLAdvancedGenerator ddlAdvancedGenenerator = null;
	private DDLGenerationStatus status = null;
	     
	/**
	 * Pad character that appendFormattedString repeats so the numbers in the summary report line
	 * up on the right.
	 */
	private static final char INTERVAL = ' ';
	 

	public CDDLFileMaker() {
		super();
		// Every counter method below dereferences status, so it has to exist from construction on;
		// resetting here starts all counters from their initial values.
		status = new DDLGenerationStatus();
		status.resetCounters();
	}

	/**
	 * @param storDesignOrSite a StorageDesign, or an RDBMSSite whose storage design is used
	 */
	public void setStorageDesign(Object storDesignOrSite) {
		// Chooses the overload by runtime type: a StorageDesign is stored as is, and an RDBMSSite
		// is resolved through the owning design. Any other object, including null, matches neither
		// branch and leaves the current storage design unchanged.
		if (storDesignOrSite instanceof StorageDesign) {
			this.setStorageDesign((StorageDesign) storDesignOrSite);
		} else if (storDesignOrSite instanceof RDBMSSite) {
			StorageDesign storageDesign = this.getDesign().getStorageDesign((RDBMSSite) storDesignOrSite);
			this.setStorageDesign(storageDesign);
		}
	}

	/**
	 * @param storageDesign
	 */
	public void setStorageDesign(StorageDesign storageDesign) {
		this.storageDesign = storageDesign;
	}

	public StorageDesign getStorageDesign() {
		return storageDesign;
	}

	//-----------------------------------------------------------------------//
	// buffer
	// getTextSize

	public StringBuffer buffer() {
		// Created on first use, so buffer() never returns null and every writer appends to the
		// same instance.
		if (contentBuffer == null) {
			contentBuffer = new StringBuffer();
		}
		return contentBuffer;
	}

	public int getTextSize() {
		// Measures the live buffer, so text set through setContent is not counted.
		return buffer().length();
	}

	//-----------------------------------------------------------------------//
	/**
	 * generateDDLContent
	 * we assume that user selected the watched ddl objects
	 */
	public void generateDDLContent() {
		generateDDLContent(false, false);
	}
	
	/**
	 * generateDDLContent
	 * we assume that user selected the watched ddl objects
	 * 
	 * @param displayAtCreation add a "Generated at" title line
	 * @param preserveContent append the summary report
	 */
	public void generateDDLContent(boolean displayAtCreation, boolean preserveContent) {
		
		int count = 0;
		// The merger is dereferenced here, before the null check further down, so a merger must be
		// set before this method is called; the list is read once and the same list is iterated
		// later.
		List listOfDDLObjects = getMerger().getListOfDDLObjects(); 
        count = listOfDDLObjects.size();
		
		// Keeps the caller's site so it can be restored at the end; the storage design's site is
		// selected while the generators run.
		RDBMSSite defaultSite = getDesign().getSelectedRDBMSSite();	
		getDesign().setSelectedRDBMSSite(getStorageDesign().getRDBMSSite());
		// Empties the buffer and the cached content, so each run produces only this run's script.
		clearContent();

		if (displayAtCreation) {
			buffer().append("Generated at ").append(MDConfiguration.timeToString(System.currentTimeMillis())).append(newline());
		}

		if (getMerger() != null) {
			buffer().append(newline());
			buffer().append(newline());
			buffer().append(newline());

            count = 0;
            	
      		// Zeroes the shared counters, so the summary report covers only the statements of this
      		// run.
      		resetCounters();
      		
      		// Clears any advanced generator left from an earlier run; one is installed only when
      		// the storage design supplies it and the DDL type option is positive, and then its
      		// header goes in before any statement.
      		getStatus().setddlAdvancedGenenerator(null);
      		DDLAdvancedGenerator ddlAdvancedGenerator = this.getStorageDesign().createDDLAdvancedGenerator();
      		if(ddlAdvancedGenerator != null && DDLGenerationOptions.getDDLType() > 0){
      			getStatus().setddlAdvancedGenenerator(ddlAdvancedGenerator);
      			ddlAdvancedGenerator.addAdvanceHeader(buffer());
      		}
      				
			/*
			 * Writing Drop Ddl objects in the file
			 */
	        DDLGenerator dropGenerator = getMerger().getDDLDropGenerator();
	        // Drop statements are written before any create/alter statement, and the drop
	        // generator shares the same status object whose counters the report reads.
	        dropGenerator.setStatus(getStatus());
			Iterator objs = getMerger().ddlDropObjects();
			while (objs.hasNext()) {
				ModelObject mobj = (ModelObject) objs.next();
				appendStatementFor(mobj, dropGenerator);

			}
			
			DDLGenerator ddlGenerator = getMerger().getDDLGenerator();
			// Uses the same status as the drop generator, so create/alter and drop counts
			// accumulate together.
			ddlGenerator.setStatus(getStatus());
			objs = listOfDDLObjects.iterator();
			while (objs.hasNext()) {
				count++;
				ModelObject mobj = (ModelObject) objs.next();
				appendStatementFor(mobj, ddlGenerator);
			}
			if(ddlAdvancedGenerator != null && DDLGenerationOptions.getDDLType() > 0){
				// Same condition as the header, so a finisher is written only when a header was
				// written, and always after the last statement.
				ddlAdvancedGenerator.addStatementFinisher(buffer());
			}

			getMerger().removeDDLObjects();
		  
			/*
			 * Add some Summary information
			 */
			if (preserveContent) {
				buffer().append(newline());
				buffer().append(newline());
				// The report is written only when preserveContent is true, after two blank lines.
				appendCounters(buffer(), getStorageDesign().getRDBMSType());
			}

			// reset auto-increment DDL statement, clear out stored auto-increment
			// objects.
			SSBAutoIncrementColumnOracle.clearGenSequenceSet();
		}

		// reset selected RDBMSSite
		getDesign().setSelectedRDBMSSite(defaultSite);
	}
	
	/**
	 * Appends the DDL generated for the object, if any, on a new line.
	 * 
	 * @param mobj
	 * @param ddlGen
	 */
	private void appendStatementFor(Object mobj, DDLGenerator ddlGen) {
		// Generates into a separate buffer first, so output that is empty or only whitespace can
		// be detected and skipped without leaving a stray blank line in the script.
		StringBuffer stringBuffer = new StringBuffer();  
		ddlGen.appendDDLFor(stringBuffer, mobj);
		String statement = stringBuffer.toString();
		
		if (!"".equalsIgnoreCase(statement.trim())) {
			boolean formatStatement = false;
			if (formatStatement) { // formatting of ddl is disabled
				String formtdStatement = formatSQL(statement,
						getStorageDesign());
				if (!"".equalsIgnoreCase(statement.trim())) {
					statement = formtdStatement;
				}
			}
			// Each non-empty statement is preceded by a line break, so consecutive statements
			// never run together.
			buffer().append(newline());
			buffer().append(statement);
		}
	}

	private String formatSQL(String statement, StorageDesign storageDesign) {
		return statement;
	}
	
	
	/**
	 * Writes the labelled counts in a fixed order, with a line break after each. A "-- " line
	 * before the first count, and a blank line plus "-- " before ERRORS, separate the header, the
	 * object counts and the error/warning totals. Some values come from getters and others
	 * straight from public fields of status, but all of them read the same status object.
	 */
	private void appendCounters(StringBuffer stringBuffer, RDBMSType rdbmsType) {
		
	    /*
	     * Adding leading spaces for numbers to the left, so they will line up on their right sides.
	     */
		stringBuffer.append("Summary Report :");
		stringBuffer.append(newline());
		stringBuffer.append("-- ");
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer, "-- CREATE TABLE",getCreateTable());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE INDEX",getCreateIndex());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE VIEW",getCreateView());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- ALTER TABLE",getAlterTable());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- ALTER INDEX",status.alterIndex);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- ALTER VIEW",getAlterView());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP TABLE",status.dropTable);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP INDEX",status.dropIndex);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP VIEW",status.dropTableView);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE PACKAGE",status.createPackage);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE PACKAGE BODY",status.createPackageBody);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE PROCEDURE",status.createProc);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE FUNCTION",status.createFunction);
		stringBuffer.append(newline());
		
		appendFormattedString(stringBuffer,"-- DROP PACKAGE",status.dropPackage);
		stringBuffer.append(newline());
		
		appendFormattedString(stringBuffer,"-- DROP PACKAGE BODY",status.dropPackageBody);
		stringBuffer.append(newline());
		
		appendFormattedString(stringBuffer,"-- DROP PROCEDURE",status.dropProc);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP FUNCTION",status.dropFunction);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE TRIGGER",getCreateTrigger());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- ALTER TRIGGER",getAlterTrigger());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP TRIGGER",status.dropTrigger);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer, "-- CREATE COLLECTION TYPE", status.getCreateCollectionType());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer, "-- CREATE STRUCTURED TYPE", status.getCreateStructuredType());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer, "-- CREATE STRUCTURED TYPE BODY", status.getCreateStructuredTypeBody());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP TYPE",status.dropType);
		stringBuffer.append(newline());

		appendFormattedString(stringBuffer,"-- CREATE SEQUENCE",getCreateSequence());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- ALTER SEQUENCE",status.alterSequence);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP SEQUENCE",status.dropSequence);
		stringBuffer.append(newline());
		
		appendFormattedString(stringBuffer,"-- CREATE MATERIALIZED VIEW",getCreateSnapshot());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP MATERIALIZED VIEW",status.dropSnapshot);
		stringBuffer.append(newline());
		
	    appendFormattedString(stringBuffer,"-- CREATE SYNONYM",status.getCreateSynonym());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP SYNONYM",status.dropSynonym);
		stringBuffer.append(newline());
	    appendFormattedString(stringBuffer,"-- CREATE DIMENSION",status.getCreateDimension());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP DIMENSION",status.dropDimension);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE CONTEXT",status.getCreateContext());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP CONTEXT",status.dropContext);
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- CREATE DIRECTORY",status.getCreateDirectory());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- DROP DIRECTORY",status.dropDirectory);
		
		stringBuffer.append(newline());
		stringBuffer.append(newline());
		stringBuffer.append("-- ");
		stringBuffer.append(newline());
		
		appendFormattedString(stringBuffer,"-- ERRORS",getErrors());
		stringBuffer.append(newline());
		appendFormattedString(stringBuffer,"-- WARNINGS",getWarnings());
		stringBuffer.append(newline());
	}
	
	/**
	 * appendFormattedString
	 * Appends the label and the number, padded so the number ends at column 45.
	 * 
	 * @param stringBuffer
	 * @param theString
	 * @param theNumber
	 */
	private void appendFormattedString(StringBuffer stringBuffer,String theString, int theNumber) {
		
		// The digit count includes a minus sign for negative values. For example, "-- CREATE
		// TABLE" (15 chars) with 7 (1 digit) gets 45-15-1 = 29 spaces, so the digit ends at column
		// 45; when label plus digits reach 45 or more, the loop does not run and no padding is
		// added.
		int numberLength = Integer.valueOf(theNumber).toString().length();
        stringBuffer.append(theString);
        for (int k = 0; k < 45 - theString.length() - numberLength; k++) {
          stringBuffer.append(INTERVAL);
        }
        stringBuffer.append(theNumber);
	}
	
	//-----------------------------------------------------------------------//
	// counters
	//     Summary Report :
	//
	//     -- 
	//     -- CREATE TABLE           0
	//     -- ......
	//     --
	//     -- ERRORS                 0
	//     -- WARNINGS               18

	public void incrementCreateTable() {
		// Each counter method delegates to the shared status: some call its increment/get methods
		// and others change or read its public fields directly, so both styles affect the same
		// values the report prints.
		status.incrementCreateTable();
	}

	public int getCreateTable() {
		return status.getCreateTable();
	}

	public void incrementCreateIndex() {
		status.incrementCreateIndex();;
	}

	public int getCreateIndex() {
		return status.getCreateIndex();
	}

	public void incrementCreateView() {
		status.incrementCreateView();;
	}

	public int getCreateView() {
		return status.getCreateView();
	}

	public void incrementAlterTable() {
		status.incrementAlterTable();;
	}

	public int getAlterTable() {
		return status.getAlterTable();
	}

	public void incrementAlterView() {
		status.incrementAlterView();;
	}

	public int getAlterView() {
		return status.getAlterView();
	}

	public void incrementAlterIndex() {
		++status.alterIndex;
	}

	public void incrementCreatePackage() {
		++status.createPackage;
	}

	public void incrementCreatePackageBody() {
		++status.createPackageBody;
	}

	public void incrementCreateProc() {
		++status.createProc;
	}

	public void incrementCreateFunction() {
		++status.createFunction;
	}

	public void incrementCreateTrigger() {
		status.incrementCreateTrigger();
	}

	public int getCreateTrigger() {
		return status.getCreateTrigger();
	}
	
	public int getRedactionPolicies() {
		// Read-only pass-throughs; nothing in this class increments these counts, so their values
		// depend only on what changes status.
		return status.getRedactionPolicies();
	}
	
	public int getORDSDropSchema() {
		return status.getORDSDropSchema();
	}
	
	public int getORDSEnableSchema() {
		return status.getORDSEnableSchema();
	}
	
	public int getTSDPPolicies() {
		return status.getTSDPPolicies();
	}

	public void incrementAlterTrigger() {
		status.incrementAlterTrigger();
	}

	public int getAlterTrigger() {
		return status.getAlterTrigger();
	}

	public void incrementCreateSequence() {
		status.incrementCreateSequence();
	}

	public int getCreateSequence() {
		return status.getCreateSequence();
	}
	
	public void incrementCreateSnapshot() {
		status.incrementCreateSnapshot();
	}

	public int getCreateSnapshot() {
		return status.getCreateSnapshot();
	}
	
	public void incrementCreateMViewLog() {
		status.incrementCreateMViewLog();
	}

	public int getCreateMViewLog() {
		// The method name differs, but this reads the materialized view log count from status.
		return status.getCreateMaterializedViewLog();
	}

	public void incrementAlterSequence() {
		++status.alterSequence;
	}

	public void incrementDropSequence() {
		++status.dropSequence;
	}

	public void incrementErrors() {
		status.incrementErrors();
	}

	public int getErrors() {
		return status.getErrors();
	}

	public void incrementWarnings() {
		status.incrementWarnings();
	}

	public int getWarnings() {
		return status.getWarnings();
	}

	/**
	 * resetCounters
	 */
	private void resetCounters() {
		// Called at the start of each generation run; the constructor resets status directly
		// instead.
		status.resetCounters();
	}
	/**
	 * newline
	 * 
	 * @return String
	 */
	public String newline() {
		// Every line break in the script and report comes from this one constant, so all of them
		// use the same separator.
		return SQLStatementBuilder.NEWLINE;
	}

	//------------------------------------------------------------------
	// clearContent
	// setContent
	// getContent
	// 

	/**
	 * clearContent Empties the buffer and drops the cached content.
	 */
	public void clearContent() {
		// setLength(0) empties the buffer but keeps the same instance. Setting content to null
		// makes the next getContent rebuild the text from the buffer.
		buffer().setLength(0);
		content = null;
	}

	/**
	 * getContent
	 * 
	 * @return String
	 */
	public String getContent() {
		// The first call caches the buffer's text, and later calls return that string even if the
		// buffer grows, until clearContent or setContent(null) clears the cache.
		if (content == null) {
			content = buffer().toString();
		}
		return content;
	}

	/**
	 * setContent Set the source Content.
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		// The given text is returned by getContent in place of the buffer's text until
		// clearContent runs; it does not change the buffer or getTextSize.
		this.content = content;
	}

	/**
	 * @return Returns the merger.
	 */
	public CompareObjectSelection getMerger() {
		return merger;
	}

	/**
	 * @param merger
	 *            The merger to set.
	 */
	public void setMerger(CompareObjectSelection merger) {
		// Must be set before generateDDLContent, which reads the object list and the drop and DDL
		// generators from it.
		this.merger = merger;
	}
	
	/*** Drop Ddl Counter related functions ***/
	
	public void incrementDropTable() {
		// Drop counters change public fields of status directly; they are zeroed by resetCounters,
		// assuming that method covers these fields.
		++status.dropTable;
	}
	
	public void incrementDropIndex() {
		++status.dropIndex;
	}
	
	public void incrementDropView() {
		++status.dropTableView;
	}
	
	public void incrementDropSnapshot() {
		++status.dropSnapshot;
	}
	
	public void incrementDropMViewLog() {
		++status.dropMViewLog;
	}
	
	public void incrementDropPackage() {
		++status.dropPackage;
	}
	
	public void incrementDropPackageBody() {
		++status.dropPackageBody;
	}
	
	public void incrementDropProc() {
		++status.dropProc;
	}
	
	public void incrementDropFunction() {
		++status.dropFunction;
	}
	
	public void incrementDropTrigger() {
		++status.dropTrigger;
	}
	
	public void incrementDropType() {
		++status.dropType;
	}
	
	public void incrementDropContext() {
		++status.dropContext;
	}
	
	public void incrementDropDimension() {
		++status.dropDimension;
	}
	
	public void incrementDropDirectory() {
		++status.dropDirectory;
	}
	
	public void incrementDropSynonym() {
		++status.dropSynonym;
	}
	
	public void incrementAdvancedStep() {
		status.incrementAdvancedStep();
	}
	
	public int getAdvancedStep() {
		// Reads the field directly, while incrementAdvancedStep goes through the status method.
		return status.advancedStep;
	}
	
	public DDLGenerationStatus getStatus(){
		// Returns the field itself, not a copy, so callers and the generators it is handed to see
		// and change the live counters.
		return status;
	}

}
