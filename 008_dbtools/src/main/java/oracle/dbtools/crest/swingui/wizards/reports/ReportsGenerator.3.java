package oracle.dbtools.crest.swingui.wizards.reports;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsGenerator {
	/**
	 * Shared by every instance. The pattern gives day, month and four-digit year, then the hour on
	 * the 1-12 clock with no AM/PM marker, then minutes and seconds.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
	private Design design;
	private String reportCaption ="";
	private Settings settings;
	private static final Logger LOGGER=new Logger(ReportsGenerator.class);


	
	/**
	 * Orders tables by getName. An object that is not a DesignObject compares as the empty string,
	 * so it sorts ahead of every named object.
	 */
	private class ObjectsComparator implements Comparator {
		
		@Override
		public int compare(Object one, Object two) {
			String s1 ="";
			String s2 ="";
			if(one instanceof DesignObject)
				s1 = ((DesignObject)one).getName();
			if(two instanceof DesignObject)
				s2 = ((DesignObject)two).getName();			
			return s1.compareTo(s2);
		}
	}
	/**
	 * Builds the DOM for the all-tables report. An empty tables list means every table in model,
	 * which must then be a RelationalDesign. A ParserConfigurationException can only come from
	 * newDocumentBuilder, before the document exists, so every failure ends with null being
	 * returned.
	 */
	private Document gatherAllTablesData(DesignPart model,
			StandardReportTemplate reportTemplate, List tables) {
		Document document = null;
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			// Only the root is created with a namespace URI. Its children go through createElement
			// with the prefix written into the name, so in the DOM they carry no namespace URI of
			// their own.
			fact.setNamespaceAware(true);
			DocumentBuilder builder = fact.newDocumentBuilder();
			document = builder.newDocument();
			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tables","osdmAllTables:Tables");			
			document.appendChild(rootElement);
			String namespace="osdmAllTables:";
			Element rCaption  = document.createElement(namespace+"ReportCaption");
			rCaption.appendChild(document.createTextNode(reportCaption));
			rootElement.appendChild(rCaption);
			Element rCompanyName = document.createElement(namespace+"CompanyName");
			rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
			rootElement.appendChild(rCompanyName);
			Element usePageBreaks = document.createElement(namespace+"UsePageBreaks");
			usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports()?"true":"false"));
			rootElement.appendChild(usePageBreaks);
			Element e = null;
			// A null model skips the design and model header elements. The tables list must then
			// be non-empty, or the RelationalDesign cast below throws and the method returns null.
			if ( model != null) {
				e = document.createElement(namespace+"DesignName");
				e.appendChild(document.createTextNode(design.getName()));
				rootElement.appendChild(e);
				e  = document.createElement(namespace+"VersionDate");
				// Stamps the time the report was generated, not when the design was saved.
				e.appendChild(document.createTextNode(dateFormat.format(new Date())));
				rootElement.appendChild(e);
				String designComment = design.getComment();
		        if(designComment != "" && designComment != null){
		        	Element versionCommentElement = document.createElement(namespace + "VersionComment");
		        	// CDATA keeps markup characters in free-text comments as written.
		        	versionCommentElement.appendChild(document.createCDATASection(designComment));
		        	rootElement.appendChild(versionCommentElement);
		        }
				e = document.createElement(namespace+"ModelName");
				e.appendChild(document.createTextNode(model.getName()));
				rootElement.appendChild(e);
			}
			Element tablesCollection = document.createElement(namespace+"TablesCollection");
			rootElement.appendChild(tablesCollection);
			List currentObjectsList = new ArrayList();
			if(tables.size() != 0){
				// The caller's list is used as is, so the sort below reorders the caller's list in
				// place.
				currentObjectsList = tables;
			}
			else{
				Iterator it0 = ((RelationalDesign) model).getTableSet().iterator();				
				while(it0.hasNext()){
					currentObjectsList.add(it0.next());
				}
			}
			// Order follows getName even though the rows show getLongName.
			Collections.sort(currentObjectsList, new ObjectsComparator());
			for (Iterator it = currentObjectsList.iterator(); it.hasNext();) {	
				Table table = (Table) it.next();
				Element tableDetails = document.createElement(namespace+"TableDetails");
				tablesCollection.appendChild(tableDetails);
				e = document.createElement(namespace+"TableName");
                e.appendChild(document.createTextNode(table.getLongName()));
                tableDetails.appendChild(e);
                e = document.createElement(namespace+"EncodedTableName");
                e.appendChild(document.createTextNode(table.getShortObjectID()));
                tableDetails.appendChild(e);
                e = document.createElement(namespace+"ObjectTypeName");
                e.appendChild(document.createTextNode(table.getBasedOnStructuredType() != null ? table.getBasedOnStructuredType().getName() : ""));
                tableDetails.appendChild(e);
                String description = "";
                // The design comment wins, and the RDBMS comment is used only when it is null or
                // empty. A Description element is written only when the chosen text is non-empty.
                if(table.getComment() != null && !table.getComment().equals("") ){
                	description = table.getComment();
                }
                else{
                	description = table.getCommentInRDBMS();
                }
                if (description != "" && description != null){
                	Element descriptionElement = document.createElement(namespace+"Description");
                	descriptionElement.appendChild(document.createCDATASection(description));
                	tableDetails.appendChild(descriptionElement);
                }
                e = document.createElement(namespace+"MVPrebuilt");
                e.appendChild(document.createTextNode(table.isOnPrebuiltTable()?"Yes":""));
                tableDetails.appendChild(e);
                if (table.getUserDefinedSQL() != null) {
                	e = document.createElement(namespace+"MVQuery");
                	e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
                	tableDetails.appendChild(e);
                }
                if(reportTemplate.isUseTableColumns()){
                	int columnsCounter = 0;
                	Element columnsCollection = null;
                	// The collection is created on the first column, so a table with no columns
                	// gets no ColumnsCollection element.
                	for (Iterator itColumns = Arrays.asList(table.getElements()).iterator(); itColumns.hasNext();) {
    					Column column = (Column) itColumns.next();
    					if(columnsCounter == 0){
    						columnsCollection = document.createElement(namespace+"ColumnsCollection");
    						tableDetails.appendChild(columnsCollection);
    						
    					}
    					Element columnDetails = document.createElement(namespace+"ColumnDetails");
                        columnsCollection.appendChild(columnDetails);    					
    					e = document.createElement(namespace+"Sequence");
                        // Sequence is 1-based: the column at container index 0 is reported as "1".
                        e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column)+1).toString()));
                        columnDetails.appendChild(e);
                        e = document.createElement(namespace+"ColumnName");
                        e.appendChild(document.createTextNode(column.getName()));
                        columnDetails.appendChild(e);
    					e = document.createElement(namespace+"PK");
                        e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                        columnDetails.appendChild(e);
                        e = document.createElement(namespace+"FK");
                        // Columns in a foreign key not yet resolved against this table are flagged
                        // "F" too.
                        String fk = (column.isFKElement() || column.isPartOfUnresolvedFK(table)) ? "F" : "";
                        e.appendChild(document.createTextNode(fk));
                        columnDetails.appendChild(e);
    					e = document.createElement(namespace+"M"); 
                        // M is "Y" when nulls are not allowed and empty otherwise.
                        e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                        columnDetails.appendChild(e);
                        String dataType = "";
    					String dataTypeKind = "";
    					String domainName = "";
    					// column use: 0 domain, 1 logical type, 2 distinct type, 3 structured type, 4 collection type
    					switch (column.getUse()) {
                        case 0: {
                        	dataTypeKind = "DOM";
                        	Domain dom = column.getDomain();
                        	domainName = dom.getName();
                            // For a domain, the type text comes from the domain's logical datatype
                            // run through getSizePrecisionScale.
                            dataType = getSizePrecisionScale(dom,dom.getLogicalDatatype().getName());
                            // Removes "Unknown" in these three exact casings wherever it occurs in
                            // the name. "Unknown" becomes "", while a mixed form like "UNKnown"
                            // stays.
                            domainName = domainName.replace("Unknown", "");
                            domainName = domainName.replace("unknown", "");
                            domainName = domainName.replace("UNKNOWN", "");
                            break;
                        }
                        case 1: {
                            dataTypeKind = "LT";
                            dataType = column.getNativeDataType();
                            break;
                        }
                        case 2: {
                            dataTypeKind = "DT";
                            dataType = column.getDistinctType().getName();
                            break;
                        }
                        case 3: {
                        	if (column.isReference())
                            	dataTypeKind = "RST";
                            else
                            	dataTypeKind = "ST";
                            dataType = column.getStructuredType().getName();	
                            break;
                        }
                        case 4: {
                            dataTypeKind = "CT";
                            dataType = column.getCollectionType().getName();
                            break;
                        }
    					}
    					e = document.createElement(namespace+"DataType");
                        // Suffixes stack: a column that is both gives a type such as "NUMBER - AI
                        // - ID". A getUse value outside 0-4 leaves only the suffixes.
                        String ai = column.isAutoIncrementColumn() ? " - AI" : "";
                        String id = column.isIdentityColumn() ? " - ID" : "";
                        e.appendChild(document.createTextNode(dataType + ai + id));
                        columnDetails.appendChild(e);
                        e = document.createElement(namespace+"Formula");
                        // Formula and default are joined with a space and trimmed: an empty
                        // formula with default "0" gives "0".
                        e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue()).trim()));
                        columnDetails.appendChild(e);
                        String security = "";
                        String personalInfo = column.isContainsPII() == null? ""
                                : column.isContainsPII().booleanValue() ? "Y" : "";
                        String sensitiveInfo = column.isContainsSensitiveInformation() == null? ""
                                : (column.isContainsSensitiveInformation().booleanValue() ? "Y"
                                        : "");
                        String maskInfo = column.getMaskingType();
                        if(maskInfo == null)
                        	maskInfo="";
                        // The three fields are joined as PII/sensitive/mask. Every "//" is then
                        // removed: all empty gives "", PII only gives "Y//" -> "Y", mask only
                        // gives "//X" -> "X", and sensitive only stays "/Y/".
                        security = personalInfo+"/"+sensitiveInfo+"/"+maskInfo;
                        security = security.replace("//","");
                        e = document.createElement(namespace+"Security");
                        e.appendChild(document.createTextNode(security));
                        columnDetails.appendChild(e);
                        String columnDescription = "";
                        if(column.getComment() != null && !column.getComment().equals("") ){
                        	columnDescription = column.getComment();
                        }
                        else{
                        	columnDescription = column.getCommentInRDBMS();
                        }
                        if (columnDescription != "" && columnDescription != null){
                        	Element columnDescriptionElement = document.createElement(namespace+"ColumnDescription");
                        	columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
                        	columnDetails.appendChild(columnDescriptionElement);
                        }
                        columnsCounter++;
    				}
                }
                if(reportTemplate.isUseTableIndexes()){
                	int indesexCounter = 0;
                	// Maps each index name to the state it was last listed with. Later rows for
                	// the same name and state get blank name and state cells, so a multi-column
                	// index shows them only on its first row.
                	Map usedNames = new HashMap();
                	Element indesexCollection = null;
                	for (Iterator itIndexes = table.getKeySet().iterator(); itIndexes.hasNext();) {
    					Index index = (Index) itIndexes.next();
    					// Foreign-key indexes are left out and not counted, so the collection is
    					// created at the first index that is kept.
    					if (index.isFK())
    						continue;
    					if(indesexCounter == 0){
    						indesexCollection = document.createElement(namespace+"IndexesCollection");
    						tableDetails.appendChild(indesexCollection);
    					}
    					Iterator itIdxColumns = null;
    					// An expression index has no column list. It yields a single row whose
    					// column name is " ", and because col stays null its sort order is " "
    					// too.
    					if( index.hasIndexExpression() ){
    						List list = new ArrayList();
    						list.add(" ");
    						itIdxColumns = list.iterator();
    					}
    					else{
    						itIdxColumns = Arrays.asList( index.getElements() ).iterator();
    					}
    					while (itIdxColumns.hasNext()){
    						Column col = null;
    						String colName = null;
    						Object obj = itIdxColumns.next();
    						if ( obj instanceof Column){
    							col = (Column)obj;
    							colName = col.getName();
    						}
    						else{
    							colName = obj.toString();
    						}
    						Element indexdetails = document.createElement(namespace+"IndexDetails");
    						indesexCollection.appendChild(indexdetails);
    						String state = index.getIndexState();
    						boolean nameUsed = false;
    						String cName = index.getName();
    						// Keys are unique, so at most one entry can match the name. A name
    						// seen earlier with a different state is re-shown and its stored state
    						// is overwritten.
    						for (Iterator itNames = usedNames.entrySet().iterator(); itNames.hasNext();) {
								Map.Entry pair = (Map.Entry)itNames.next();
								String name = (String) pair.getKey();
								String st = (String) pair.getValue();
								if (name.equals(cName) && st.equals(state)){
									nameUsed = true;
									break;
								}
							}
    						if(!nameUsed)
    							usedNames.put(cName, state);
    						e = document.createElement(namespace+"IndexName");
                            e.appendChild(document.createTextNode(nameUsed? "" : index.getName()));
                            indexdetails.appendChild(e);
                            // Only these three states have short codes, and any other state is
                            // shown blank.
                            if (state.equals("Unique Plain Index"))
                            	state = "UN";
                            else if (state.equals("Unique Constraint"))
                            	state = "UK";
                            else if (state.equals("Primary Constraint"))
                            	state = "PK";
                            else
                            	state = "";
                            e = document.createElement(namespace+"IndexState");
                            e.appendChild(document.createTextNode(nameUsed? "" : state));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexFunctional");
                            // "Y" whenever the expression is anything other than "", compared
                            // ignoring case.
                            e.appendChild(document.createTextNode((!"".equalsIgnoreCase(index.getIndexExpression()) ? "Y" : "")));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexSpatial");
                            e.appendChild(document.createTextNode(index.isSpatialIndex() ? "Y" : ""));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexExpression");
                            e.appendChild(document.createTextNode(index.getIndexExpression()));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexColumnName");
                            e.appendChild(document.createTextNode(colName));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexSortOrder");
                            if (col != null)
                            	e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
                            else
                            	e.appendChild(document.createTextNode(" "));
                            indexdetails.appendChild(e);
    					}
    					indesexCounter++;
    				}
                }
                if(reportTemplate.isUseTableConstraints()){
                	int constraintsCounter = 0;
                	Element constraintsCollection = null;
                	Element tableLevelConstraintsCollection = null;
                	for (Iterator itTConstraints = table.getCheckConstraints().iterator(); itTConstraints.hasNext();) {
    					TableLevelConstraint tlConstraint = (TableLevelConstraint) itTConstraints.next();
    					// The first table-level check creates both the outer ConstraintsCollection
    					// and the table-level list. Only that first row carries the "Table Level"
    					// label.
    					if(constraintsCounter == 0){
    						constraintsCollection  = document.createElement(namespace+"ConstraintsCollection");
    						tableDetails.appendChild(constraintsCollection);
    						tableLevelConstraintsCollection = document.createElement(namespace+"TableLevelConstraintsCollection");
    						constraintsCollection.appendChild(tableLevelConstraintsCollection);
    					}	
    					Element constraintDetails = document.createElement(namespace+"TableLevelConstraintDetails");
    					tableLevelConstraintsCollection.appendChild(constraintDetails);
    					e = document.createElement(namespace+"TLConstraintType");
    					e.appendChild(document.createTextNode((constraintsCounter == 0) ? "Table Level" : ""));
    					constraintDetails.appendChild(e);
    					e = document.createElement(namespace+"TLConstraintName");
    					e.appendChild(document.createTextNode(tlConstraint.getName()));
    					constraintDetails.appendChild(e);
    					Element tlConstraintElement = document.createElement(namespace+"TLConstraintRule");
    					tlConstraintElement.appendChild(document.createCDATASection(tlConstraint.getRule()));
    					constraintDetails.appendChild(tlConstraintElement);
    					constraintsCounter++;
    				}	
                	int columnConstraintsCounter = 0;
                	Element columnLevelConstraintsCollection = null;
                	for (Iterator columnsIterator = Arrays.asList(table.getElements()).iterator(); columnsIterator.hasNext();) {
    					Column column = (Column) columnsIterator.next();		
    					// A column gets a row when it has at least one range, a value list or a
    					// check constraint.
    					if ((column.getAVTs().size() > 0) || (column.getValueList() != null) || (column.getCheck() != null)) {
                            if(constraintsCounter == 0){
        						constraintsCollection  = document.createElement(namespace+"ConstraintsCollection");
        						tableDetails.appendChild(constraintsCollection);
        					}
                            // The column-level list is created once and placed in the
                            // ConstraintsCollection current at that point. Only the first column
                            // row carries the "Column Level" label.
                            if(columnConstraintsCounter == 0){
                            	columnLevelConstraintsCollection = document.createElement(namespace+"ColumnLevelConstraintsCollection");
                            	constraintsCollection.appendChild(columnLevelConstraintsCollection);
                            }    
                            String constraintName = "";
                            CheckConstraint ccConstraint = column.getCheck();
                            if (ccConstraint != null ){
                                constraintName = ccConstraint.getName();
                                // A named check is shown after the column name: column STATUS with
                                // check CK1 gives "STATUS / CK1". No check or an empty check name
                                // gives just "STATUS".
                                if(!constraintName.equals(""))
                                	constraintName=" / "+constraintName;
                            }
                            Element constraintDetails = document.createElement(namespace+"ConstraintDetails");
                            columnLevelConstraintsCollection.appendChild(constraintDetails);
                            e = document.createElement(namespace+"ContstraintType");
        					e.appendChild(document.createTextNode((columnConstraintsCounter == 0) ? "Column Level" : ""));
        					constraintDetails.appendChild(e);
        					e = document.createElement(namespace+"ALCConstraintName");
        					e.appendChild(document.createTextNode(column.getName()+constraintName));
        					constraintDetails.appendChild(e);
        					Element rangesCollection = null;
        					int rgCounter = 0;
        					for (Iterator itRanges = column.getAVTs().iterator(); itRanges.hasNext();) {
        					    AVT avt = (AVT) itRanges.next();
        					    if(rgCounter == 0){
        					    	rangesCollection  = document.createElement(namespace+"RangesCollection");
        					    	constraintDetails.appendChild(rangesCollection);
        					    }	
            					Element rangeDetails = document.createElement(namespace+"RangeDetails");
            					rangesCollection.appendChild(rangeDetails);
        					    e = document.createElement(namespace+"RangeBeginValue");
        					    e.appendChild(document.createTextNode(avt.getBeginValue()));
        					    rangeDetails.appendChild(e);
        					    e = document.createElement(namespace+"RangeEndValue");
        					    e.appendChild(document.createTextNode(avt.getEndValue()));
        					    rangeDetails.appendChild(e);
        					    e = document.createElement(namespace+"RangeShortDescription");
        					    e.appendChild(document.createTextNode(avt.getDescription()));
        					    rangeDetails.appendChild(e);
        					    rgCounter++;
        					}
        					Element vlCollection = null;
        					int vlCounter = 0;
        					if (column.getValueList() != null) {
        					    for (Iterator itVL = column.getValueIterator(); itVL.hasNext();) {
        					    	Object key = itVL.next();
        					    	// The description is looked up by the same key the value
        					    	// iterator returns.
        					    	String value = (String) column.getValueList().getValuesDescriptionMap().get(key);
        					    	if (vlCounter == 0) {
        					    		vlCollection = document.createElement(namespace+"ValueListsCollection");
        					    		constraintDetails.appendChild(vlCollection);
        	    					}
        					    	Element vlDetails = document.createElement(namespace+"ValueListDetails");
        	    					vlCollection.appendChild(vlDetails);
        					    	e = document.createElement(namespace+"VLValue");
        	    				    e.appendChild(document.createTextNode(key.toString()));
        	    				    vlDetails.appendChild(e);
        	    				    e = document.createElement(namespace+"VLShortDescription");
        	    				    e.appendChild(document.createTextNode(value));
        	    				    vlDetails.appendChild(e);
        	    				    vlCounter++;
        					    }
        					}
        					if ( ccConstraint != null){
        					    // The collection is added for every check constraint, even when
        					    // neither the generic text nor any database-specific text produces
        					    // a row.
        					    Element ccCollection = document.createElement(namespace+"CheckConstraintsCollection");
        					    constraintDetails.appendChild(ccCollection);
        					    String generic = ccConstraint.getGenericConstraint();
        					    // Blank generic text is skipped. Otherwise it is listed first with
        					    // the fixed database type "Generic Constraint".
        					    if (!generic.trim().equalsIgnoreCase("")) {
        					    	Element ccDetails = document.createElement(namespace+"CheckConstraintDetails");
        	    					ccCollection.appendChild(ccDetails);
        	    					Element ccText = document.createElement(namespace+"CheckConstraintText");
        	    					ccText.appendChild(document.createCDATASection(generic));
        	    					ccDetails.appendChild(ccText);
        	    					e = document.createElement(namespace+"DatabaseType");
        						    e.appendChild(document.createTextNode("Generic Constraint"));
        						    ccDetails.appendChild(e);
        	    				}	
        					    Object[] types = ccConstraint.getTypes();
        					    for (int i = 0; i < types.length; i++) {
        						RDBMSType rdbmsType = (RDBMSType) types[i];
        						String text;
        						// One row per RDBMS type whose implementation text is non-null and
        						// not blank.
        						if ((text = ccConstraint.getImplementationFor(rdbmsType)) != null && !text.trim().equalsIgnoreCase("") ) {
            						Element ccDetails = document.createElement(namespace+"CheckConstraintDetails");
            						ccCollection.appendChild(ccDetails);
            						Element ccText = document.createElement(namespace+"CheckConstraintText");
            						ccText.appendChild(document.createCDATASection(text));
            						ccDetails.appendChild(ccText);
            						e = document.createElement(namespace+"DatabaseType");
            					    // A null type entry is reported with an empty database type.
            					    e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType.getName() : ""));
            					    ccDetails.appendChild(e);
        						}
        					    }
        					}
        					columnConstraintsCounter++;	
    					}	
    				}
                }
                // Foreign-key sections are appended after constraints, in referring-to then
                // referred-from order, and only when the template enables them.
                if(reportTemplate.isUseTableFKReferringTo()){
                	processFKeysReferTo(table, document, tableDetails, namespace);
                }
                if(reportTemplate.isUseTableFKReferredFrom()){
                	processFKeysReferFrom(table, document, tableDetails, namespace);
                }
			}
		}catch(ParserConfigurationException e){
			LOGGER.error("Exception during all tables report generation "+e);                       
		} catch (Exception e) {
			LOGGER.error("Exception during all tables report generation "+e.getMessage(),e);                    
			// Any other failure discards the partly built document.
			return null;
		}      
		return document;
	}
	
}
