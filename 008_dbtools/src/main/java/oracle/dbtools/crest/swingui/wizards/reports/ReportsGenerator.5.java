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
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.RelationalDesignSet;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsGenerator
{
    
    /**
     * One formatter is shared by every instance. The pattern gives day.month.year, then hh, which
     * is the 1 to 12 hour field of SimpleDateFormat.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
    private Design design;
    private String reportCaption = "";
    private Settings settings;
    private static final Logger LOGGER = new Logger(ReportsGenerator.class);
    
    /**
     * Orders design objects by name so that report entries come out in a stable order.
     */
    private class ObjectsComparator implements Comparator {
        
        public int compare(Object one, Object two) {
            String s1 = "";
            String s2 = "";
            if(one instanceof DesignObject)
                s1 = ((DesignObject)one).getName();
            if(two instanceof DesignObject)
                s2 = ((DesignObject)two).getName();
            // Objects that are not DesignObjects compare as the empty string, so they sort before
            // every named object. Comparison is by UTF-16 code unit, so uppercase names come
            // before lowercase ones.
            return s1.compareTo(s2);
        }
    }
    
    /**
     * Builds a report document for one collection type, with header data from the design and the
     * given model. Returns null when generation fails.
     */
    private Document gatherSingleCollectionTypeData(DesignPart model,
                                     StandardReportTemplate reportTemplate,
                                     List collectionTypes) {
        Document document = null;
		try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();        

			// Only the root gets a namespace URI. The children use createElement, so their prefix
			// is part of the literal tag name and the nodes carry no namespace URI of their own.
			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/collectiontype","osdmSingleCollectionType:CollectionType");
			document.appendChild(rootElement);
            
			final String namespace = "osdmSingleCollectionType:";
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);
            Element e = document.createElement(namespace + "DesignName");
            e.appendChild(document.createTextNode(design.getName()));
            rootElement.appendChild(e);
            e = document.createElement(namespace + "VersionDate");
            e.appendChild(document.createTextNode(dateFormat.format(new Date())));
            rootElement.appendChild(e);
            Iterator descriptionNotesIterator = null;
            String designComment = design.getComment(); 
            if(designComment != "" && designComment != null) {
                Element versionCommentElement = document.createElement(namespace + "VersionComment");
                // CDATA keeps markup characters in the comment as literal text instead of escaping
                // them.
                versionCommentElement.appendChild(document.createCDATASection(designComment));
                rootElement.appendChild(versionCommentElement);
            }
            e = document.createElement(namespace + "ModelName");
            e.appendChild(document.createTextNode(model.getName()));
            rootElement.appendChild(e);
            
                    // Only the first entry of collectionTypes is reported. An empty list throws
                    // here, and the generic catch turns that into a null return.
                    CollectionType collectionType = (CollectionType)collectionTypes.get(0);
                    if (reportTemplate.isUseDescriptionInfo()) {
                        String description = "";
                        // The model comment takes precedence. The RDBMS comment is used only when
                        // the comment is null or empty.
                        if(collectionType.getComment() != null && !collectionType.getComment().equals(""))
                            description = collectionType.getComment();
                        else
                            description = collectionType.getCommentInRDBMS();
                        String notes = collectionType.getNotes();
                        // && binds tighter than ||, so the wrapper is written when either the
                        // description or the notes pass their test. Each child is then written
                        // only on its own test.
                        if(description != "" && description != null || notes != "" && notes != null) {
                            Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
                            if(description != "" && description != null) {
                                Element descriptionElement = document.createElement(namespace + "Description");
                                descriptionElement.appendChild(document.createCDATASection(description));
                                descriptionNotesElement.appendChild(descriptionElement);
                            }
                            if(notes != "" && notes != null) {
                                Element notesElement = document.createElement(namespace + "Notes");
                                notesElement.appendChild(document.createCDATASection(notes));
                                descriptionNotesElement.appendChild(notesElement);
                            }
                            rootElement.appendChild(descriptionNotesElement);
                        }
                    }
                    
                    e = document.createElement(namespace + "CTName");
                    e.appendChild(document.createTextNode(collectionType.getLongName()));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTType");
                    e.appendChild(document.createTextNode(collectionType.getType()));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTMaxElements");
                    // The int maximum is written in decimal form.
                    e.appendChild(document.createTextNode((Integer.valueOf(collectionType.getMaxElement())).toString()));
                    rootElement.appendChild(e);
                    String dataType = "";
                    String dataTypeKind = "";
                    String domainName = "";
                    DesignObject dtType = collectionType.getDataType();
                    // Distinct, structured and collection element types set only the kind code,
                    // which leaves CTDataType and CTDomainName empty. A null or other type leaves
                    // all three empty.
                    if(dtType instanceof Domain) {
                        dataTypeKind = "DOM";
                        Domain dom = (Domain)dtType;
                        domainName = dom.getName();
                        dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                        //Check if we have only "Unknown"
                        domainName = domainName.replace("Unknown", "");
                        domainName = domainName.replace("unknown", "");
                        domainName = domainName.replace("UNKNOWN", "");
                    }
                    else if(dtType instanceof LogicalDatatype) {
                        dataTypeKind = "LT";
                        LogicalDatatype lt = (LogicalDatatype)dtType;
                        // For a logical type, size, precision and scale come from the collection's
                        // element type, while the type name comes from the logical type. For a
                        // domain both come from the domain.
                        dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                    }
                    else if(dtType instanceof DistinctType)
                        dataTypeKind = "DT";
                    else if(dtType instanceof StructuredType)
                        dataTypeKind = "ST";
                    else if(dtType instanceof CollectionType)
                        dataTypeKind = "CT";
                    e = document.createElement(namespace + "CTDataType");
                    e.appendChild(document.createTextNode(dataType));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTDataTypeKind");
                    e.appendChild(document.createTextNode(dataTypeKind));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTDomainName");
                    e.appendChild(document.createTextNode(domainName));
                    rootElement.appendChild(e);
                    
                    boolean create_header = true;
                    Element tablesCollection = null;
                    ArrayList modelUsedNames = new ArrayList();
                    ArrayList tableUsedNames = new ArrayList();
                    if (reportTemplate.isUseCTUsedInTables()) {
                        RelationalDesignSet rds = design.getRelationalDesigns();
                        for(Iterator it = rds.iterator(); it.hasNext(); ) {
                            RelationalDesign rd = (RelationalDesign)it.next();
                            for(Iterator itAllTables = rd.getTableSet().iterator(); itAllTables.hasNext(); ) {
                                Table table = (Table)itAllTables.next();
                                for(Iterator itAllColumns = (Arrays.asList(table.getElements())).iterator(); itAllColumns.hasNext(); ) {
                                    Column column = (Column)itAllColumns.next();
                                    // A column is listed only when its use code is 4 and it refers
                                    // to this very CollectionType instance. The check is by
                                    // reference, so an equal but distinct object does not match.
                                    if(column.getUse() == 4 &&
                                       column.getCollectionType() == collectionType) {
                                        // The TablesCollection wrapper is created on the first
                                        // matching column, so a collection type used by no table
                                        // gets no empty wrapper. After this block tablesCollection
                                        // is never null.
                                        if(create_header) {
                                            tablesCollection = document.createElement(namespace + "TablesCollection");
                                            rootElement.appendChild(tablesCollection);
                                            create_header = false;
                                        }
                                        Element tableDetails = document.createElement(namespace + "TableDetails");
                                        tablesCollection.appendChild(tableDetails);
                                        
                                        // Model and table names are printed only on the first row
                                        // that mentions them and are left blank on later rows.
                                        // Tables are matched by long name across all models: for
                                        // rows in tables A, A, B the TableName values are "A", "",
                                        // "B". A table with the same name in a second model is
                                        // blanked too.
                                        boolean modelNameUsed = false;
                                        String cName = rd.getName();
                                        for(Iterator itNames = modelUsedNames.iterator(); itNames.hasNext(); ) {
                                            String name = (String)itNames.next();
                                            if(name.equals(cName)) {
                                                modelNameUsed = true;
                                                break;
                                            }
                                        }
                                        if(!modelNameUsed)
                                            modelUsedNames.add(cName);
                                        boolean tableNameUsed = false;
                                        String tName = table.getLongName();
                                        for(Iterator itTNames = tableUsedNames.iterator(); itTNames.hasNext(); ) {
                                            String name = (String)itTNames.next();
                                            if(name.equals(tName)) {
                                                tableNameUsed = true;
                                                break;
                                            }
                                        }
                                        if(!tableNameUsed)
                                            tableUsedNames.add(tName);
                                            
                                        e = document.createElement(namespace + "ModelName");
                                        e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName()));
                                        tableDetails.appendChild(e);
                                        e = document.createElement(namespace + "TableName");
                                        e.appendChild(document.createTextNode(tableNameUsed ? "" : table.getLongName()));
                                        tableDetails.appendChild(e);
                                        e = document.createElement(namespace + "ColumnName");
                                        e.appendChild(document.createTextNode(column.getName()));
                                        tableDetails.appendChild(e);           
                                    }
                                }
                            }
                        }
                    }
        } catch (ParserConfigurationException pce) {
            LOGGER.error("Exception during single collection type report generation " + pce);
        } catch (Exception ex) {
            LOGGER.error("Exception during single collection type report generation " + ex.getMessage(), ex);
            return null;
        }
        return document;
    }

    /**
     * Builds one document with a CTDetails element per collection type under CTCollection, ordered
     * by name. Returns null when generation fails.
     */
    private Document gatherAllCollectionTypesData(DesignPart model,
                                     StandardReportTemplate reportTemplate,
                                     List collectionTypes) {

        Document document = null;
		try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();        

			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/collectiontypes","osdmAllCollectionTypes:CollectionTypes");
			document.appendChild(rootElement);
			
			final String namespace = "osdmAllCollectionTypes:";
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);
            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            // The setting is written as the literal text "true" or "false".
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true":"false"));
            rootElement.appendChild(usePageBreaks);
            
            Element e = null;
            Iterator descriptionNotesIterator = null;
            Iterator relationalDesignsIterator = null;
            // Without a model, the design name, version date, version comment and model name are
            // left out. The caption, company and page-break elements above are always written.
            if(model != null) {
                e = document.createElement(namespace + "DesignName");
                e.appendChild(document.createTextNode(design.getName()));
                rootElement.appendChild(e);
                e = document.createElement(namespace + "VersionDate");
                e.appendChild(document.createTextNode(dateFormat.format(new Date())));
                rootElement.appendChild(e);
                descriptionNotesIterator = null;
                String designComment = design.getComment(); 
                if(designComment != "" && designComment != null) {
                    Element versionCommentElement = document.createElement(namespace + "VersionComment");
                    versionCommentElement.appendChild(document.createCDATASection(designComment));
                    rootElement.appendChild(versionCommentElement);
                }
                e = document.createElement(namespace + "ModelName");
                e.appendChild(document.createTextNode(model.getName()));
                rootElement.appendChild(e);
                relationalDesignsIterator = design.getRelationalDesigns().iterator();
            }
            
            Element ctCollection = document.createElement(namespace + "CTCollection");
            rootElement.appendChild(ctCollection);
            
            List currentObjectsList = new ArrayList();
            // An empty list means every collection type in the design's data types model. A
            // non-empty list restricts the report to exactly those entries.
            if(collectionTypes.size() > 0)
                currentObjectsList = collectionTypes;
            else {
                for(Iterator it = design.getDataTypesDesign().getCollectionTypeSet().iterator();
                      it.hasNext(); ) {
                    currentObjectsList.add(it.next());
                }
            }
            // When collectionTypes is non-empty it is the list sorted here, so the caller's list
            // comes back reordered. String.compareTo is case-sensitive, so "Zeta" sorts before
            // "alpha".
            Collections.sort(currentObjectsList, new ObjectsComparator());
            Iterator it = currentObjectsList.iterator();
            for ( ; it.hasNext(); ) {
                CollectionType collectionType = (CollectionType) it.next();
                Element ctDetails = document.createElement(namespace + "CTDetails");
                ctCollection.appendChild(ctDetails);
                if (reportTemplate.isUseDescriptionInfo()) {
                    String description = "";
                    if(collectionType.getComment() != null && !collectionType.getComment().equals(""))
                        description = collectionType.getComment();
                    else
                        description = collectionType.getCommentInRDBMS();
                    String notes = collectionType.getNotes();
                    if(description != "" && description != null || notes != "" && notes != null) {
                        Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
                        if(description != "" && description != null) {
                            Element descriptionElement = document.createElement(namespace + "Description");
                            descriptionElement.appendChild(document.createCDATASection(description));
                            descriptionNotesElement.appendChild(descriptionElement);
                        }
                        if(notes != "" && notes != null) {
                            Element notesElement = document.createElement(namespace + "Notes");
                            notesElement.appendChild(document.createCDATASection(notes));
                            descriptionNotesElement.appendChild(notesElement);
                        }
                        ctDetails.appendChild(descriptionNotesElement);
                    }
                }
                    
                e = document.createElement(namespace + "CTName");
                e.appendChild(document.createTextNode(collectionType.getLongName()));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTType");
                e.appendChild(document.createTextNode(collectionType.getType()));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTMaxElements");
                e.appendChild(document.createTextNode((Integer.valueOf(collectionType.getMaxElement())).toString()));
                ctDetails.appendChild(e);
                String dataType = "";
                String dataTypeKind = "";
                String domainName = "";
                DesignObject dtType = collectionType.getDataType();
                if(dtType instanceof Domain) {
                    dataTypeKind = "DOM";
                    Domain dom = (Domain)dtType;
                    domainName = dom.getName();
                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    //Check if we have only "Unknown"
                    domainName = domainName.replace("Unknown", "");
                    domainName = domainName.replace("unknown", "");
                    domainName = domainName.replace("UNKNOWN", "");
                }
                else if(dtType instanceof LogicalDatatype) {
                    dataTypeKind = "LT";
                    LogicalDatatype lt = (LogicalDatatype)dtType;
                    dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                }
                else if(dtType instanceof DistinctType)
                    dataTypeKind = "DT";
                else if(dtType instanceof StructuredType)
                    dataTypeKind = "ST";
                else if(dtType instanceof CollectionType)
                    dataTypeKind = "CT";
                e = document.createElement(namespace + "CTDataType");
                e.appendChild(document.createTextNode(dataType));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTDataTypeKind");
                e.appendChild(document.createTextNode(dataTypeKind));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTDomainName");
                e.appendChild(document.createTextNode(domainName));
                ctDetails.appendChild(e);
                
                boolean create_header = true;
                Element tablesCollection = null;
                // These lists start empty for each collection type, so every type's table list
                // names the model and table again on its first row.
                ArrayList modelUsedNames = new ArrayList();
                ArrayList tableUsedNames = new ArrayList();
                if (reportTemplate.isUseCTUsedInTables()) {
                    // each collection type scans all relational designs from the start
                    if(model != null)
                        relationalDesignsIterator = design.getRelationalDesigns().iterator();
                    while(relationalDesignsIterator.hasNext()) {
                        RelationalDesign rd = (RelationalDesign)relationalDesignsIterator.next();
                        for(Iterator itAllTables = rd.getTableSet().iterator(); itAllTables.hasNext(); ) {
                            Table table = (Table)itAllTables.next();
                            for(Iterator itAllColumns = (Arrays.asList(table.getElements())).iterator(); itAllColumns.hasNext(); ) {
                                Column column = (Column)itAllColumns.next();
                                // A column is listed only when its use code is 4 and it refers to
                                // this very CollectionType instance. The check is by reference,
                                // not equals.
                                if(column.getUse() == 4 &&
                                   column.getCollectionType() == collectionType) {
                                    if(create_header) {
                                        tablesCollection = document.createElement(namespace + "TablesCollection");
                                        ctDetails.appendChild(tablesCollection);
                                        create_header = false;
                                    }
                                    Element tableDetails = document.createElement(namespace + "TableDetails");
                                    tablesCollection.appendChild(tableDetails);
                                    
                                    boolean modelNameUsed = false;
                                    String cName = rd.getName();
                                    for(Iterator itNames = modelUsedNames.iterator(); itNames.hasNext(); ) {
                                        String name = (String)itNames.next();
                                        if(name.equals(cName)) {
                                            modelNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!modelNameUsed)
                                        modelUsedNames.add(cName);
                                    boolean tableNameUsed = false;
                                    String tName = table.getLongName();
                                    for(Iterator itTNames = tableUsedNames.iterator(); itTNames.hasNext(); ) {
                                        String name = (String)itTNames.next();
                                        if(name.equals(tName)) {
                                            tableNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!tableNameUsed)
                                        tableUsedNames.add(tName);
                                        
                                    e = document.createElement(namespace + "ModelName");
                                    e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName()));
                                    tableDetails.appendChild(e);
                                    e = document.createElement(namespace + "TableName");
                                    e.appendChild(document.createTextNode(tableNameUsed ? "" : table.getLongName()));
                                    tableDetails.appendChild(e);
                                    e = document.createElement(namespace + "ColumnName");
                                    e.appendChild(document.createTextNode(column.getName()));
                                    tableDetails.appendChild(e);           
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException pce) {
            LOGGER.error("Exception during all collection type report generation " + pce);
        } catch (Exception ex) {
            LOGGER.error("Exception during all collection type report generation " + ex.getMessage(), ex);
            return null;
        }
        return document;
    }


}
