package oracle.dbtools.crest.swingui.wizards.reports;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.RelationalDesignSet;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsGenerator {

    /**
     * Pattern is day.month.year followed by hour, minute and second. "hh" is the 1-12 hour field.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss"); //$NON-NLS-1$

    private Design design;

    private String reportCaption = ""; //$NON-NLS-1$

    private Settings settings;

    private static final Logger LOGGER = new Logger(ReportsGenerator.class);

	/**
	 * Orders design objects by name. Anything that is not a DesignObject compares as an empty
	 * name, so it sorts before every named object.
	 */
	private class ObjectsComparator implements Comparator {
		public int compare(Object one, Object two) {
			String s1 = ""; //$NON-NLS-1$
			String s2 = ""; //$NON-NLS-1$

			if (one instanceof DesignObject) {
				s1 = ((DesignObject)one).getName();
			}
			if (two instanceof DesignObject) {
				s2 = ((DesignObject)two).getName();
			}
			return s1.compareTo(s2); 
		}
	}
    
    /**
     * Builds the report document for one distinct type: design header, the type's attributes, and
     * optionally its description and notes and the columns that use it. Only the first entry of
     * distinctTypes is reported. Any failure is logged and null is returned.
     */
    private Document gatherSingleDistinctTypeData(DesignPart model, StandardReportTemplate reportTemplate, List distinctTypes) {
        
        Document document = null;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            document = builder.newDocument();

            // Only the root is created with a namespace URI. The children are plain elements whose
            // names carry the prefix as text, so the namespace string below must keep the same
            // prefix as the root.
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/distincttype", "osdmSingleDistinctType:DistinctType"); //$NON-NLS-1$ //$NON-NLS-2$
            document.appendChild(rootElement);

            String namespace = "osdmSingleDistinctType:"; //$NON-NLS-1$

            Element rCaption = document.createElement(namespace + "ReportCaption"); //$NON-NLS-1$
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);

            Element rCompanyName = document.createElement(namespace + "CompanyName"); //$NON-NLS-1$
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element e = document.createElement(namespace + "DesignName"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(design.getName()));
            rootElement.appendChild(e);

            e = document.createElement(namespace + "VersionDate"); //$NON-NLS-1$
            // The date written is the time the report is generated, not a date stored in the
            // design.
            e.appendChild(document.createTextNode(dateFormat.format(new Date())));
            rootElement.appendChild(e);

            Iterator descriptionNotesIterator = null;
            //  DESIGN DESCRIPTION / NOTES.
            String designComment = design.getComment();
            if(designComment != "" && designComment != null){ //$NON-NLS-1$
                Element versionCommentElement = document.createElement(namespace + "VersionComment");   //$NON-NLS-1$
                versionCommentElement.appendChild(document.createCDATASection(designComment));
                rootElement.appendChild(versionCommentElement);
            }
            
            e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(model.getName()));
            rootElement.appendChild(e);
            
            // Distinct Type Details
            DistinctType distinctType = (DistinctType) distinctTypes.get(0);
            
            e = document.createElement(namespace + "DTName"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(distinctType.getLongName()));
            rootElement.appendChild(e);
            
            e = document.createElement(namespace + "DTLogicalType"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(distinctType.getLogicalDataType().getName()));
            rootElement.appendChild(e);

            
			e = document.createElement(namespace + "DTSize"); //$NON-NLS-1$
			String sz = distinctType.getSize();
			if (sz != null) {
				// An empty size, a size of "0" and a missing size all render as an empty DTSize
				// element. For example, "0" gives "" and "20" gives "20".
				e.appendChild(document.createTextNode(sz.equals("") || sz.equals("0") ? "": distinctType.getSize())); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				e.appendChild(document.createTextNode("")); //$NON-NLS-1$
			}
            rootElement.appendChild(e);

            int p = distinctType.getPrecision();
            e = document.createElement(namespace + "DTPrecision"); //$NON-NLS-1$
            // Zero or negative precision renders empty, so a type without precision shows a blank
            // cell. For example, 10 gives "10" and 0 gives "".
            e.appendChild(document.createTextNode(p > 0 ? Integer.valueOf(distinctType.getPrecision()).toString(): "")); //$NON-NLS-1$
            rootElement.appendChild(e);

            int s = distinctType.getScale();
            e = document.createElement(namespace + "DTScale"); //$NON-NLS-1$
			// Same rule as precision: a scale of 0 is shown blank, not as "0".
			e.appendChild(document.createTextNode(s > 0 ? Integer.valueOf(distinctType.getScale()).toString() : "")); //$NON-NLS-1$
            rootElement.appendChild(e);
			
            // DISPLAY DESCRIPTION / NOTES.
            if (reportTemplate.isUseDescriptionInfo()) {
                String description = ""; //$NON-NLS-1$
                // The design comment is preferred. The RDBMS comment is used only when the design
                // comment is null or empty.
                if (distinctType.getComment() != null && !distinctType.getComment().equals("")) { //$NON-NLS-1$
                    description = distinctType.getComment();
                } else { 
                    description = distinctType.getCommentInRDBMS();
                }

                String notes = distinctType.getNotes();
                // The DescriptionNotes wrapper is added only when at least one of description or
                // notes is present. Each child appears only for the part that has text.
                if ((description != "" && description != null) || (notes != "" && notes != null)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");     //$NON-NLS-1$
                    if (description != "" && description != null) {   //$NON-NLS-1$
                        Element descriptionElement = document.createElement(namespace + "Description");    //$NON-NLS-1$
                        // Text goes into CDATA so that markup characters in free-form comments
                        // reach the report as written.
                        descriptionElement.appendChild(document.createCDATASection(description));
                        descriptionNotesElement.appendChild(descriptionElement);
                    }
                    if (notes != "" && notes != null) {   //$NON-NLS-1$
                        Element notesElement = document.createElement(namespace + "Notes");    //$NON-NLS-1$
                        notesElement.appendChild(document.createCDATASection(notes));
                        descriptionNotesElement.appendChild(notesElement);
                    }
                    rootElement.appendChild(descriptionNotesElement);
                }
            }
            
            //	TABLES COLUMNS USING DISTINCT TYPE (BY MODEL)
            boolean create_header = true;
            Element tablesCollection = null;   
            // These lists hold the names already emitted. A name goes in once, on its first
            // matching column, and is never removed.
            ArrayList modelUsedNames = new ArrayList();
            ArrayList tableUsedNames = new ArrayList();
            if(reportTemplate.isUseDTUsedInTables()){
                RelationalDesignSet rds = design.getRelationalDesigns();
                // Every relational design in the whole design is scanned, not only the given
                // model. The model only supplies the top-level ModelName.
                Iterator it = rds.iterator();
                while (it.hasNext()) {
                    RelationalDesign rd = (RelationalDesign) it.next();
                    Iterator itAllTables = rd.getTableSet().iterator();

                    while (itAllTables.hasNext()) {
                        Table table = (Table) itAllTables.next();
                        // Columns are visited in the order the table's element array returns them,
                        // which sets the row order within a table.
                        Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
                        while (itAllColumns.hasNext()) {
                            Column column = (Column) itAllColumns.next();
        
                            // Only columns whose use value is 2 are checked. The type is matched
                            // by reference, so the column must hold the same DistinctType instance
                            // that is being reported.
                            if (column.getUse() == 2){
                                if(column.getDistinctType() == distinctType){
                                    // The collection element is created lazily on the first
                                    // matching column. A type no column uses therefore gets no
                                    // TablesCollection at all. After the first match,
                                    // tablesCollection is non-null.
                                    if(create_header) {
                                        tablesCollection = document.createElement(namespace + "TablesCollection");   //$NON-NLS-1$
                                        rootElement.appendChild(tablesCollection);
                                        create_header = false;      
                                    }

                                    Element tableDetails = document.createElement(namespace + "TableDetails");    //$NON-NLS-1$
                                    tablesCollection.appendChild(tableDetails);
                                    
                                    boolean modelNameUsed = false;
                                    String cName = rd.getName();
                                    // A model name is printed only on its first row. Later rows
                                    // get an empty ModelName, so the report reads as grouped. For
                                    // example, columns A and B of table T in model M give rows
                                    // "M/T/A" and "//B".
                                    Iterator itNames = modelUsedNames.iterator();
                                    while(itNames.hasNext()){
                                        String name = (String)itNames.next();
                                        if(name.equals(cName)){
                                            modelNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!modelNameUsed)
                                        modelUsedNames.add(cName);
                                    
                                    boolean tableNameUsed = false;
                                    String tName = table.getLongName();
                                    // Tables are tracked by long name across all models. A table
                                    // with the same long name in a second model also gets an empty
                                    // TableName.
                                    Iterator itTNames = tableUsedNames.iterator();
                                    while(itTNames.hasNext()){
                                        String name = (String)itTNames.next();
                                        if(name.equals(tName)){
                                            tableNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!tableNameUsed)
                                        tableUsedNames.add(tName);
                                    
                                    e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
                                    e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName())); //$NON-NLS-1$
                                    tableDetails.appendChild(e);
                                    
                                    e = document.createElement(namespace + "TableName"); //$NON-NLS-1$
                                    e.appendChild(document.createTextNode((tableNameUsed) ? "" : table.getLongName())); //$NON-NLS-1$
                                    tableDetails.appendChild(e);

                                    e = document.createElement(namespace + "ColumnName"); //$NON-NLS-1$
                                    e.appendChild(document.createTextNode(column.getName()));
                                    tableDetails.appendChild(e);
                                }
                            }
                        }
                    }					
                }          
            }
        } catch (ParserConfigurationException e) {
            // The document is assigned only after the builder is created, so this path also
            // returns null.
            LOGGER.error("Exception during single distinct type report generation " + e); //$NON-NLS-1$
        } catch (Exception e) {
            LOGGER.error("Exception during single distinct type report generation " + e.getMessage(), e); //$NON-NLS-1$
            return null;
        }

        return document;
    }

    /**
     * Builds the report document for several distinct types, each under its own DTDetails node. A
     * non-empty distinctTypes is used as given and sorted in place, so the caller's list order
     * changes. An empty list means every distinct type of the design's data types design. Any
     * failure is logged and null is returned.
     */
    private Document gatherAllDistinctTypesData(DesignPart model, StandardReportTemplate reportTemplate, List distinctTypes) {
        
        Document document = null;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/distincttypes", "osdmAllDistinctTypes:DistinctTypes"); //$NON-NLS-1$ //$NON-NLS-2$
            document.appendChild(rootElement);

            String namespace = "osdmAllDistinctTypes:"; //$NON-NLS-1$

            Element rCaption = document.createElement(namespace + "ReportCaption"); //$NON-NLS-1$
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            
            Element rCompanyName = document.createElement(namespace + "CompanyName"); //$NON-NLS-1$
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks"); //$NON-NLS-1$
            // Page-break use is passed to the template as the literal text "true" or "false".
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true" : "false")); //$NON-NLS-1$  //$NON-NLS-2$
            rootElement.appendChild(usePageBreaks);

            Element e = null;
            Iterator descriptionNotesIterator = null;
            Iterator relationalDesignsIterator = null;
            Iterator allEntitiesIterator = null;
            
            // With no model, the design name, date, comment and ModelName header elements are all
            // omitted, and the relational designs iterator is left unset.
            if (model != null) {
				e = document.createElement(namespace + "DesignName"); //$NON-NLS-1$
				e.appendChild(document.createTextNode(design.getName()));
				rootElement.appendChild(e);

				e = document.createElement(namespace + "VersionDate"); //$NON-NLS-1$
				e.appendChild(document.createTextNode(dateFormat.format(new Date())));
				rootElement.appendChild(e);

				descriptionNotesIterator = null;
				//  DESIGN DESCRIPTION / NOTES.
				String designComment = design.getComment();
				if(designComment != "" && designComment != null){ //$NON-NLS-1$
				    Element versionCommentElement = document.createElement(namespace + "VersionComment");   //$NON-NLS-1$
				    versionCommentElement.appendChild(document.createCDATASection(designComment));
				    rootElement.appendChild(versionCommentElement);
				}
				
				e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
				// This report always uses the fixed label "Data Types" as its ModelName, not the
				// name of the model passed in.
				e.appendChild(document.createTextNode("Data Types")); //$NON-NLS-1$
				rootElement.appendChild(e);

				relationalDesignsIterator = design.getRelationalDesigns().iterator();
            }
            
			// DTCollection is always appended, so the document keeps an empty collection when
			// there are no distinct types.
			Element dtCollection = document.createElement(namespace + "DTCollection");
			rootElement.appendChild(dtCollection);
			
			List currentObjectsList = new ArrayList();
			if(distinctTypes.size() > 0) {
				currentObjectsList = distinctTypes;
			} else {
				
				Iterator it0 = design.getDataTypesDesign().getDistinctTypeSet().iterator();
				while (it0.hasNext()) {
					currentObjectsList.add(it0.next());
				}				
			}
			
			// Types are listed by name in ascending String order, which is case-sensitive.
			Collections.sort(currentObjectsList, new ObjectsComparator());
			Iterator it = currentObjectsList.iterator();

			while(it.hasNext()) {
				DistinctType distinctType = (DistinctType) it.next();
				
				Element dtDetails = document.createElement(namespace + "DTDetails");    //$NON-NLS-1$
				dtCollection.appendChild(dtDetails);
	            
	            e = document.createElement(namespace + "DTName"); //$NON-NLS-1$
	            e.appendChild(document.createTextNode(distinctType.getLongName()));
	            dtDetails.appendChild(e);
	            
	            e = document.createElement(namespace + "DTLogicalType"); //$NON-NLS-1$
	            e.appendChild(document.createTextNode(distinctType.getLogicalDataType().getName()));
	            dtDetails.appendChild(e);
	
	            
				e = document.createElement(namespace + "DTSize"); //$NON-NLS-1$
				String sz = distinctType.getSize();
				if (sz != null) {
					e.appendChild(document.createTextNode(sz.equals("") || sz.equals("0") ? "": distinctType.getSize())); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					e.appendChild(document.createTextNode("")); //$NON-NLS-1$
				}
				dtDetails.appendChild(e);
	
	            int p = distinctType.getPrecision();
	            e = document.createElement(namespace + "DTPrecision"); //$NON-NLS-1$
	            e.appendChild(document.createTextNode(p > 0 ? Integer.valueOf(distinctType.getPrecision()).toString(): "")); //$NON-NLS-1$
	            dtDetails.appendChild(e);
	
	            int s = distinctType.getScale();
	            e = document.createElement(namespace + "DTScale"); //$NON-NLS-1$
				e.appendChild(document.createTextNode(s > 0 ? Integer.valueOf(distinctType.getScale()).toString() : "")); //$NON-NLS-1$
	            dtDetails.appendChild(e);
				
				// DISPLAY DESCRIPTION / NOTES.
				if (reportTemplate.isUseDescriptionInfo()) {
				    String description = ""; //$NON-NLS-1$
				    if (distinctType.getComment() != null && !distinctType.getComment().equals("")) { //$NON-NLS-1$
				        description = distinctType.getComment();
				    } else { 
				        description = distinctType.getCommentInRDBMS();
				    }
	
				    String notes = distinctType.getNotes();
				    if ((description != "" && description != null) || (notes != "" && notes != null)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				        Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");     //$NON-NLS-1$
				        if (description != "" && description != null) {   //$NON-NLS-1$
				            Element descriptionElement = document.createElement(namespace + "Description");    //$NON-NLS-1$
				            descriptionElement.appendChild(document.createCDATASection(description));
				            descriptionNotesElement.appendChild(descriptionElement);
				        }
				        if (notes != "" && notes != null) {   //$NON-NLS-1$
				            Element notesElement = document.createElement(namespace + "Notes");    //$NON-NLS-1$
				            notesElement.appendChild(document.createCDATASection(notes));
				            descriptionNotesElement.appendChild(notesElement);
				        }
				        dtDetails.appendChild(descriptionNotesElement);
				    }
				}
				
				//	TABLES COLUMNS USING DISTINCT TYPE (BY MODEL)
				boolean create_header = true;
				Element tablesCollection = null;   
				// These lists are recreated for every distinct type, so blanking of repeated model
				// and table names starts over in each DTDetails block.
				ArrayList modelUsedNames = new ArrayList();
				ArrayList tableUsedNames = new ArrayList();
				if(reportTemplate.isUseDTUsedInTables()){
				    // each distinct type scans all relational designs from the start
				    if (model != null) {
				        relationalDesignsIterator = design.getRelationalDesigns().iterator();
				    }
				    while (relationalDesignsIterator.hasNext()) {
				        RelationalDesign rd = (RelationalDesign) relationalDesignsIterator.next();
				        Iterator itAllTables = rd.getTableSet().iterator();
		
				        while (itAllTables.hasNext()) {
				            Table table = (Table) itAllTables.next();
				            Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
				            while (itAllColumns.hasNext()) {
				                Column column = (Column) itAllColumns.next();
				
				                if (column.getUse() == 2){
				                    if(column.getDistinctType() == distinctType){
				                        if(create_header) {
				                            tablesCollection = document.createElement(namespace + "TablesCollection");   //$NON-NLS-1$
				                            dtDetails.appendChild(tablesCollection);
				                            create_header = false;      
				                        }
			
				                        Element tableDetails = document.createElement(namespace + "TableDetails");    //$NON-NLS-1$
				                        tablesCollection.appendChild(tableDetails);
				                        
				                        boolean modelNameUsed = false;
				                        String cName = rd.getName();
				                        Iterator itNames = modelUsedNames.iterator();
				                        while(itNames.hasNext()){
				                            String name = (String)itNames.next();
				                            if(name.equals(cName)){
				                                modelNameUsed = true;
				                                break;
				                            }
				                        }
				                        if(!modelNameUsed)
				                            modelUsedNames.add(cName);
				                        
				                        boolean tableNameUsed = false;
				                        String tName = table.getLongName();
				                        Iterator itTNames = tableUsedNames.iterator();
				                        while(itTNames.hasNext()){
				                            String name = (String)itTNames.next();
				                            if(name.equals(tName)){
				                                tableNameUsed = true;
				                                break;
				                            }
				                        }
				                        if(!tableNameUsed)
				                            tableUsedNames.add(tName);
				                        
				                        e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
				                        e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName())); //$NON-NLS-1$
				                        tableDetails.appendChild(e);
				                        
				                        e = document.createElement(namespace + "TableName"); //$NON-NLS-1$
				                        e.appendChild(document.createTextNode((tableNameUsed) ? "" : table.getLongName())); //$NON-NLS-1$
				                        tableDetails.appendChild(e);
			
				                        e = document.createElement(namespace + "ColumnName"); //$NON-NLS-1$
				                        e.appendChild(document.createTextNode(column.getName()));
				                        tableDetails.appendChild(e);
				                    }
				                }
				            }
				        }					
				    }          
				}
			}
        } catch (ParserConfigurationException e) {
            LOGGER.error("Exception during all distinct types report generation " + e); //$NON-NLS-1$
        } catch (Exception e) {
            LOGGER.error("Exception during all distinct types report generation " + e.getMessage(), e); //$NON-NLS-1$
            return null;
        }

        return document;
    }
}
