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
import oracle.dbtools.crest.model.design.datatypes.Method;
import oracle.dbtools.crest.model.design.datatypes.MethodParam;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsGenerator {
	

	/**
	 * Uses a 12-hour "hh" field with no AM/PM marker, so 14:05:09 on 3 March 2024 prints as
	 * "03.03.2024 02:05:09".
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
    
	private Design design;
    private String reportCaption = "";
    private Settings settings;
    private static final Logger LOGGER = new Logger(ReportsGenerator.class);
    /**
     * Orders entries by getName(). Entries that are not DesignObjects compare as the empty string,
     * so they sort before any named entry. A null name throws from compareTo.
     */
    private class ObjectsComparator implements Comparator
    {
        @Override
        public int compare(Object one, Object two)
        {
            String s1 = "";
            String s2 = "";
            
            if (one instanceof DesignObject)
            {
                s1 = ((DesignObject)one).getName();
            }

            if (two instanceof DesignObject)
            {
                s2 = ((DesignObject)two).getName();
            }
            
            // Compares case-sensitively by UTF-16 code unit, so "Zeta" sorts before "alpha".
            return s1.compareTo(s2);
        }
    }
    
    /**
     * Builds the XML document for the all-structured-types report.
     */
    private Document gatherAllStructuredTypesData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes)
    {
        // Returns null when building fails. An empty structuredTypes list means every structured
        // type in the design. A null model leaves out the design and model header elements.
        Document document = null;
        try
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Only the root is created with a namespace URI. Child elements get a name with the
            // literal prefix through createElement, so they are tied to the root's namespace only
            // through that prefix.
            builderFactory.setNamespaceAware(true);

            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            
            Element element;

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/structuredtypes", "osdmAllStructuredTypes:StructuredTypes");
            document.appendChild(rootElement);
            
            // Must stay equal to the prefix in the root's qualified name above, or child names
            // will use an undeclared prefix.
            String namespace = "osdmAllStructuredTypes:";
            
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);

            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true" : "false"));
            rootElement.appendChild(usePageBreaks);
            
            // Declared outside the model check because the used-in-tables section reads
            // relationalDesignsIterator. It is assigned only when model is non-null.
            Iterator descriptionNotesIterator = null;
            Iterator relationalDesignsIterator = null;

            if (model != null)
            {
                element = document.createElement(namespace + "DesignName");
                element.appendChild(document.createTextNode(design.getName()));
                rootElement.appendChild(element);

                element = document.createElement(namespace + "VersionDate");
                // VersionDate is the time the report was generated, not a date stored in the
                // design.
                element.appendChild(document.createTextNode(dateFormat.format(new Date())));
                rootElement.appendChild(element);

                Element versionCommentElement;

                String designComment = design.getComment();
                if (designComment != "" && designComment != null)
                {
                    versionCommentElement = document.createElement(namespace + "VersionComment");
                    versionCommentElement.appendChild(document.createCDATASection(designComment));
                    rootElement.appendChild(versionCommentElement);
                }

                element = document.createElement(namespace + "ModelName");
                element.appendChild(document.createTextNode(model.getName()));
                rootElement.appendChild(element);

                // Structured types are still read from design below even when model is null. Only
                // these header elements depend on model.
                relationalDesignsIterator = design.getRelationalDesigns().iterator();
            }

            Element stCollection = document.createElement(namespace + "STCollection");
            rootElement.appendChild(stCollection);

            // A non-empty caller list is sorted in place at the next step, so the caller sees it
            // reordered. A null list throws and the method returns null.
            List currentObjectsList = new ArrayList();
            if (structuredTypes.size()>0)
                currentObjectsList = structuredTypes;
            else
            {
                Iterator it0 = design.getDataTypesDesign().getStructuredTypeSet().iterator();
                while (it0.hasNext())
                {
                     currentObjectsList.add(it0.next());
                }
            }
            
            // Every entry must be a StructuredType, because the loop casts each one.
            Collections.sort(currentObjectsList, new ObjectsComparator());

            Iterator it = currentObjectsList.iterator();

            while (it.hasNext())
            {
                StructuredType structuredType = (StructuredType)it.next();
                
                Element stDetails = document.createElement(namespace + "STDetails");
                stCollection.appendChild(stDetails);
                
                element = document.createElement(namespace + "STName");
                // The list is sorted by getName() but shows getLongName(), so the displayed names
                // may not appear in alphabetical order.
                element.appendChild(document.createTextNode(structuredType.getLongName()));
                stDetails.appendChild(element);

                element = document.createElement(namespace + "STSuperType");
                // Always written, and empty when there is no parent type.
                element.appendChild(document.createTextNode(structuredType.getParentType() != null ? structuredType.getParentType().getName() : ""));
                stDetails.appendChild(element);

                if (reportTemplate.isUseDescriptionInfo())
                {
                    Element descriptionElement;
                    Element notesElement;
                    Element descriptionNotesElement;

                    String description = "";
                    // The RDBMS comment is used only when the design comment is null or empty.
                    if (structuredType.getComment() != null && !structuredType.getComment().equals(""))
                        description = structuredType.getComment();
                    else
                        description = structuredType.getCommentInRDBMS();

                    String notes = structuredType.getNotes();
                    if ((description != ""  && description != null) || (notes != ""  && notes != null))
                    {
                        descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");

                        if (description != ""  && description != null)
                        {
                            descriptionElement = document.createElement(namespace + "Description");
                            descriptionElement.appendChild(document.createCDATASection(description));
                            descriptionNotesElement.appendChild(descriptionElement);
                        }
                        if (notes != ""  && notes != null)
                        {
                            notesElement = document.createElement(namespace + "Notes");
                            notesElement.appendChild(document.createCDATASection(notes));
                            descriptionNotesElement.appendChild(notesElement);
                        }

                        stDetails.appendChild(descriptionNotesElement);
                    }
                }
                
                // attributes
                if (reportTemplate.isUseSTAttributes())
                {
                    // attrCount both creates AttributesCollection on the first attribute and
                    // supplies the 1-based Sequence. A type with no elements gets no
                    // AttributesCollection.
                    int attrCount = 0;
                    Element attributesCollection = null;

                    // Reads getElements(), while the comments section reads getAttributesList().
                    // The two sections number their entries independently.
                    Iterator atrributesIterator = Arrays.asList(structuredType.getElements()).iterator();
                    while (atrributesIterator.hasNext())
                    {
                        TypeElement attribute = (TypeElement)atrributesIterator.next();

                        if (attrCount == 0)
                        {
                            attributesCollection = document.createElement(namespace + "AttributesCollection");
                            stDetails.appendChild(attributesCollection);
                        }

                        Element attributeDetails = document.createElement(namespace + "AttributeDetails");
                        attributesCollection.appendChild(attributeDetails);

                        element = document.createElement(namespace + "Sequence");
                        // Gives a 1-based position, so the third attribute writes "3".
                        element.appendChild(document.createTextNode(Integer.valueOf(attrCount+1).toString()));
                        attributeDetails.appendChild(element);
                        
                        element = document.createElement(namespace + "AttributeName");
                        element.appendChild(document.createTextNode(attribute.getName()));
                        attributeDetails.appendChild(element);

                        element = document.createElement(namespace + "M");
                        element.appendChild(document.createTextNode(attribute.isMandatory() ? "Y" : ""));
                        attributeDetails.appendChild(element);
                        
                        String dataType = "";
                        String dataTypeKind = "";
                        String domainName = "";
                        
                        DesignObject dtType = attribute.getType();
                    	
                    	// Only Domain and LogicalDatatype fill DataType. Distinct, structured and
                    	// collection types set only the kind. Any other type, including null,
                    	// leaves all three values empty.
                    	if (dtType instanceof Domain){
                    		dataTypeKind = "DOM";
                    		
                    		// Size, precision and scale come from the domain. The name passed with
                    		// them is the domain's logical datatype name, while DomainName comes
                    		// from getType().
                    		Domain dom = attribute.getDomain();
                    		domainName = attribute.getType().getName();
                    		dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    		// Removes "Unknown" in exactly these three casings wherever it
                    		// appears, so "UnknownDom" becomes "Dom" and "unKnown" is kept.
                    		domainName = domainName.replace("Unknown", "");
                    		domainName = domainName.replace("unknown", "");
                    		domainName = domainName.replace("UNKNOWN", "");

                          } else if (dtType instanceof LogicalDatatype){
                        	    dataTypeKind = "LT";
                                // For a logical type, the attribute itself supplies size,
                                // precision and scale.
                                dataType = getSizePrecisionScale(attribute, attribute.getType().getName());
                            } else if ( dtType instanceof DistinctType){
                          	    dataTypeKind = "DT";
                          	} else if ( dtType instanceof StructuredType){
                         	    dataTypeKind = "ST";
                          	} else if ( dtType instanceof CollectionType){
                            	dataTypeKind = "CT";
                          	}

                          // DataType, DataTypeKind and DomainName are written for every attribute,
                          // possibly empty, so each AttributeDetails has the same children.
                          element = document.createElement(namespace + "DataType");
                        	element.appendChild(document.createTextNode(dataType));
                        	attributeDetails.appendChild(element);
            
                        	element = document.createElement(namespace + "DataTypeKind");
                        	element.appendChild(document.createTextNode(dataTypeKind));
                        	attributeDetails.appendChild(element);
            
                        	element = document.createElement(namespace + "DomainName");
                        	element.appendChild(document.createTextNode(domainName));
                        	attributeDetails.appendChild(element);
                                
                        attrCount++;
                    }
                    
                }

                // attributes comments
                if (reportTemplate.isUseSTAttributesComments())
                {
                    int attributeCommentsCounter = 0;
                    Element attributesCommentsCollection = null;
                    Element attributeCommentsDetails;
                    
                    Iterator atrributesIterator = structuredType.getAttributesList().iterator();
                    while (atrributesIterator.hasNext())
                    {
                        TypeElement attribute = (TypeElement)atrributesIterator.next();

                        String attributeDescription = "";
                        if (attribute.getComment() != null && !attribute.getComment().equals(""))
                        {
                            attributeDescription = attribute.getComment();
                        }
                        else
                        {
                            attributeDescription = attribute.getCommentInRDBMS();
                        }
                        
                        String attributeNotes = attribute.getNotes();
                        // Only attributes with a description or notes get an entry. The counter
                        // advances only for those, so if attributes 1 and 3 are commented they get
                        // sequence numbers 1 and 2.
                        if (((attributeDescription != null) && (!attributeDescription.equals(""))) || ((attributeNotes != null) && (!attributeNotes.equals(""))))
                        {
                            if (attributeCommentsCounter == 0)
                            { 
                                attributesCommentsCollection = document.createElement(namespace + "AttributesCommentsCollection");
                                stDetails.appendChild(attributesCommentsCollection);
                            }

                            attributeCommentsDetails = document.createElement(namespace + "AttributeCommentsDetails");
                            attributesCommentsCollection.appendChild(attributeCommentsDetails);

                            element = document.createElement(namespace + "AttributeCommentsSequence");
                            element.appendChild(document.createTextNode(Integer.valueOf(attributeCommentsCounter + 1).toString()));
                            attributeCommentsDetails.appendChild(element);
                            
                            element = document.createElement(namespace + "AttributeCommentsName");
                            element.appendChild(document.createTextNode(attribute.getName()));
                            attributeCommentsDetails.appendChild(element);

                            Element columnDescriptionElement = document.createElement(namespace + "AttributeDescription");
                            // Written even when only the notes qualified the entry.
                            columnDescriptionElement.appendChild(document.createCDATASection(attributeDescription));
                            attributeCommentsDetails.appendChild(columnDescriptionElement);

                            Element attributeNotesElement = document.createElement(namespace + "AttributeNotes");
                            Element attributeNotesDetailsElement = document.createElement(namespace + "AttributeNotesDetails");
                            Element attributeNotesRowElement = null;
                            
                            // Each newline-separated line of the notes becomes one
                            // AttributeNoteRow, so "a\nb" gives two rows. split drops trailing
                            // empty parts, so "a\n" gives one row and "\n" gives none.
                            descriptionNotesIterator = Arrays.asList(attributeNotes.split("\\n")).iterator();
                            while (descriptionNotesIterator.hasNext())
                            {
                                String s = (String)descriptionNotesIterator.next();
                                attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                                attributeNotesRowElement.appendChild(document.createTextNode(s));
                                attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                            }

                            // Guarantees at least one AttributeNoteRow, even when splitting
                            // produced no parts.
                            if (attributeNotesRowElement == null)
                            {
                                attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                                attributeNotesRowElement.appendChild(document.createTextNode(""));
                                attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                            }
                            
                            attributeNotesElement.appendChild(attributeNotesDetailsElement);
                            attributeCommentsDetails.appendChild(attributeNotesElement);

                            attributeCommentsCounter++;
                        }
                    }
                }
                
                // methods
                if (reportTemplate.isUseSTMethods())
                {
                    // Follows the same pattern as attributes. MethodsCollection is created only on
                    // the first method, and MethodParametersCollection only on a method's first
                    // parameter. A method with no parameters has no parameter collection.
                    int methodsCounter = 0;
                    Element methodsCollection = null;

                    Iterator methodsIterator = structuredType.getMethodsList().iterator();
                    while (methodsIterator.hasNext())
                    {
                        Method method = (Method)methodsIterator.next();
                        if (methodsCounter == 0)
                        {
                            methodsCollection = document.createElement(namespace + "MethodsCollection");
                            stDetails.appendChild(methodsCollection);
                        }

                        Element methodDetails = document.createElement(namespace + "MethodDetails");
                        methodsCollection.appendChild(methodDetails);

                        element = document.createElement(namespace + "MethodSequence");
                        element.appendChild(document.createTextNode(Integer.valueOf(methodsCounter + 1).toString()));
                        methodDetails.appendChild(element);
                        
                        element = document.createElement(namespace + "MethodName");
                        element.appendChild(document.createTextNode(method.getName()));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodConstructor");
                        element.appendChild(document.createTextNode(method.isConstructor() ? "Y" : ""));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodOverriding");
                        element.appendChild(document.createTextNode(method.isOverriding() ? "Y" : ""));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodOverridenMethod");
                        // Empty when the method overrides nothing, so the element is always
                        // present.
                        element.appendChild(document.createTextNode(method.getOverridedMethod() != null ? method.getOverridedMethod().getName() : ""));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodReturnValue");
                        // Writes the return value's data type string. It is empty when there is no
                        // return value.
                        element.appendChild(document.createTextNode(method.getReturnValue() != null ? method.getReturnValue().getDataType() : ""));
                        methodDetails.appendChild(element);
                        
                        int paramCounter = 0;
                        Element methodsParamsCollection = null;

                        Iterator pIterator = method.getParameters().iterator();
                        while (pIterator.hasNext())
                        {
                            MethodParam param = (MethodParam)pIterator.next();

                            if (paramCounter == 0)
                            {
                                methodsParamsCollection = document.createElement(namespace + "MethodParametersCollection");
                                methodDetails.appendChild(methodsParamsCollection);
                            }
                            
                            Element methodParamsDetails = document.createElement(namespace + "MethodParameterDetails");
                            methodsParamsCollection.appendChild(methodParamsDetails);

                            element = document.createElement(namespace + "ParameterName");
                            element.appendChild(document.createTextNode(param.getName()));
                            methodParamsDetails.appendChild(element);

                            element = document.createElement(namespace + "ParameterType");
                            element.appendChild(document.createTextNode(param.getDataType()));
                            methodParamsDetails.appendChild(element);

                            paramCounter++;
                        }
                        methodsCounter++;
                    }
                }

                // used in tables
                boolean create_header = true; 

                Element tablesCollection = null;
                
                ArrayList modelUsedNames = new ArrayList();
                ArrayList tableUsedNames = new ArrayList();
                     
                if (reportTemplate.isUseSTUsedInTables())
                {
                    // each structured type scans all relational designs again
                    if (model != null)
                        relationalDesignsIterator = design.getRelationalDesigns().iterator();

                    while (relationalDesignsIterator.hasNext())
                    {
                        RelationalDesign rd = (RelationalDesign)relationalDesignsIterator.next();

                        Iterator itAllTables = rd.getTableSet().iterator();
                        while (itAllTables.hasNext())
                        {
                            Table table = (Table) itAllTables.next();
                            Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
                            while (itAllColumns.hasNext())
                            {
                             Column column = (Column) itAllColumns.next();

                             // check if column belong to structured type
                             if (column.getUse() == 3)
                             {
                                 if (column.getStructuredType() == structuredType)  
                                 {
                                     if (create_header)
                                     {
                                        tablesCollection = document.createElement(namespace + "TablesCollection");
                                        stDetails.appendChild(tablesCollection);
                                        create_header = false;
                                     }

                                    Element tableDetails = document.createElement(namespace + "TableDetails");
                                    tablesCollection.appendChild(tableDetails);

                                    // check previously added models names
                                    boolean modelNameUsed = false;  
                                    // The model name is printed only on the first row for that
                                    // relational design name. Later rows get an empty ModelName,
                                    // so tables T1 and T2 in model M show "M" and then "".
                                    String cName = rd.getName();
                                    Iterator itNames = modelUsedNames.iterator();
                                    while (itNames.hasNext())
                                    {
                                        String name = (String)itNames.next();
                                        if (name.equals(cName)){
                                            modelNameUsed = true;
                                            break;
                                        }
                                    }
                                    if (!modelNameUsed) modelUsedNames.add(cName);

                                    // check previously added tables names
                                    boolean tableNameUsed = false;  
                                    // Keyed on the table's long name alone. A second column of the
                                    // same table shows an empty TableName, and so does a
                                    // same-named table under another model.
                                    String tName = table.getLongName();
                                    Iterator itTNames = tableUsedNames.iterator();
                                    while (itTNames.hasNext())
                                    {
                                        String name = (String)itTNames.next();
                                        if (name.equals(tName)){
                                            tableNameUsed = true;
                                            break;
                                        }
                                    }
                                    if (!tableNameUsed) tableUsedNames.add(tName);

                                    element = document.createElement(namespace + "ModelName");
                                    element.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName()));
                                    tableDetails.appendChild(element);

                                    element = document.createElement(namespace + "TableName");
                                    element.appendChild(document.createTextNode(!tableNameUsed ? table.getLongName() : ""));
                                    tableDetails.appendChild(element);

                                    element = document.createElement(namespace + "ColumnName");
                                    element.appendChild(document.createTextNode(column.getName()));
                                    tableDetails.appendChild(element);
                                 }
                             
                             }
                            }
                        }
                    }
                }
                
            }
        }
        catch(ParserConfigurationException e)
        {
            // newDocumentBuilder threw before a document existed, so this path falls through and
            // returns null as well.
            LOGGER.error("Exception during all structured types report generation " + e);
        }
        catch(Exception e)
        {
            // Any failure part way through discards the partly built document. Callers get null,
            // not a partial report.
            LOGGER.error("Exception during all structured types report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }
    
}
