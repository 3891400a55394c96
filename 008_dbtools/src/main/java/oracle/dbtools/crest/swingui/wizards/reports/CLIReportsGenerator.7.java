package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.Method;
import oracle.dbtools.crest.model.design.datatypes.MethodParam;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.logical.Attribute;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes report sections into a DOM Document. Every element name is the namespace string followed
 * by a fixed tag. Which subsections are written is decided by reportTemplate flags and, for
 * diagrams, also by settings.
 */
public class CLIReportsGenerator {
    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
    private Design design;
    private Settings settings;
    private StandardReportTemplate reportTemplate;
        
    
    /**
     * Builds the structured-type section under baseElement: name, diagram suffix, encoded ID,
     * supertype, description and notes, then diagrams, attributes, attribute comments and methods,
     * each gated by a template flag. Any exception is logged and swallowed. Elements appended
     * before the failure stay in the tree, so the returned baseElement may be only partly filled.
     */
    private Element createSTDetailsSection(Document document,String namespace, Element baseElement, StructuredType structuredType ){
        try{
        	Element e = document.createElement(namespace+"STName");
        	e.appendChild(document.createTextNode(structuredType.getLongName()));
        	baseElement.appendChild(e);
        	createDiagramSuffixElement(document,namespace,baseElement,structuredType);
        	e = document.createElement(namespace+"EncodedSTName");
        	e.appendChild(document.createTextNode(structuredType.getShortObjectID()));
        	baseElement.appendChild(e);
        	e = document.createElement(namespace+"STSuperType");
        	// Empty text when there is no parent type, so STSuperType is always present.
        	e.appendChild(document.createTextNode(structuredType.getParentType()!=null?structuredType.getParentType().getName():""));
        	baseElement.appendChild(e);
        	
                createDescriptionAndNotesSection(document,namespace,baseElement,structuredType);

                // Diagrams need both the template flag and the embed setting.
                if(reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()){
                    addDiagramsElement(structuredType, document,namespace,baseElement);
                }
            
                if(reportTemplate.isUseSTAttributes()){
                        //process all attributes of the current structured type
                        int attrCount=0;
                        Element attributesCollection = null;
                        Iterator atrributesIterator = Arrays.asList(structuredType.getElements()).iterator() ;
                        while (atrributesIterator.hasNext()){
                                TypeElement attribute = (TypeElement)atrributesIterator.next();
                                // The collection element is created lazily on the first attribute,
                                // so a type with no attributes gets no AttributesCollection at
                                // all. After the first pass attributesCollection is non-null,
                                // which the append below relies on.
                                if (attrCount == 0){
                                        attributesCollection = document.createElement(namespace+"AttributesCollection");
                                        baseElement.appendChild(attributesCollection);
                                }
                                Element attributeDetails=document.createElement(namespace+"AttributeDetails");
                                attributesCollection.appendChild(attributeDetails);

                                e = document.createElement(namespace+"Sequence");
                                // The sequence is the attribute's position in its owning type plus
                                // one, not attrCount. For example, the third element gives "3".
                                e.appendChild(document.createTextNode(Integer.valueOf(attribute.getStructuredType().getIndexOf(attribute)+1).toString()));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"AttributeName");
                                e.appendChild(document.createTextNode(attribute.getName()));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"M");
                                e.appendChild(document.createTextNode(attribute.isMandatory()?"Y":""));
                                attributeDetails.appendChild(e);

                                String dataType = "";
                                String dataTypeKind = "";
                                String domainName = "";

                                // Only Domain and LogicalDatatype fill DataType. Distinct,
                                // structured and collection types get just their kind code, with
                                // DataType and DomainName left empty. Any other type leaves all
                                // three elements empty, but they are still written.
                                DesignObject dtType = attribute.getType();
                                if(dtType instanceof Domain){
                                        dataTypeKind = "DOM";
                                        // For a domain, the size text comes from the domain's own
                                        // logical type, while the displayed name is taken from
                                        // attribute.getType().
                                        Domain dom = attribute.getDomain();
                                        domainName =  attribute.getType().getName();
                                        dataType = getSizePrecisionScale(dom,dom.getLogicalDatatype().getName());
                                        // The three replace calls strip the text "Unknown" in
                                        // exactly these three casings, wherever it occurs in the
                                        // name. For example "Unknown" becomes "" and
                                        // "MyUnknownDom" becomes "MyDom". Other casings such as
                                        // "UnKnown" are kept.
                                        domainName = domainName.replace("Unknown", "");
                                        domainName = domainName.replace("unknown", "");
                                        domainName = domainName.replace("UNKNOWN", "");
                                }
                                else if(dtType instanceof LogicalDatatype){
                                        dataTypeKind = "LT";
                                        dataType = getSizePrecisionScale(attribute,attribute.getType().getName());
                                }
                                else if(dtType instanceof DistinctType){
                                        dataTypeKind = "DT";
                                }      
                                else if(dtType instanceof StructuredType){
                                        dataTypeKind = "ST";
                                } 
                                else if(dtType instanceof CollectionType){
                                        dataTypeKind = "CT";
                                }

                                e = document.createElement(namespace+"DataType");
                                e.appendChild(document.createTextNode(dataType));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"DataTypeKind");
                                e.appendChild(document.createTextNode(dataTypeKind));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"DomainName");
                                e.appendChild(document.createTextNode(domainName));
                                attributeDetails.appendChild(e);
				
                                attrCount++;

                        }
                }
			
			
                if(reportTemplate.isUseSTAttributesComments()) {
                        int attributeCommentsCounter = 0;
                        Element attributesCommentsCollection = null;
                        String attributeDescription;
                        String attributeNotes;
                        // The comments part walks getAttributesList(), while the attributes part
                        // above walks getElements(). The two sections can therefore list different
                        // members if those sources differ.
                        Iterator atrributesIterator = structuredType.getAttributesList().iterator() ;
                        while (atrributesIterator.hasNext())
                        {
                                TypeElement attribute =  (TypeElement) atrributesIterator.next();
                                // The description falls back to the RDBMS comment when the model
                                // comment is null or empty.
                                if(attribute.getComment()!=null && !attribute.getComment().equals(""))
                                        attributeDescription = attribute.getComment();
                                else 
                                        attributeDescription = attribute.getCommentInRDBMS(); 

                                attributeNotes = attribute.getNotes();

                                 // An attribute is skipped only when both its description and its
                                 // notes are null or empty. If either has text, a details entry is
                                 // written.
                                 if ( !((attributeDescription==null || attributeDescription.equals("")) && (attributeNotes==null || attributeNotes.equals("")))) {

                                        // Created lazily, so the comments collection appears only
                                        // if at least one attribute has a description or notes.
                                        if (attributeCommentsCounter == 0){
                                                attributesCommentsCollection = document.createElement(namespace+"AttributesCommentsCollection");
                                                baseElement.appendChild(attributesCommentsCollection);
                                        }

                                        Element attributeCommentsDetails=document.createElement(namespace+"AttributeCommentsDetails");
                                        attributesCommentsCollection.appendChild(attributeCommentsDetails);

                                        e = document.createElement(namespace+"AttributeCommentsSequence");
                                        e.appendChild(document.createTextNode(Integer.valueOf(attribute.getStructuredType().getIndexOf(attribute)+1).toString()));
                                        attributeCommentsDetails.appendChild(e);

                                        e = document.createElement(namespace+"AttributeCommentsName");
                                        e.appendChild(document.createTextNode(attribute.getName()));
                                        attributeCommentsDetails.appendChild(e);

                                        if(attributeDescription!="" && attributeDescription!=null){
                                                Element columnDescriptionElement = document.createElement(namespace+"AttributeDescription");
                                                // CDATA keeps free text such as "<" or "&" out of
                                                // markup parsing.
                                                columnDescriptionElement.appendChild(document.createCDATASection(attributeDescription));
                                                attributeCommentsDetails.appendChild(columnDescriptionElement);                 
                                        }

                                        if(attributeNotes!="" && attributeNotes!=null){
                                                Element attributeNotesElement = document.createElement(namespace+"AttributeNotes");
                                                attributeNotesElement.appendChild(document.createCDATASection(attributeNotes));
                                                attributeCommentsDetails.appendChild(attributeNotesElement);
                                        }
                                        attributeCommentsCounter++;
                                }
                        }
                }		
                                     
                
                if(reportTemplate.isUseSTMethods()){
                        //process all methods of the current structured type
                        int methodsCounter=0;
                        Element methodsCollection = null;
                        Iterator methodsIterator = structuredType.getMethodsList().iterator() ;
                        while (methodsIterator.hasNext()){
                                Method method = (Method)methodsIterator.next();
                                // MethodsCollection is written only when the type has at least one
                                // method.
                                if (methodsCounter == 0){
                                        methodsCollection = document.createElement(namespace+"MethodsCollection");
                                        baseElement.appendChild(methodsCollection);
                                }
                                Element methodDetails=document.createElement(namespace+"MethodDetails");
                                methodsCollection.appendChild(methodDetails);

                                // Unlike attributes, method sequence numbers follow iteration
                                // order: the first method listed is 1, the next is 2.
                                e = document.createElement(namespace+"MethodSequence");
                                e.appendChild(document.createTextNode(Integer.valueOf(methodsCounter+1).toString()));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodName");
                                e.appendChild(document.createTextNode(method.getName()));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodConstructor");
                                e.appendChild(document.createTextNode(method.isConstructor()?"Y":""));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodOverriding");
                                e.appendChild(document.createTextNode(method.isOverriding()?"Y":""));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodOverridenMethod");
                                // Empty text when nothing is overridden, so the element is always
                                // written.
                                e.appendChild(document.createTextNode(method.getOverridedMethod()!=null?method.getOverridedMethod().getName():""));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodReturnValue");
                                // Empty text when the method has no return value.
                                e.appendChild(document.createTextNode(method.getReturnValue()!=null?method.getReturnValue().getDataType():""));
                                methodDetails.appendChild(e);

                                //for each method process all parameters
                                int paramCounter = 0;
                                Element methodsParamsCollection = null;
                                Iterator pIterator = method.getParameters().iterator() ;
                                while (pIterator.hasNext()){
                                        MethodParam param = (MethodParam)pIterator.next();
                                        // The parameters collection is nested inside this method's
                                        // details and is omitted for methods without parameters.
                                        if (paramCounter == 0){
                                                methodsParamsCollection = document.createElement(namespace+"MethodParametersCollection"); 
                                                methodDetails.appendChild(methodsParamsCollection);
                                        }

                                        Element methodParamsDetails = document.createElement(namespace+"MethodParameterDetails");
                                        methodsParamsCollection.appendChild(methodParamsDetails);


                                        e = document.createElement(namespace+"ParameterName");
                                        e.appendChild(document.createTextNode(param.getName()));
                                        methodParamsDetails.appendChild(e);

                                        e = document.createElement(namespace+"ParameterType");
                                        e.appendChild(document.createTextNode(param.getDataType()));
                                        methodParamsDetails.appendChild(e);

                                        paramCounter++;
                                }

                                methodsCounter++;
                        }
                }
        }catch(Exception e){
                LOGGER.error("Exception in report generation -- Create Structured Type Details Section : "+e.getMessage(),e);
        }
        return baseElement;
    }
    
    
    /**
     * Structure for the section
     * Tables collection 
     *       > List of tables
     * 		>> columns of those tables that use the object
     * Entities collection
     *       > List of entities
     * 		>> attributes that use the object
     * Structured types collection
     *       > List of structured types
     * 		>> attributes that use the object
     * 
     * @return Element baseElement with all tables, entities and structured types that use the object.
     */
    
	private Element createUsedInObjectsSection(Document document,String namespace, Element baseElement, DesignObject object ){
		// Reused for every leaf element created below.
		Element e;
		// kind of use, compared with Column.getUse() and Attribute.getUse()
		short objectType = 0;
		DesignObject currentDesObj = null;
		String tableModelNameXMLTag  = "";
		String tableNameXMLTag  = "";
		String columnNameXMLTag = "";
		String entityNameXMLTag  = "";
		String attributeNameXMLTag  = "";
		String structuredTypeNameXMLTag  = "";
		String typeElementNameXMLTag  = "";
		
		boolean templateFlagTables = false;
		boolean templateFlagEntites = false;
		boolean templateFlagST = false;
		
		// The object's kind picks the use code compared with Column.getUse() and
		// Attribute.getUse(): 0 for Domain, 3 for StructuredType, 4 for CollectionType, 2 for
		// DistinctType. It also picks the three template flags. The XML tag names are the same in
		// every branch. Any other object leaves all flags false, so baseElement is returned
		// unchanged.
		if (object instanceof Domain) {
			currentDesObj = (Domain) object;
			objectType = 0;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";
			
			if (reportTemplate.isUseDomainUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseDomainUsedInEntities()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseDomainUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}

		}
		else if (object instanceof StructuredType) {
			currentDesObj = (StructuredType) object;
			objectType = 3;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";
			
			if (reportTemplate.isUseSTUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseSTUsedInEntities()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseSTUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}
			
		}
		else if (object instanceof CollectionType) {
			currentDesObj = (CollectionType) object;
			objectType = 4;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";

			if (reportTemplate.isUseCTUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseCTUsedInEntities()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseCTUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}
		}
		else if (object instanceof DistinctType) {
			currentDesObj = (DistinctType) object;
			objectType = 2;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";
			
			if (reportTemplate.isUseDTUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseDTUsedInTables()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseDTUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}

		}

		
		
		// Shared header flag: true until the current section writes its collection element.
		boolean create_header = true;
		//Tables collection section
		Element tablesCollection = null;
		
		
		//names already written and iterators over the design
		ArrayList modelUsedNames = new ArrayList();
		ArrayList tableUsedNames = new ArrayList();
		// All three iterators are obtained here even when their section is disabled. Each is
		// consumed at most once.
		Iterator relationalDesignsIterator = design.getRelationalDesigns().iterator();
		Iterator allEntitiesIterator = design.getLogicalDesign().getEntitySet().iterator();
		Iterator stIterator = design.getDataTypesDesign().getStructuredTypeSet().iterator();
		
		if(templateFlagTables){
			while (relationalDesignsIterator.hasNext()){
				RelationalDesign rd = (RelationalDesign)relationalDesignsIterator.next();
				Iterator itAllTables = rd.getTableSet().iterator();
				while (itAllTables.hasNext()){
					Table table = (Table)itAllTables.next();
					Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
					while (itAllColumns.hasNext()){
						Column column = (Column)itAllColumns.next();
						// A column matches only if its use code equals objectType and the
						// referenced object is the same instance as object, compared with ==. An
						// equal but distinct instance does not match.
						if(column.getUse() == objectType){
							DesignObject desObj = null;
							if(currentDesObj instanceof StructuredType)                   desObj = column.getStructuredType();
							else if(currentDesObj instanceof CollectionType)              desObj = column.getCollectionType();
							else if(currentDesObj instanceof DistinctType)                desObj = column.getDistinctType();
							else if(currentDesObj instanceof Domain)                      desObj = column.getDomain();

							if(currentDesObj == desObj){
								//If we have at least one usage we'll create the section header
								if (create_header){
									//create section
									tablesCollection = document.createElement(namespace+"TablesCollection");
									baseElement.appendChild(tablesCollection);
									create_header = false;
								}


								// Model names are deduplicated so a model's name is written only
								// on its first matching row; later rows get an empty ModelName.
								// For example, model M1 with table T1 using the object in columns
								// A and B gives rows (M1, T1, A) and ("", "", B).
								boolean modelNameUsed = false;
								String cName = rd.getName();
								Iterator itNames =  modelUsedNames.iterator();
								while (itNames.hasNext()){
									String name = (String)itNames.next();
									if (name.equals (cName)){
										modelNameUsed = true;
										break;
									}

								}
								if(!modelNameUsed){
									//add new used name
									modelUsedNames.add(cName);
								}


								// Table long names are deduplicated across all relational designs.
								// A table with the same long name in a second model therefore
								// shows an empty TableName there. Each check is a linear scan of
								// the list.
								boolean tableNameUsed = false;
								String tName = table.getLongName();
								Iterator itTNames =  tableUsedNames.iterator();
								while (itTNames.hasNext()){
									String name = (String)itTNames.next();
									if (name.equals (tName)){
										tableNameUsed = true;
										break;
									}

								}
								if(!tableNameUsed){
									//add new used name
									tableUsedNames.add(tName);
								}

								Element tableDetails=document.createElement(namespace+"TableDetails");
								tablesCollection.appendChild(tableDetails);

								e = document.createElement(namespace+tableModelNameXMLTag);
								e.appendChild(document.createTextNode(modelNameUsed?"":rd.getName()));
								tableDetails.appendChild(e);

								e = document.createElement(namespace+tableNameXMLTag);
								e.appendChild(document.createTextNode(!tableNameUsed?table.getLongName():""));
								tableDetails.appendChild(e);

								e = document.createElement(namespace+columnNameXMLTag);
								e.appendChild(document.createTextNode(column.getName()));
								tableDetails.appendChild(e);

							}
						}
					}
				}
			}

			
		}
		
		
		if(templateFlagEntites){
			//***Entity collection
			create_header = true;
			//Entities collection section
			Element entitiesCollection = null;

			ArrayList entityUsedNames = new ArrayList();
			while (allEntitiesIterator.hasNext()){
				Entity entity = (Entity)allEntitiesIterator.next();
				Iterator itAllAttributes = Arrays.asList(entity.getElements()).iterator();
				while (itAllAttributes.hasNext()){
					Attribute attribute = (Attribute)itAllAttributes.next();
					// Entity attributes are matched the same way as columns: by use code first,
					// then by instance identity.
					if(attribute.getUse() == objectType){
						DesignObject desObj = null;
						if(currentDesObj instanceof StructuredType)                   desObj = attribute.getStructuredType();
						else if(currentDesObj instanceof CollectionType)              desObj = attribute.getCollectionType();
						else if(currentDesObj instanceof DistinctType)                desObj = attribute.getDistinctType();
						else if(currentDesObj instanceof Domain)                      desObj = attribute.getDomain();

						if(currentDesObj == desObj){

							//If we have at least one usage we'll create the section header
							if (create_header){
								//create section
								entitiesCollection = document.createElement(namespace+"EntitiesCollection");
								baseElement.appendChild(entitiesCollection);
								create_header = false;
							}


							// Entity names are deduplicated by getName(), so only an entity's
							// first matching attribute row carries its name.
							boolean entityNameUsed = false;
							String eName = entity.getName();
							Iterator itENames =  entityUsedNames.iterator();
							while (itENames.hasNext()){
								String name = (String)itENames.next();
								if (name.equals (eName)){
									entityNameUsed = true;
									break;
								}

							}
							if(!entityNameUsed){
								//add new used name
								entityUsedNames.add(eName);
							}

							Element entityDetails=document.createElement(namespace+"EntityDetails");
							entitiesCollection.appendChild(entityDetails);

							e = document.createElement(namespace+entityNameXMLTag);
							e.appendChild(document.createTextNode(!entityNameUsed?entity.getName():""));
							entityDetails.appendChild(e);

							e = document.createElement(namespace+attributeNameXMLTag);
							e.appendChild(document.createTextNode(attribute.getName()));
							entityDetails.appendChild(e);
						}
					}
				}
			}
		}
		
		if(templateFlagST){
			//***Structured type collection
			create_header = true;
			//Structured types collection section
			Element stCollection = null;

			ArrayList stUsedNames = new ArrayList();
			while (stIterator.hasNext()){
				StructuredType st = (StructuredType)stIterator.next();
				Iterator itAllAttributes = Arrays.asList(st.getElements()).iterator();
				while (itAllAttributes.hasNext()){
					TypeElement attribute = (TypeElement)itAllAttributes.next();
					// Structured-type attributes are compared by their type directly, with no
					// use-code check, unlike columns and entity attributes.
					DesignObject desObj = attribute.getType();

					if(currentDesObj == desObj){

						//If we have at least one usage we'll create the section header
						if (create_header){
							//create section
							stCollection = document.createElement(namespace+"STCollection");
							baseElement.appendChild(stCollection);
							create_header = false;
						}

										
						// Structured-type names are deduplicated by getName(), so only the first
						// matching attribute row of a type carries its name.
						boolean stNameUsed = false;
						String eName = st.getName();
						Iterator itENames =  stUsedNames.iterator();
						while (itENames.hasNext()){
							String name = (String)itENames.next();
							if (name.equals (eName)){
								stNameUsed = true;
								break;
							}

						}
						if(!stNameUsed){
							//add new used name
							stUsedNames.add(eName);
						}

						Element stDetails=document.createElement(namespace+"STDetails");
						stCollection.appendChild(stDetails);

						e = document.createElement(namespace+structuredTypeNameXMLTag);
						e.appendChild(document.createTextNode(!stNameUsed?st.getName():""));
						stDetails.appendChild(e);

						e = document.createElement(namespace+typeElementNameXMLTag);
						e.appendChild(document.createTextNode(attribute.getName()));
						stDetails.appendChild(e);
					}
				}
			}
		}
		
		// The same baseElement is returned, with zero to three collections appended in the order
		// tables, entities, structured types.
		return baseElement;
		
	}
    
   
}
