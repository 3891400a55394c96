package oracle.dbtools.crest.swingui.wizards.reports;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import oracle.dbtools.crest.model.design.relational.RelationalDesignSet;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsGenerator {
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
	private Design design;
    private String reportCaption = "";
    private Settings settings;
    private static final Logger LOGGER = new Logger(ReportsGenerator.class);

    /**
     * Builds the XML document for a single structured type report. Only the first entry of
     * structuredTypes is reported. Each optional section is added only when its template flag is
     * set. Any failure makes the method return null, so callers must handle null.
     */
    private Document gatherSingleStructuredTypeData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes) {
          Document document = null;
          try{
              DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
              builderFactory.setNamespaceAware(true);
              DocumentBuilder builder;

              builder = builderFactory.newDocumentBuilder();
              document = builder.newDocument();
              // The root is the only element created with a namespace URI. Every child below gets
              // the same prefix text prepended to its name, so the output tags match the root's
              // prefix.
              Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/structuredtype", "osdmSingleStructuredType:StructuredType");
              document.appendChild(rootElement);
              
              String namespace = "osdmSingleStructuredType:";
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
              // VersionDate is the moment the report is generated, not a date stored in the
              // design.
              e.appendChild(document.createTextNode(dateFormat.format(new Date()))); 
              rootElement.appendChild(e);

              // This is reused for each attribute's notes in the attribute comments section.
              Iterator descriptionNotesIterator = null;
              String designComment = design.getComment();
              // VersionComment is left out entirely when the design has no comment. CDATA keeps
              // markup in the comment as literal text.
              if(designComment != "" && designComment != null){
                  Element VersionCommentElement = document.createElement(namespace + "VersionComment");
                  VersionCommentElement.appendChild(document.createCDATASection(designComment));
                  rootElement.appendChild(VersionCommentElement);
              }
             
              e = document.createElement(namespace + "ModelName");
              e.appendChild(document.createTextNode(model.getName()));
              rootElement.appendChild(e);

              // An empty list throws here. The generic catch below turns that into a null result.
              StructuredType structuredType = (StructuredType)structuredTypes.get(0); 
              e = document.createElement(namespace + "STName");
              e.appendChild(document.createTextNode(structuredType.getLongName()));
              rootElement.appendChild(e);

              e = document.createElement(namespace + "STSuperType");
              // With no supertype the element is still written, holding empty text, so STSuperType
              // is always present.
              e.appendChild(document.createTextNode(structuredType.getParentType()!=null?structuredType.getParentType().getName():""));
              rootElement.appendChild(e);

              if(reportTemplate.isUseDescriptionInfo()){
                  String description = "";
                  // The model comment wins. The RDBMS comment is used only when the model comment
                  // is null or empty.
                  if(structuredType.getComment() != null && !structuredType.getComment().equals("")){
                      description = structuredType.getComment();
                  }
                  else{
                      description = structuredType.getCommentInRDBMS();
                  }
                  String notes = structuredType.getNotes();
                  // DescriptionNotes is written only when at least one part has content. Each
                  // child is then added only for the part that is present.
                  if(((description != "" && description != null)) || notes != "" && notes != null){
                      Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
                      if(description != "" && description != null){
                          Element descriptionElement = document.createElement(namespace + "Description");
                          descriptionElement.appendChild(document.createCDATASection(description));
                          descriptionNotesElement.appendChild(descriptionElement);                          
                      }
                      if(notes != "" && notes != null){
                          Element notesElement = document.createElement(namespace + "Notes");
                          notesElement.appendChild(document.createCDATASection(notes));
                          descriptionNotesElement.appendChild(notesElement);
                      }
                      rootElement.appendChild(descriptionNotesElement);
                   }

              }
              if(reportTemplate.isUseSTAttributes()){
                  int attrCount = 0;
                  Element attributesCollection = null;

                  
                  Iterator atrributesIterator = Arrays.asList(structuredType.getElements()).iterator();
                  while (atrributesIterator.hasNext()) { 
                      TypeElement attribute = (TypeElement) atrributesIterator.next();
                      // The collection element is created on the first attribute. A type with no
                      // attributes therefore produces no empty AttributesCollection.
                      if(attrCount == 0){
                         attributesCollection = document.createElement(namespace + "AttributesCollection");
                         rootElement.appendChild(attributesCollection);
                      }
                      Element attributeDetails = document.createElement(namespace + "AttributeDetails");
                      attributesCollection.appendChild(attributeDetails);

                      e = document.createElement(namespace + "Sequence");
                      // Sequence numbers are 1-based: the third attribute gets "3".
                      e.appendChild(document.createTextNode(Integer.valueOf(attrCount+1).toString()));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "AttributeName");
                      e.appendChild(document.createTextNode(attribute.getName()));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "M");
                      e.appendChild(document.createTextNode(attribute.isMandatory()?"Y":""));
                      attributeDetails.appendChild(e);

                      String dataType = "";
                      String dataTypeKind = "";
                      String domainName = "";
                      DesignObject dtType = attribute.getType();
                        
                      // Only domain (DOM) and logical type (LT) attributes get size, precision and
                      // scale text in DataType. DT, ST and CT kinds leave DataType empty. Any
                      // other type leaves both DataType and DataTypeKind empty.
                      if (dtType instanceof Domain) {
                         dataTypeKind = "DOM";
                         Domain dom = attribute.getDomain();
                         domainName = attribute.getType().getName();

                         dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                         // not needed indication of unknown type
                         domainName = domainName.replace("Unknown","");
                         // Only these three casings are stripped. For example "Unknown" becomes
                         // "", while "UnKnown" would stay as it is.
                         domainName = domainName.replace("unknown","");
                         domainName = domainName.replace("UNKNOWN","");
                      } else if (dtType instanceof LogicalDatatype) {
                         dataTypeKind = "LT";
                         dataType = getSizePrecisionScale(attribute, attribute.getType().getName());
                      } else if (dtType instanceof DistinctType) {
                         dataTypeKind = "DT";
                      } else if (dtType instanceof StructuredType) {
                         dataTypeKind = "ST";
                      } else if (dtType instanceof CollectionType) {
                         dataTypeKind = "CT";
                      }

                      e = document.createElement(namespace + "DataType");
                      e.appendChild(document.createTextNode(dataType));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "DataTypeKind");
                      e.appendChild(document.createTextNode(dataTypeKind));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "DomainName");
                      e.appendChild(document.createTextNode(domainName));
                      attributeDetails.appendChild(e);
   
                      attrCount = attrCount + 1;
                  }
              } 
              if(reportTemplate.isUseSTAttributesComments()){
                  int attributeCommentsCounter = 0;
                  Element attributesCommentsCollection = null;
                
                  Iterator atrributesIterator = structuredType.getAttributesList().iterator();
                  while (atrributesIterator.hasNext()) { 
                      TypeElement attribute = (TypeElement) atrributesIterator.next();
                      String attributeDescription = "";
                      if(attribute.getComment() != null && !attribute.getComment().equals("")){
                          attributeDescription = attribute.getComment();
                      }
                      else{
                          attributeDescription = attribute.getCommentInRDBMS();
                      }

                      String attributeNotes = attribute.getNotes();
                      // A row is written only for attributes that have a description or notes. The
                      // counter counts written rows only, so sequence numbers stay dense. For
                      // example, if only attributes 1 and 3 have comments, they get sequences 1
                      // and 2.
                      if(((attributeDescription != null && !attributeDescription.equals("")) || (attributeNotes != null && !attributeNotes.equals("")))){
                          if(attributeCommentsCounter == 0){
                              attributesCommentsCollection = document.createElement(namespace + "AttributesCommentsCollection");
                              rootElement.appendChild(attributesCommentsCollection);
                          }
                          Element attributeCommentsDetails = document.createElement(namespace + "AttributeCommentsDetails");
                          attributesCommentsCollection.appendChild(attributeCommentsDetails);
                
                          e = document.createElement(namespace + "AttributeCommentsSequence");
                          e.appendChild(document.createTextNode(Integer.valueOf(attributeCommentsCounter+1).toString()));
                          attributeCommentsDetails.appendChild(e);

                          e = document.createElement(namespace + "AttributeCommentsName");
                          e.appendChild(document.createTextNode(attribute.getName()));
                          attributeCommentsDetails.appendChild(e);
                          
                          Element columnDescriptionElement = document.createElement(namespace + "AttributeDescription");
                          columnDescriptionElement.appendChild(document.createCDATASection(attributeDescription));
                          attributeCommentsDetails.appendChild(columnDescriptionElement);

                          Element attributeNotesElement = document.createElement(namespace + "AttributeNotes");     
                          Element attributeNotesDetailsElement = document.createElement(namespace + "AttributeNotesDetails");
                          
                          Element attributeNotesRowElement = null;
                          // Notes are split on line feeds, one AttributeNoteRow per line: "a\nb"
                          // gives two rows. Null notes give no rows from the loop.
                          descriptionNotesIterator = Arrays.asList(attributeNotes != null ? attributeNotes.split("\\n") : new String[0]).iterator();
                          while (descriptionNotesIterator.hasNext()){
                              String s = (String)descriptionNotesIterator.next();
                              attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                              attributeNotesRowElement.appendChild(document.createTextNode(s));
                              attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                          }
                          // This keeps at least one AttributeNoteRow under AttributeNotesDetails,
                          // so the element is never empty when notes are null.
                          if(attributeNotesRowElement == null){
                              attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                              attributeNotesRowElement.appendChild(document.createTextNode(""));
                              attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                          }

                          attributeNotesElement.appendChild(attributeNotesDetailsElement);
                          attributeCommentsDetails.appendChild(attributeNotesElement);

                          attributeCommentsCounter = attributeCommentsCounter + 1;                      
                      }
                 }
              }
              // methods 
              if(reportTemplate.isUseSTMethods()){
                  int methodsCounter = 0;
                  Element methodsCollection = null;
                  Iterator methodsIterator = structuredType.getMethodsList().iterator();
                  while (methodsIterator.hasNext()) { 
                      Method method = (Method) methodsIterator.next();

                      // Created on the first method, so a type with no methods gets no
                      // MethodsCollection.
                      if(methodsCounter == 0){
                          methodsCollection = document.createElement(namespace + "MethodsCollection");
                          rootElement.appendChild(methodsCollection);
                      }

                      Element methodDetails = document.createElement(namespace + "MethodDetails");
                      methodsCollection.appendChild(methodDetails);

                      e = document.createElement(namespace + "MethodSequence");
                      e.appendChild(document.createTextNode(Integer.valueOf(methodsCounter+1).toString()));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodName");
                      e.appendChild(document.createTextNode(method.getName()));
                      methodDetails.appendChild(e);
                      
                      e = document.createElement(namespace + "MethodConstructor");
                      e.appendChild(document.createTextNode(method.isConstructor()?"Y":""));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodOverriding");
                      e.appendChild(document.createTextNode(method.isOverriding()?"Y":""));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodOverridenMethod");
                      // Empty text when nothing is overridden, so the element is always present
                      // for each method.
                      e.appendChild(document.createTextNode(method.getOverridedMethod()!=null?method.getOverridedMethod().getName():""));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodReturnValue");
                      // Empty text when the method has no return value.
                      e.appendChild(document.createTextNode(method.getReturnValue()!=null?method.getReturnValue().getDataType():""));
                      methodDetails.appendChild(e);

                      int paramCounter = 0;
                      Element methodsParamsCollection = null;
                      Iterator pIterator = method.getParameters().iterator();
                      while (pIterator.hasNext()) { 
                          MethodParam param = (MethodParam) pIterator.next();
                          // A method without parameters gets no MethodParametersCollection element
                          // at all.
                          if(paramCounter == 0){
                              methodsParamsCollection = document.createElement(namespace + "MethodParametersCollection");
                              methodDetails.appendChild(methodsParamsCollection);
                          }
                          Element methodParamsDetails = document.createElement(namespace + "MethodParameterDetails");
                          methodsParamsCollection.appendChild(methodParamsDetails);
                        
                          e = document.createElement(namespace + "ParameterName");
                          e.appendChild(document.createTextNode(param.getName()));
                          methodParamsDetails.appendChild(e);

                          e = document.createElement(namespace + "ParameterType");
                          e.appendChild(document.createTextNode(param.getDataType()));
                          methodParamsDetails.appendChild(e);

                          paramCounter = paramCounter +1;                          
                      }

                      methodsCounter = methodsCounter + 1;
                  }
              }

              // tables where the st is used
              boolean create_header = true;
              // The header flag and both name lists live outside the loops over relational
              // designs. Repeats are therefore blanked across the whole table listing, not per
              // design.
              Element tablesCollection = null;
              ArrayList modelUsedNames = new ArrayList();
              ArrayList tableUsedNames = new ArrayList();

              if(reportTemplate.isUseSTUsedInTables()){
                  RelationalDesignSet rds = design.getRelationalDesigns();
                  Iterator it = rds.iterator();
                  while(it.hasNext()){
                      RelationalDesign rd = (RelationalDesign) it.next();
                      Iterator itAllTables = rd.getTableSet().iterator();
                      while (itAllTables.hasNext()){
                          Table table = (Table) itAllTables.next();
                          Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
                          while (itAllColumns.hasNext()){
                              Column column = (Column) itAllColumns.next();
                              if (column.getUse()==3) {
                                  // This is a reference comparison. Only a column bound to this
                                  // same StructuredType instance is listed, not one that merely
                                  // has an equal name.
                                  if(column.getStructuredType() == structuredType){
                                      if(create_header){
                                          tablesCollection = document.createElement(namespace + "TablesCollection");
                                          rootElement.appendChild(tablesCollection);
                                          create_header = false;
                                      }

                                      Element tableDetails = document.createElement(namespace + "TableDetails");
                                      tablesCollection.appendChild(tableDetails);

                                      // The first row for a relational design name prints the name
                                      // and later rows print it empty, which gives a grouped
                                      // listing. For example, table T1 in design R1 with columns a
                                      // and b yields (R1, T1, a) then ("", "", b).
                                      boolean modelNameUsed = false;
                                      String cName = rd.getName();
                                      Iterator itNames = modelUsedNames.iterator();
                                      while (itNames.hasNext()){
                                          String name = (String)itNames.next();
                                          if(name.equals(cName)){
                                              modelNameUsed = true;
                                              break;
                                          }
                                      }
                                      if(!modelNameUsed){
                                          modelUsedNames.add(cName);
                                      }

                                      boolean tableNameUsed = false;
                                      // Tables are matched by long name across all designs. A
                                      // same-named table in a later design is therefore also
                                      // printed empty.
                                      String tName = table.getLongName();
                                      Iterator itTNames = tableUsedNames.iterator();
                                      while (itTNames.hasNext()){
                                          String name = (String)itTNames.next();
                                          if(name.equals(tName)){
                                              tableNameUsed = true;
                                              break;
                                          }
                                      }
                                      if(!tableNameUsed){
                                          tableUsedNames.add(tName);
                                      }

                                      // This ModelName sits inside TableDetails and is separate
                                      // from the root-level ModelName written earlier.
                                      e = document.createElement(namespace + "ModelName");
                                      e.appendChild(document.createTextNode(modelNameUsed?"":rd.getName()));
                                      tableDetails.appendChild(e);

                                      e = document.createElement(namespace + "TableName");
                                      e.appendChild(document.createTextNode(!tableNameUsed?table.getLongName():""));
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
          } catch (ParserConfigurationException e) {
             // This is thrown only by newDocumentBuilder, before document is assigned. This path
             // therefore also ends up returning null.
             LOGGER.error("Exception during single structured type report generation " + e);
          } catch (Exception e) {
             // Any other failure discards the partly built document and returns null.
             LOGGER.error("Exception during single structured type report generation "+ e.getMessage(),e);
             return null;
          }
          return document;
    } 

}
