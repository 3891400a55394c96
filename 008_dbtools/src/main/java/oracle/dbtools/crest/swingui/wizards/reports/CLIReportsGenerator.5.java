package oracle.dbtools.crest.swingui.wizards.reports;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociationSet;
import oracle.dbtools.crest.model.design.relational.ImpliedForeignKey;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML document for the all-tables report from a relational design. It writes one
 * TableDetails block per table, with the sections that the report template and settings switch on.
 */
public class CLIReportsGenerator {

    private List currentObjectsList;
    private Settings settings;
    private StandardReportTemplate reportTemplate;

    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
    
    /**
     * Orders report objects by name with String.compareTo, so the order is case-sensitive: "Zeta"
     * sorts before "alpha". An object that is neither a DesignObject nor a SearchResultObject
     * compares as the empty string and so sorts first.
     */
    private class ObjectsComparator implements Comparator {

    	@Override
    	public int compare(Object one, Object two) {
    		String s1 = "";
    		String s2 = "";
    		if (one instanceof DesignObject) {
    			s1 = ((DesignObject)one).getName();
    		}
    		else if (one instanceof SearchResultObject) {
    			// For a search hit the name comes from the wrapped object, which must be a
    			// ModelIDObject or the cast throws.
    			s1 = ((ModelIDObject)((SearchResultObject)one).getObj()).getName();
    		}
    		if (two instanceof DesignObject) {
    			s2 = ((DesignObject)two).getName();
    		}
    		else if (two instanceof SearchResultObject) {
    			s2 = ((ModelIDObject)((SearchResultObject)two).getObj()).getName();
    		}
    		return s1.compareTo(s2);
		}
    }
    
    /**
     * Returns null when anything fails. A ParserConfigurationException can only come from
     * newDocumentBuilder, before document is assigned, so that catch path also ends with null.
     * When tables is empty, model must be a RelationalDesign. Every entry that is reported must be
     * a Table.
     */
    private Document gatherAllTablesData(DesignPart model, StandardReportTemplate reportTemplate, HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap, List tables)
    {
    	Document document = null;
    	try{
    		
      		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    		builderFactory.setNamespaceAware(true);
      		DocumentBuilder builder = builderFactory.newDocumentBuilder();
      		document = builder.newDocument();
      		
      		// Only the root element is created with a namespace URI. Every other element is
      		// created by createElement with the prefix as part of its plain name, so the prefix
      		// string below must stay equal to the one used here.
      		Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tables", "osdmAllTables:Tables");
			document.appendChild(rootElement);
			
			String namespace = "osdmAllTables:";
			
			createHeaderSection(document, namespace, rootElement, model);
  			
  			createSubviewsSection(document, namespace, rootElement, subViewsMap, model, tables);
  			
  			Element tablesCollection = document.createElement(namespace+"TablesCollection");
  			rootElement.appendChild(tablesCollection);
      		
      		// Diagrams are generated when either the template or the settings ask for them. They
      		// are embedded per table only when both do.
      		if (reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports()) generateDiagrams(model, null);
      		
      		// without an explicit selection, report all tables of the design
      		List currentObjectsList = new ArrayList();
      		// With a non-empty selection the caller's own list is used, so the sort below reorders
      		// the caller's list in place.
      		if (tables.size() != 0){
      			currentObjectsList = tables;
      		}else{
      			for (Iterator it0 = ((RelationalDesign)model).getTableSet().iterator(); it0.hasNext();) {
      				currentObjectsList.add(it0.next());
      			}
      		}
      		
      		Collections.sort(currentObjectsList, new ObjectsComparator());
      		
      		for (Iterator it = currentObjectsList.iterator(); it.hasNext();) {
      			// Each entry must be a Table. A TableView here fails the cast, and the whole
      			// report returns null.
      			Table table = (Table) it.next();
          		
      			Element tableDetails = document.createElement(namespace+"TableDetails");
  				tablesCollection.appendChild(tableDetails);
				createTableDetailsSection(document, namespace, tableDetails, table);
      		}
      		
      	}catch (ParserConfigurationException e) {
			LOGGER.error("Exception during all tables report generation " + e);
    	} catch (Exception e) {
			LOGGER.error("Exception during all tables report generation " + e.getMessage(), e);
    		return null;
		}

      	return document;
    }
    
    /**
     * Appends one table's or view's details to baseElement and returns it. Which sections appear
     * depends on the template flags. Each collection element is created only when its first entry
     * is written, so empty sections are left out. Any exception is logged and the element is
     * returned as far as it was filled, so a caller cannot tell a partial block from a complete
     * one. object must be a Table or a TableView; anything else leaves tableView null, and the
     * first view-only access throws.
     */
    private Element createTableDetailsSection(Document document, String namespace, Element baseElement, DesignObject object)
    {
    	try{
	  		Table table = null;
	  		TableView tableView = null;
  			boolean isTable = false;
			Element e;
  			
	  		if (object instanceof Table) {
	  			table = (Table)object;
	  			isTable = true;
	
	  			e = document.createElement(namespace+"TableName");
	  			e.appendChild(document.createTextNode(table.getLongName()));
	  			baseElement.appendChild(e);
  				
	  			e = document.createElement(namespace+"EncodedTableName");
	  			// EncodedTableName holds the short object ID, not a transformed name.
	  			e.appendChild(document.createTextNode(table.getShortObjectID()));
	  			baseElement.appendChild(e);
	  			
	  		} else if (object instanceof TableView) {
	  			tableView = (TableView) object;
	  			isTable = false;
	  			
	  			e = document.createElement(namespace+"ViewName");
	  			e.appendChild(document.createTextNode(tableView.getLongName()));
	  			baseElement.appendChild(e);
	  			
	  			e = document.createElement(namespace+"EncodedViewName");
	  			e.appendChild(document.createTextNode(tableView.getShortObjectID()));
	  			baseElement.appendChild(e);
	  			
	  		}

  			// For both tables and views, the diagram suffix sits between the name elements and the
  			// remaining fields.
  			createDiagramSuffixElement(document, namespace, baseElement, object);
  			
  			if (isTable) {
  	  			// FunctionalName and ClassificationTypeName are always written empty, so every
  	  			// table block has the same children.
  	  			e = document.createElement(namespace+"FunctionalName");
  	  			e.appendChild(document.createTextNode(""));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"Abbreviation");
  	  			e.appendChild(document.createTextNode(table.getAbbreviation()));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"ClassificationTypeName");
  	  			e.appendChild(document.createTextNode(""));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"ObjectTypeName");
  	  			e.appendChild(document.createTextNode(table.getBasedOnStructuredType()!=null? table.getBasedOnStructuredType().getName():""));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"MVPrebuilt");
  	  			// MVPrebuilt is "Yes" only when the table is on a prebuilt table; otherwise it is
  	  			// empty.
  	  			e.appendChild(document.createTextNode(table.isOnPrebuiltTable() ? "Yes" : ""));
  	  			baseElement.appendChild(e);
  	  			
  	  			// MVQuery is omitted, not written empty, when there is no user-defined SQL. CDATA
  	  			// keeps characters such as < and & in the SQL unescaped.
  	  			if (table.getUserDefinedSQL()!=null) {
  	  				e = document.createElement(namespace+"MVQuery");
  	  				e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
  	  				baseElement.appendChild(e);
  	  	  		}
  	    	}

  			else {
  				
  	  			// StructuredTypeName appears only for views based on a structured type.
  	  			if (tableView.isBST()) {
  	  				e = document.createElement(namespace+"StructuredTypeName");
  	  	  			e.appendChild(document.createTextNode(tableView.getBasedOnStructuredType().getName()));
  	  	  			baseElement.appendChild(e);
  	  			}
  	  			
  	  			// Whether the select statement is included depends on the settings, not on the
  	  			// report template.
  	  			if (settings.isIncludeSelectStatementInViewReport()) {
  	  				e = document.createElement(namespace+"SelectStatement");
  	  	  			e.appendChild(document.createCDATASection(tableView.getUserDefinedSQL()));
  	  	  			baseElement.appendChild(e);
  	  			}

  			}
  			
  			createDescriptionAndNotesSection(document, namespace, baseElement, object);
  			
  			if (isTable) {
	  			// Quantitative values are copied as the strings the table holds. Only
	  			// NumberOfColumns is computed, as the length of the table's element array.
	  			if (reportTemplate.isUseQuantitativeInfo()) {
	  				Element quantitativeInfoCollectionElement = document.createElement(namespace+"QuantitativeInfoCollection");
	  	  			
	  	  			e = document.createElement(namespace+"NumberOfColumns");
	  				e.appendChild(document.createTextNode(Integer.valueOf(table.getElements().length).toString()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"NumberOfRowsMin");
	  				e.appendChild(document.createTextNode(table.getMinVolumes()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"NumberOfRowsMax");
	  				e.appendChild(document.createTextNode(table.getMaxVolumes()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"ExpectedNumberOfRows");
	  				e.appendChild(document.createTextNode(table.getExpectedVolumes()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"ExpectedGrowth");
	  				e.appendChild(document.createTextNode(table.getGrowthPercent()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"GrowthInterval");
	  				e.appendChild(document.createTextNode(table.getGrowthType()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				baseElement.appendChild(quantitativeInfoCollectionElement);
	  			}
  			}
  			
  			// Embedding needs both the template flag and the settings flag, whereas generating
  			// diagrams in gatherAllTablesData needs only one of them.
  			if (reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()) addDiagramsElement(object, document, namespace, baseElement);
  			
  			if (isTable) {
  				if (reportTemplate.isUseTableColumns()) {
	  	  			int columnsCounter = 0;
	  				Element columnsCollection = null;
	  				Iterator itColumns = Arrays.asList(table.getElements()).iterator();
	  				
	  				while(itColumns.hasNext()) {
	  					Column column = (Column)itColumns.next();
	  					
	  					// The ColumnsCollection is created at the first column, so a table without
	  					// columns gets no collection element.
	  					if (columnsCounter==0) {
		  					columnsCollection = document.createElement(namespace+"ColumnsCollection");
			  				baseElement.appendChild(columnsCollection);
		  	  			}
	  					
	  					Element columnDetails = document.createElement(namespace+"ColumnDetails");
				  		columnsCollection.appendChild(columnDetails);
			  			
				  		e = document.createElement(namespace+"Sequence");
				  		// Sequence is the 1-based position of the column in its container, e.g.
				  		// the third column gets "3".
				  		e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column)+1).toString()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"ColumnName");
				  		e.appendChild(document.createTextNode(column.getName()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"PK");
				  		e.appendChild(document.createTextNode(column.isPKElement()?"P":""));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"FK");
				  		// A column is marked F when it belongs to a resolved foreign key or to an
				  		// unresolved one on this table.
				  		String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F":"";				  				
				  		e.appendChild(document.createTextNode(fk));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"M");
				  		// M is "Y" when nulls are not allowed and empty otherwise.
				  		e.appendChild(document.createTextNode(column.getNullsAllowed()? "":"Y"));
				  		columnDetails.appendChild(e);
				  		
				  		String dataType = "";
				  		String dataTypeKind = "";
				  		String domainName = "";				  		
				  		
				  		// getUse() selects where the type comes from: 0 domain, 1 logical type, 2
				  		// distinct type, 3 structured type (RST when it is a reference, ST
				  		// otherwise), 4 collection type. Any other value leaves DataType,
				  		// DataTypeKind and DomainName empty, apart from the AI/ID suffixes.
				  		switch (column.getUse()) {
			            case 0:		
			            {
			            	dataTypeKind = "DOM";
			        		Domain dom = column.getDomain();
			        		domainName = dom.getName();
			            	dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
			            	
			            	// Removes the three spellings of "Unknown" anywhere in the domain
			            	// name, so the Unknown domain shows blank. A name that contains the
			            	// word elsewhere loses it too, e.g. "UnknownCode" becomes "Code".
			            	domainName = domainName.replace("Unknown", "");
			            	domainName = domainName.replace("unknown", "");
			            	domainName = domainName.replace("UNKNOWN", "");
				        	break;
			            }  
			            case 1:
			            		dataTypeKind = "LT";
			            		dataType = getSizePrecisionScale(column, column.getLogicalDatatype().getName());
			            		break;
			            case 2:
			            		dataTypeKind = "DT";
			            		dataType = column.getDistinctType().getName();
			            		break;
			            case 3:
			            		if (column.isReference()) {
			            			dataTypeKind = "RST";
				            	} else {
				            		dataTypeKind = "ST";
				            	}
			            		dataType = column.getStructuredType().getName();
			                    break;
			            case 4:
			            		dataTypeKind = "CT";
			            		dataType = column.getCollectionType().getName();
				        		break;
			            default:
			                    break;
				        }

				  		e = document.createElement(namespace+"DataType");
				  		
				  		// Suffixes are appended after the type, e.g. "NUMBER" on an identity
				  		// column becomes "NUMBER - ID". A column that is both gets " - AI - ID".
				  		String ai = column.isAutoIncrementColumn() ? " - AI":"";
				  		String id = column.isIdentityColumn() ? " - ID":"";

				  		e.appendChild(document.createTextNode(dataType+ai+id));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"DataTypeKind");
				  		e.appendChild(document.createTextNode(dataTypeKind));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"DomainName");
				  		e.appendChild(document.createTextNode(domainName));
				  		columnDetails.appendChild(e);

				  		e = document.createElement(namespace+"Formula");				  		
				  		// trim drops the separating space when either part is empty, e.g. formula
				  		// "" and default "0" give "0".
				  		e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue()).trim()));
				  		columnDetails.appendChild(e);

				  		String security = "";
				  		String personalInfo = column.isContainsPII() == null ? "" : column.isContainsPII().booleanValue() ? "Y":"";
				  		String sensitiveInfo = column.isContainsSensitiveInformation() == null ? "" : column.isContainsSensitiveInformation().booleanValue() ? "Y":"";
				  		String maskInfo = column.getMaskingType();
				  		// Security joins PII, sensitive and masking as "p/s/m" and then removes
				  		// "//". That happens only when the sensitive part is empty. PII yes,
				  		// sensitive unset and mask "M" give "Y//M", then "YM". All three set give
				  		// "Y/Y/M". None set with an empty mask give "". A null flag counts as not
				  		// set.
				  		security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
				  		security = security.replace("//", "");

				  		e = document.createElement(namespace+"Security");				  		
				  		e.appendChild(document.createTextNode(security));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"PreferredAbbreviation");
				  		e.appendChild(document.createTextNode(column.getAbbreviation()));
				  		columnDetails.appendChild(e);

				  		columnsCounter++;
	  				}
  	  			}
	  		} else {
	  			
  				if (reportTemplate.isUseTableColumns()) {
	  	  			int columnsCounter = 0;
	  				Element columnsCollection = null;
	  				Iterator itColumns = tableView.getElementsCollection().iterator();
	  				// For views, the sequence is a running counter over the elements collection,
	  				// starting at 1.
	  				int seq = 0;
	  				while(itColumns.hasNext()) {
	  					// Every view element must be an FKElement.
	  					FKElement column = (FKElement)itColumns.next();
	  					
	  					seq++;
	  					
	  					if (columnsCounter==0) {
		  					columnsCollection = document.createElement(namespace+"ColumnsCollection");
			  				baseElement.appendChild(columnsCollection);
		  	  			}
	  					
	  					Element columnDetails = document.createElement(namespace+"ColumnDetails");
				  		columnsCollection.appendChild(columnDetails);
			  			
				  		e = document.createElement(namespace+"Sequence");
				  		e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"ColumnName");
				  		e.appendChild(document.createTextNode(column.getName()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"PK");
				  		e.appendChild(document.createTextNode(column.isPKElement()?"P":""));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"FK");
				  		String fk = column.isFKElement() || column.isPartOfUnresolvedFK(tableView) ? "F":"";				  				
				  		e.appendChild(document.createTextNode(fk));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"M");
				  		e.appendChild(document.createTextNode(column.getNullsAllowed()? "":"Y"));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"DataType");
				  		String security = "";
				  		// DataType is filled only for ColumnView and Column elements. Security
				  		// stays empty unless the element is a Column.
				  		if (column instanceof ColumnView ) {
				  			e.appendChild(document.createTextNode(((ColumnView)column).getDataTypeString()));
				  		} else if(column instanceof Column) {
				  			Column col = (Column)column;
				  			e.appendChild(document.createTextNode(col.getDatatypeString()));
					  		String personalInfo = col.isContainsPII() == null ? "" : col.isContainsPII().booleanValue() ? "Y":"";
					  		String sensitiveInfo = col.isContainsSensitiveInformation() == null ? "" : col.isContainsSensitiveInformation().booleanValue() ? "Y":"";
					  		String maskInfo = col.getMaskingType();
					  		security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
					  		security = security.replace("//", "");
				  		}		
				  		
				  		columnDetails.appendChild(e);

				  		e = document.createElement(namespace+"Security");				  		
				  		e.appendChild(document.createTextNode(security));
				  		columnDetails.appendChild(e);				  		
				  		
				  		columnsCounter++;
	  				}
  	  			}
  				
	  		}

  			// A column appears in the comments section only when it has a description or notes.
  			if (reportTemplate.isUseTableColumnsComments()) {
				int columnsCommentsCounter = 0;
				Element columnsCommentsCollection = null;
				Iterator columnsIterator;
				if (isTable) {
					List l = Arrays.asList(table.getElements());
		  			columnsIterator = l.iterator();
				} else {
					List l = Arrays.asList(tableView.getElements());
		  			columnsIterator = l.iterator();
				}
					
  				while(columnsIterator.hasNext()) {
	  				Object o = columnsIterator.next();
	  				String sequence = "";
	  				String cName = "";
	  				String description = "";
	  				String notes = "";
	  				
	  				if (o instanceof Column) {
	  					Column col = (Column) o;
	  					sequence = Integer.valueOf(col.getContainer().getIndexOf(col) + 1).toString();
	  					cName = col.getName();
	  					// The model comment wins. The RDBMS comment is used only when the model
	  					// comment is null or empty.
	  					if (col.getComment() != null && !col.getComment().equals("")) {
	  						description = col.getComment();
	  					} else {
	  	  					description = col.getCommentInRDBMS();
	  					}
	  					notes = col.getNotes();
	  				} else if (o instanceof ColumnView) {
	  					ColumnView col = (ColumnView) o;
	  					// A view column's sequence is its 1-based index in getElements().
	  					sequence = Integer.valueOf((Arrays.asList(tableView.getElements())).indexOf(col) + 1).toString();
	  					cName = col.getName();
	  					if (col.getComment() != null && !col.getComment().equals("")) {
	  	  					description = col.getComment();
	  					} else {
	  	  					description = col.getCommentInRDBMS();
	  					}
	  					notes = col.getNotes();
	  				}

	  				if( (description != null && !description.equals("")) || (notes != null && !notes.equals("")) ) {
	  					
	  					if (columnsCommentsCounter == 0) {
		  					columnsCommentsCollection = document.createElement(namespace+"ColumnsCommentsCollection");
			  				baseElement.appendChild(columnsCommentsCollection);
		  	  			}
	  					
	  					Element columnCommentsDetails = document.createElement(namespace+"ColumnCommentsDetails");
	  					columnsCommentsCollection.appendChild(columnCommentsDetails);
	  	  			
	  					e = document.createElement(namespace+"ColumnCommentsSequence");
	  					e.appendChild(document.createTextNode(sequence));
	  					columnCommentsDetails.appendChild(e);
	  			  		
	  					e = document.createElement(namespace+"ColumnCommentsName");
	  					e.appendChild(document.createTextNode(cName));
	  					columnCommentsDetails.appendChild(e);
	  					
	  					if (description!="" && description!=null) {
	  						Element columnDescriptionElement = document.createElement(namespace+"ColumnDescription");
	  						columnDescriptionElement.appendChild(document.createCDATASection(description));
							columnCommentsDetails.appendChild(columnDescriptionElement);
	  					}
	
						if (notes!="" && notes!=null) {
							Element columnNotesElement = document.createElement(namespace+"ColumnNotes");
							columnNotesElement.appendChild(document.createCDATASection(notes));
							columnCommentsDetails.appendChild(columnNotesElement);
	  					}
						
						columnsCommentsCounter++;
		  			}
  				}
  			}
  			
  			if(isTable) {
	  			if (reportTemplate.isUseTableIndexes()) {
	  	  			int indesexCounter = 0;
	  	  			// usedNames maps an index name to its state text for this table only. A name
	  	  			// and state already seen for this table suppress the repeat.
	  	  			Map usedNames = new HashMap();
	  				Element indesexCollection = null;
	  				Iterator itIndexes = table.getKeySet().iterator();

	  				while(itIndexes.hasNext()) {
	  					Index index = (Index)itIndexes.next();
	  					// Indexes flagged as FK are left out of this section.
	  					if (!index.isFK()) {

		  					if (indesexCounter == 0) {
			  					indesexCollection = document.createElement(namespace+"IndexesCollection");
				  				baseElement.appendChild(indesexCollection);
			  	  			}
		  	  				 
		  					Iterator itIdxColumns = null;
		  					// An index with an expression gets a single row with " " as its column
		  					// name. Otherwise it gets one IndexDetails row per index column.
		  					if (index.hasIndexExpression()) {
		  						List list = new ArrayList();
		  						list.add(" ");
		  						itIdxColumns = list.iterator();
		  					} else {
		  						itIdxColumns = Arrays.asList(index.getElements()).iterator();
		  					}
		  					while (itIdxColumns.hasNext()) {
		  						Column col = null;
		  						String colName = null;
		  						Object obj = itIdxColumns.next();
		  						if (obj instanceof Column) {
		  							col = (Column)obj;
		  							colName = col.getName();
		  						} else {
		  							colName = obj.toString();
		  						}
		  						
								Element indexdetails = document.createElement(namespace+"IndexDetails");
					  			indesexCollection.appendChild(indexdetails);
					  			String state = index.getIndexState();

					  			// Name and state are shown only on the first row for a given name
					  			// and state pair, so the rows of a multi-column index read as one
					  			// group. For example, columns A and B of IDX_1 give the rows
					  			// "IDX_1"/A and ""/B. The comparison uses the full state text,
					  			// before it is shortened below.
					  			boolean nameUsed = false;
					  			String cName = index.getName();
	
								Iterator itNames = usedNames.entrySet().iterator();
								while (itNames.hasNext()) {
									Map.Entry pair = (Map.Entry)itNames.next();
									String name = (String)pair.getKey();
									String st = (String)pair.getValue();
									if (name.equals(cName) && st.equals(state)) {
										nameUsed = true;
										break;
									}
								}
								if (!nameUsed) {
									usedNames.put(cName, state);
								}
	
								e = document.createElement(namespace+"IndexName");
					  			e.appendChild(document.createTextNode(nameUsed? "" : index.getName()));
					  			indexdetails.appendChild(e);
					  			
					  			// Only these three states get a code (UN, UK, PK). Any other state
					  			// is reported empty.
					  			if (state.equals("Unique Plain Index")) {
					  				state = "UN";
					  			} else if (state.equals("Unique Constraint")) {
					  				state = "UK";
					  			} else if (state.equals("Primary Constraint")) {
					  				state = "PK";
					  			} else {
					  				state = "";
					  			}
					  			
					  			e = document.createElement(namespace+"IndexState");
					  			e.appendChild(document.createTextNode(nameUsed? "" : state));
					  			indexdetails.appendChild(e);
					  			
					  			e = document.createElement(namespace+"IndexFunctional");
					  			// IndexFunctional is "Y" whenever the index expression is
					  			// non-empty.
					  			e.appendChild(document.createTextNode(!"".equalsIgnoreCase(index.getIndexExpression()) ? "Y":""));
					  			indexdetails.appendChild(e);
	
					  			e = document.createElement(namespace+"IndexSpatial");
					  			e.appendChild(document.createTextNode(index.isSpatialIndex() ? "Y":""));
					  			indexdetails.appendChild(e);
					  			
					  			e = document.createElement(namespace+"IndexExpression");
					  			e.appendChild(document.createTextNode(index.getIndexExpression()));
					  			indexdetails.appendChild(e);
					  			
					  			e = document.createElement(namespace+"IndexColumnName");
					  			e.appendChild(document.createTextNode(colName));
					  			indexdetails.appendChild(e);
					  			
					  			e = document.createElement(namespace+"IndexSortOrder");
					  			// Expression rows have no Column, so their sort order is written
					  			// as " ".
					  			if (col != null)
					  				e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
					  			else
					  				e.appendChild(document.createTextNode(" "));
					  			indexdetails.appendChild(e);
		  					}
	  	      	  			
							// indesexCounter counts indexes, not rows. It only controls when the
							// collection is created.
							indesexCounter++;
	  					}
	  				}

	  	  			
	  			}
  				
  				if (reportTemplate.isUseTableConstraints()) {
  	  				int constraintsCounter = 0;
  	  				Element constraintsCollection = null;
  	  				Element tableLevelConstraintsCollection = null;
  	  				Iterator itTConstraints = table.getCheckConstraints().iterator();
  	  				
  	  				while (itTConstraints.hasNext()) {
  	  					TableLevelConstraint tlConstraint = (TableLevelConstraint) itTConstraints.next();
  	  					
  	  					// The first table-level check constraint creates both
  	  					// ConstraintsCollection and its TableLevelConstraintsCollection.
  	  					if (constraintsCounter == 0) {
  						  					constraintsCollection = document.createElement(namespace+"ConstraintsCollection");
  						  	  				baseElement.appendChild(constraintsCollection);
  						    				tableLevelConstraintsCollection = document.createElement(namespace+"TableLevelConstraintsCollection");
  						  	  				constraintsCollection.appendChild(tableLevelConstraintsCollection);
  					}
  					
  					Element constraintDetails = document.createElement(namespace + "TableLevelConstraintDetails");	
  					tableLevelConstraintsCollection.appendChild(constraintDetails);
  	  	  			
  					e = document.createElement(namespace+"TLConstraintType");
  					// The "Table Level" label is written only on the first row, so the group
  					// carries one heading.
  					e.appendChild(document.createTextNode(constraintsCounter==0 ? "Table Level" : ""));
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
  	  				Iterator columnsIterator = Arrays.asList(table.getElements()).iterator();
  	  				while(columnsIterator.hasNext()) {
  	  					Column column = (Column) columnsIterator.next();
  	  					
  	  					// A column gets a column-level entry when it has ranges, a value list or a
  	  					// check constraint.
  	  					if ( (column.getAVTs().size() > 0) || (column.getValueList() != null) || (column.getCheck() != null) ) {
		  					// ConstraintsCollection may already exist from the table-level loop.
		  					// It is created here only when there were no table-level constraints.
		  					if (constraintsCollection == null) {
								constraintsCollection = document.createElement(namespace+"ConstraintsCollection");
								baseElement.appendChild(constraintsCollection);
		  					}
		  					if (columnConstraintsCounter == 0) {
			  						columnLevelConstraintsCollection = document.createElement(namespace+"ColumnLevelConstraintsCollection");
				  					constraintsCollection.appendChild(columnLevelConstraintsCollection);
			  				}
		  					
		  				    String constraintName = "";
		  				    CheckConstraint ccConstraint = column.getCheck();
		  				    if (ccConstraint != null) {
		  				    	constraintName = ccConstraint.getName();
		  						// The check constraint name follows the column name, e.g. column
		  						// SALARY with check CK_SAL gives "SALARY / CK_SAL". An unnamed
		  						// check leaves only the column name.
		  						if(!constraintName.equals("")) constraintName = " / " + constraintName;
		  				    }
		
			  	            Element constraintDetails = document.createElement(namespace + "ConstraintDetails");	
			  	            columnLevelConstraintsCollection.appendChild(constraintDetails);
			  	  			
							e = document.createElement(namespace+"ContstraintType");
							// As with the table-level group, only the first column-level row
							// carries the "Column Level" label.
							e.appendChild(document.createTextNode(columnConstraintsCounter==0 ? "Column Level" : ""));
							constraintDetails.appendChild(e);
					  		
							e = document.createElement(namespace+"ALCConstraintName");
							e.appendChild(document.createTextNode((column.getName() + constraintName)));
							constraintDetails.appendChild(e);

							Element rangesCollection = null;  		
							Iterator itRanges = column.getAVTs().iterator();
				            int rgCounter = 0;
				            while (itRanges.hasNext()) {
					            AVT avt = (AVT) itRanges.next();
					            if (rgCounter==0) {
					            	rangesCollection = document.createElement(namespace+"RangesCollection");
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
				  			if (column.getValueList()!=null) {
				  				Iterator itVL = column.getValueIterator();
				            	while(itVL.hasNext()) {
				            		Object key = itVL.next();
				            		// The value's description is looked up by key in the value
				            		// list's description map.
				            		String value = (String)column.getValueList().getValuesDescriptionMap().get(key);
				            		
						            if (vlCounter==0) {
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
			
							if (ccConstraint!=null) {
						  		Element ccCollection = document.createElement(namespace+"CheckConstraintsCollection");
								constraintDetails.appendChild(ccCollection);

								// The generic text is written first, then one entry per RDBMS type
								// whose text is not blank. Blank texts add no entry.
								String generic = ccConstraint.getGenericConstraint();
						  		if(!generic.trim().equalsIgnoreCase("")) {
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
						  		for (int i=0; i<types.length; i++) {
									RDBMSType rdbmsType = (RDBMSType)types[i];
									String text = ccConstraint.getImplementationFor(rdbmsType);
									if(text != null && !text.trim().equalsIgnoreCase("")) {
										Element ccDetails = document.createElement(namespace+"CheckConstraintDetails");
										ccCollection.appendChild(ccDetails);
			
										Element ccText = document.createElement(namespace+"CheckConstraintText");
										ccText.appendChild(document.createCDATASection(text));
										ccDetails.appendChild(ccText);
										
										e = document.createElement(namespace+"DatabaseType");
										e.appendChild(document.createTextNode(rdbmsType!=null?rdbmsType.getName():""));
										ccDetails.appendChild(e);
									}
						  		}
							}
							
							columnConstraintsCounter++;
  	  				  }
  	  				}
  	  			}
  			}
  			
  			// This section lists the object's own foreign keys, then its implied foreign keys, in
  			// one FKRTCollection.
  			if (reportTemplate.isUseTableFKReferringTo()) {
  				int fkCount = 0;
  				Element fkCollection = null;
  				Iterator itFKFrom;
  				if (isTable) {
  	  	  			itFKFrom = table.getFKAssociationsList().iterator();
  				}else{
  					itFKFrom = tableView.getFKAssociationsList().iterator();
  				}
  	  			while(itFKFrom.hasNext()) { 
  	          		FKIndexAssociation fk = (FKIndexAssociation)itFKFrom.next();

  	          		if (fkCount == 0) {
  						fkCollection = document.createElement(namespace+"FKRTCollection");
  	  	  	  			baseElement.appendChild(fkCollection);
  	  	  			}
   
  	          		KeyObject ri = fk.getRemoteIndex();
		                // Without a remote index, only the name, referred table and column lists
		                // are written. Mandatory, transferable, arc and delete rule are left out.
		                if(ri == null){
		                Element fkDetails = document.createElement(namespace+"FKRTDetails");
						fkCollection.appendChild(fkDetails);
	  	  			
						e = document.createElement(namespace+"FKName");
						e.appendChild(document.createTextNode(fk.getName()));
						fkDetails.appendChild(e);
			
						e = document.createElement(namespace+"FKReferringTo");
						e.appendChild(document.createTextNode(fk.getReferredTableLongName()));
						fkDetails.appendChild(e);

		                // Referred column names arrive as one comma-separated string and are put
		                // one per line, e.g. "ID,CODE" becomes "ID\nCODE".
		                String rFKList = fk.getReferredColumnNames();
		                String columnsNames = "";
		                Iterator itFKColumns = Arrays.asList(fk.getLocalFKIndex().getElements()).iterator();
		                while (itFKColumns.hasNext()) {
		                	FKElement lColumn = (FKElement)itFKColumns.next();

		                	if(lColumn!=null){
		                		// Each name is prefixed with a newline and the result is trimmed,
		                		// so "\nA\nB" becomes "A\nB". Null entries are skipped.
		                		columnsNames = columnsNames + "\n" + lColumn.getName();
		                	}
		                }	
		                
						e = document.createElement(namespace+"FKReferringColumnName");
						e.appendChild(document.createTextNode(columnsNames.trim()));
						fkDetails.appendChild(e);
		                
						e = document.createElement(namespace+"FKReferredColumnName");
						e.appendChild(document.createTextNode(rFKList.replaceAll(",", "\n")));
						fkDetails.appendChild(e);
		                
		                }else{
		                 Element fkDetails = document.createElement(namespace+"FKRTDetails");
		                 fkCollection.appendChild(fkDetails);
			  	  			
		 				  			e = document.createElement(namespace+"FKName");
		 				  			e.appendChild(document.createTextNode(fk.getName()));
		 				  			fkDetails.appendChild(e);
		 				
		 				  			e = document.createElement(namespace+"FKReferringTo");
		 				  			// With a remote index, the referred table is shown by its name
		 				  			// rather than its long name.
		 				  			e.appendChild(document.createTextNode(fk.getRemoteTable().getName()));
		 				  			fkDetails.appendChild(e);

		                 e = document.createElement(namespace+"FKMandatory");
		                 e.appendChild(document.createTextNode(fk.isMandatory() ? "Y" : ""));
		                 fkDetails.appendChild(e); 

		                 e = document.createElement(namespace+"FKTransferable");
		                 e.appendChild(document.createTextNode(fk.isTransferable() ? "Y" : ""));
		                 fkDetails.appendChild(e);

		                 e = document.createElement(namespace+"FKInArc");
		                 e.appendChild(document.createTextNode( fk.getArc()!=null ? "Y" : ""));
		                 fkDetails.appendChild(e);

		                 
		                 List referedColumnsList = Arrays.asList(ri.getElements());
		                 List referingColumnsList = Arrays.asList(fk.getLocalFKIndex().getElements());
		                 String columnsNames = "";

		                 for (int i=0; i < referingColumnsList.size(); i++) {
		                	 FKElement localColumn = (FKElement)referingColumnsList.get(i);
		                	 
		                	 if(localColumn!=null){
		                		 columnsNames = columnsNames + "\n" + localColumn.getName();
		                	 }
		                 }
		                 
		                 String refColumnsNames = "";
		                 for (int i=0; i < referedColumnsList.size(); i++) {
		                	 FKElement remotelColumn = (FKElement)referedColumnsList.get(i);

		                	 if(remotelColumn!=null){
		                		 refColumnsNames = refColumnsNames + "\n" + remotelColumn.getName();
		                	 }
		                 }	   
		                 
		                 e = document.createElement(namespace+"FKReferringColumnName");
		                 e.appendChild(document.createTextNode(columnsNames.trim()));
		                 fkDetails.appendChild(e);	    
		                 
		                 e = document.createElement(namespace+"FKReferredColumnName");
		                 e.appendChild(document.createTextNode(refColumnsNames.trim()));
		                 fkDetails.appendChild(e);

				  			e = document.createElement(namespace+"FKDeleteRule");
				  			// A NO ACTION delete rule is shown empty; any other rule is shown as
				  			// is.
				  			e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
				  			fkDetails.appendChild(e);  
		                }    
	                	fkCount++;
  	  			}

		             // Implied foreign keys continue fkCount, so the collection is created here
		             // only when there were no real foreign keys.
		             List<ImpliedForeignKey> ikeys = null;
		             if (isTable) {
		                 ikeys = table.getImpliedForeignKeyList();
		              } else {
			            	 ikeys = tableView.getImpliedForeignKeyList();
		             }
		             
		             for (ImpliedForeignKey join  : ikeys) {
			  	  		if (fkCount == 0) {
							fkCollection = document.createElement(namespace+"FKRTCollection");
							baseElement.appendChild(fkCollection);
			  	  		}
			  	  		
			  	  		Element fkDetails = document.createElement(namespace+"FKRTDetails");
			  	  		fkCollection.appendChild(fkDetails);
		
						e = document.createElement(namespace+"FKName");
			  			// The name is followed by a newline, "implied Fkey - source:" and the
			  			// formatted discovery source.
			  			String nameText = join.getName() +  "\nimplied Fkey - source:\n";
			  			nameText = nameText + join.getFormattedDiscoverySource();
						e.appendChild(document.createTextNode(nameText));
						fkDetails.appendChild(e);
			
						e = document.createElement(namespace+"FKReferringTo");
						e.appendChild(document.createTextNode(join.getReferredTableLongName()));
						fkDetails.appendChild(e);
			
						// Mandatory, transferable and arc are written empty, as is the delete rule
						// further down, so implied rows have the same children as real ones.
						e = document.createElement(namespace+"FKMandatory");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e); 
		
						e = document.createElement(namespace+"FKTransferable");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e);
		
						e = document.createElement(namespace+"FKInArc");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e);
		
						String columnsNames = join.getLocalColumnName();
			  			String refColumnsNames =  join.getReferredColumnName();
			  				
						e = document.createElement(namespace+"FKReferringColumnName");
						e.appendChild(document.createTextNode(columnsNames.trim()));
						fkDetails.appendChild(e);	    
			  		           
						e = document.createElement(namespace+"FKReferredColumnName");
						e.appendChild(document.createTextNode(refColumnsNames.trim()));
						fkDetails.appendChild(e);

						e = document.createElement(namespace+"FKDeleteRule");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e);

						fkCount++;
						}
		             
  			  	}
  			
  			if (reportTemplate.isUseTableFKReferredFrom()) {
  				int fkCount = 0;
  				Element fkCollection = null;
  				Iterator itFKTo;
  				if (isTable) {
  					// This section lists the associations that the design's FK association set
  					// holds for this object. getDesignPart() must return a RelationalDesign.
  					FKIndexAssociationSet set = ((RelationalDesign)table.getDesignPart()).getFKIndexAssociationSet();
  					itFKTo = set.getAssociationsWith(table).iterator();
  				} else {
  					FKIndexAssociationSet set = ((RelationalDesign)tableView.getDesignPart()).getFKIndexAssociationSet();
  					itFKTo = set.getAssociationsWith(tableView).iterator();
  				}
  	  			while(itFKTo.hasNext()) { 
  	          		FKIndexAssociation fk = (FKIndexAssociation)itFKTo.next();
  
  	          		if (fkCount == 0) {
  						fkCollection = document.createElement(namespace+"FKRFCollection");
  	  	  	  			baseElement.appendChild(fkCollection);
  	  	  			}
  	  	  			Element fkDetails = document.createElement(namespace+"FKRFDetails");
  	  	  			fkCollection.appendChild(fkDetails);
  	
  	  	  			e = document.createElement(namespace+"FKName");
  	  	  			e.appendChild(document.createTextNode(fk.getName()));
  	  	  			fkDetails.appendChild(e);
  	  
  	  	  			e = document.createElement(namespace+"FKReferredFrom");
  	  	  			// FKReferredFrom names the object that holds the foreign key.
  	  	  			e.appendChild(document.createTextNode(fk.getContainerWithKeyObject().getName()));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKMandatory");
  	  	  			e.appendChild(document.createTextNode(fk.isMandatory() ? "Y" : ""));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKTransferable");
  	  	  			e.appendChild(document.createTextNode(fk.isTransferable() ? "Y" : ""));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKInArc");
  	  	  			e.appendChild(document.createTextNode(fk.getArc()!=null ? "Y" : ""));
  	  	  			fkDetails.appendChild(e);

  	  	  			KeyObject ri = fk.getRemoteIndex();
  	  	  			List referingColumnsList = Arrays.asList(ri.getElements());
  	  	  			List referedColumnsList = Arrays.asList(fk.getLocalFKIndex().getElements());
  	  	  			String columnsNames = "";
  	  	  			for (int i=0; i < referedColumnsList.size(); i++) {
  	  	  				FKElement localColumn = (FKElement)referedColumnsList.get(i);

  	  	  				if(localColumn!=null){
  	  	  					columnsNames = columnsNames + "\n" + localColumn.getName();
  	  	  				}
  	  	  			}
  	              
  	  	  			String refColumnsNames = "";
  	  	  			for (int i=0; i < referingColumnsList.size(); i++) {
  	  	  				FKElement remotelColumn = (FKElement)referingColumnsList.get(i);

  	  	  				if(remotelColumn!=null){
  	  	  					refColumnsNames = refColumnsNames + "\n" + remotelColumn.getName();
  	  	  				}
  	  	  			}	   
  	              
  	  	  			e = document.createElement(namespace+"FKReferringColumnName");
  	  	  			e.appendChild(document.createTextNode(refColumnsNames.trim()));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKReferredColumnName");
  	  	  			e.appendChild(document.createTextNode(columnsNames.trim()));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKDeleteRule");
  	  	  			e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
  	  	  			fkDetails.appendChild(e);  
		              		
	                fkCount++;
  	  			}
  			}
  			
  			return baseElement;

    	} catch (Exception e) {
    		LOGGER.error("Exception in report generation -- Create Table Details Section : " + e.getMessage(), e);
    	}
    	
    	return baseElement;
    }
    

}
