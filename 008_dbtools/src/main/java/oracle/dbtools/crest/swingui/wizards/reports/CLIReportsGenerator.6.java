package oracle.dbtools.crest.swingui.wizards.reports;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.AbstractView;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CLIReportsGenerator {
    private Design design;
    /**
     * Shared working list of the objects being reported; the gather methods fill it, sort it and
     * iterate it.
     */
    private List currentObjectsList;
    private Settings settings;
    private StandardReportTemplate reportTemplate;
    /**
     * Maps each DesignPartView to the String suffix of its SVG file; the cast on read depends on
     * that value type.
     */
    private LinkedHashMap dpvToSVGSuffixMap = new LinkedHashMap();
    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);

    /**
     * Orders by name with String.compareTo, so sorting is case-sensitive: "Zeta" comes before
     * "alpha". Objects that are neither DesignObject nor SearchResultObject compare as "" and sort
     * first.
     */
    private class ObjectsComparator implements Comparator {       
        public int compare(Object one, Object two) {
            String s1 = "";
            String s2 = "";
            if (one instanceof DesignObject)
                s1 = ((DesignObject) one).getName();
            else if (one instanceof SearchResultObject)
                s1 = ((ModelIDObject) ((SearchResultObject) one).getObj()).getName();
            if (two instanceof DesignObject)
                s2 = ((DesignObject) two).getName();
            else if (two instanceof SearchResultObject)
                s2 = ((ModelIDObject) ((SearchResultObject) two).getObj()).getName();
            return s1.compareTo(s2);
        }
    }

    /**
     * Appends an optional DescriptionNotes element to baseElement, holding Description and Notes
     * children, each only when non-empty. Callers in this class ignore the returned element.
     */
    private Element createDescriptionAndNotesSection(Document document, String namespace, Element baseElement, Object object) {
        Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
        try {
            // Reads the reportTemplate field, not the template parameter the gather methods
            // receive, so the field must be set before any report is built; the two can differ.
            if (reportTemplate.isUseDescriptionInfo()) {
                String description = "";
                String notes = "";
                if (object instanceof DesignObject) {
                    DesignObject desObj = (DesignObject) object;
                    // The model comment wins; the RDBMS comment is used only when the model
                    // comment is null or empty.
                    if (desObj.getComment() != null && !desObj.getComment().equals(""))
                        description = desObj.getComment();
                    else
                        description = desObj.getCommentInRDBMS();
                    notes = desObj.getNotes();
                }
                else if (object instanceof AbstractView) {
                    AbstractView view = (AbstractView) object;
                    if (view.getComment() != null && !view.getComment().equals(""))
                        description = view.getComment();
                    else
                        description = view.getCommentInRDBMS();
                    notes = view.getNotes();
                }
                // When both texts are null or empty, no DescriptionNotes element is added. Objects
                // that are neither DesignObject nor AbstractView always end here.
                if ((description == null || description.equals("")) && (notes == null || notes.equals("")))
                    return baseElement;
                else {
                    if (description != null && !description.equals("")) {
                        Element descriptionElement = document.createElement(namespace + "Description");
                        // CDATA keeps markup characters in free text from being parsed as XML.
                        descriptionElement.appendChild(document.createCDATASection(description));
                        descriptionNotesElement.appendChild(descriptionElement);
                    }
                    if (notes != null && !notes.equals("")) {
                        Element notesElement = document.createElement(namespace + "Notes");
                        notesElement.appendChild(document.createCDATASection(notes));
                        descriptionNotesElement.appendChild(notesElement);
                    }
                    baseElement.appendChild(descriptionNotesElement);
                }
            }
            return baseElement;
        } catch (Exception e) {
            LOGGER.error("Exception in report generation -- Create Description And Notes Section : " + e.getMessage(), e);
            return descriptionNotesElement;
        }
    }

    /**
     * Appends a DiagramSuffix element when diagram embedding is on and a suffix was recorded for
     * the chosen diagram. It uses the main view or the object's own diagram, depending on
     * settings. Errors are logged and baseElement is returned unchanged.
     */
    private Element createDiagramSuffixElement(Document document, String namespace, Element baseElement, DesignObject object) {
        try {
            if (settings.isEmbedDiagramsInReports()) {
                DesignPartView dpv = null;
                if (settings.isEmbedMainDiagramInReports())
                    dpv = object.getDesignPart().getMainView();
                else
                    dpv = getDiagramForObject(object);
                if (dpv != null) {
                    // An empty map, or one with no entry for this view, yields null and no element
                    // is written.
                    String suffix = (String) dpvToSVGSuffixMap.get(dpv);
                    // A blank suffix such as "  " counts as absent.
                    if (suffix != null && !suffix.trim().equals("")) {
                        Element e = document.createElement(namespace + "DiagramSuffix");
                        e.appendChild(document.createTextNode(suffix));
                        baseElement.appendChild(e);
                    }
                }
            }
            return baseElement;
        } catch (Exception e) {
            LOGGER.error("Exception in report generation -- Create diagram suffix element  : " + e.getMessage(), e);
            return baseElement;
        }
    }    

    /**
     * Builds the all-domains report. On any exception the partial document is discarded and null
     * is returned.
     */
    private Document gatherAllDomainsData(DesignPart model, StandardReportTemplate reportTemplate)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            // Child elements get the prefix only as part of their plain names, so the namespace
            // string used here must end with the same "osdmAllDomains:" prefix.
            Element rootElement = (Element) document.createElementNS("http://oracle.com/datamodeler/reports/domains", "osdmAllDomains:Domains");
            document.appendChild(rootElement);
            String namespace = "osdmAllDomains:";            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            //Domains
            Iterator it0 = design.getDomainSet().iterator();
            // Appends to whatever is already in currentObjectsList; every entry must be a Domain,
            // since the loop below casts each one.
            while (it0.hasNext()) {
                currentObjectsList.add(it0.next());
            }

            int domCounter = 0;
            Element domainsCollection = null;
            Domain currDomain;
            Collections.sort(currentObjectsList, new ObjectsComparator());
            Iterator it = currentObjectsList.iterator();
            Element domainDetails;
            while (it.hasNext()) {
                currDomain = (Domain) it.next();
                // DomainsCollection is created on the first domain only. With no domains the root
                // holds only the header.
                if (domCounter == 0) {
                    domainsCollection = document.createElement(namespace + "DomainsCollection");
                    rootElement.appendChild(domainsCollection);
                }
                domainDetails = document.createElement(namespace + "DomainDetails");
                domainsCollection.appendChild(domainDetails);
                //Properties
                Element e = document.createElement(namespace + "DomainName");
                e.appendChild(document.createTextNode(currDomain.getName()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "EncodedName");
                e.appendChild(document.createTextNode(currDomain.getShortObjectID()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "Synonyms");
                e.appendChild(document.createTextNode(currDomain.getSynonym()));
                domainDetails.appendChild(e);

                String dataType = getSizePrecisionScale(currDomain, currDomain.getLogicalDatatype().getName());
                e = document.createElement(namespace + "DataType");
                e.appendChild(document.createTextNode(dataType));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "LogicalType");
                e.appendChild(document.createTextNode(currDomain.getLogicalDatatype().getName()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "UnitOfMeasure");
                e.appendChild(document.createTextNode(currDomain.getUnitOfMeasure()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "DefaultValue");
                e.appendChild(document.createTextNode(currDomain.getDefaultValue()));
                domainDetails.appendChild(e);
                
                // Same fallback as the description section: the RDBMS comment is used only when
                // the model comment is null or empty.
                String description = "";
                if (currDomain.getComment() != null && !currDomain.getComment().equals(""))
                    description = currDomain.getComment();
                else
                    description = currDomain.getCommentInRDBMS();
                
                if (description != "" && description != null) {
                    Element domainCommentElement = document.createElement(namespace + "DomainComment");
                    domainCommentElement.appendChild(document.createCDATASection(description));
                    domainDetails.appendChild(domainCommentElement);
                }

                if (reportTemplate.isUseDomainConstraints()) {
                    Element rangesCollection = null;
                    // The constraints block is written only if there is at least one range, a
                    // value list or a check constraint.
                    if ((currDomain.getAVTs().size() > 0) || (currDomain.getValueList() != null) || (currDomain.getCheck() != null)) {
                        Element constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
                        domainDetails.appendChild(constraintsCollection);

                        Element constraintsdetails = document.createElement(namespace + "ConstraintDetails");
                        constraintsCollection.appendChild(constraintsdetails);
                        //Ranges
                        AVT avt;
                        Iterator itRanges = currDomain.getAVTs().iterator();

                        Element rangeDetails;
                        int rgCounter = 0;
                        while (itRanges.hasNext()) {
                            avt = (AVT) itRanges.next();
                            // RangesCollection is created on the first range only, so a domain
                            // without ranges gets no empty collection.
                            if (rgCounter == 0) {
                                rangesCollection = document.createElement(namespace + "RangesCollection");
                                constraintsdetails.appendChild(rangesCollection);
                            }

                            rangeDetails = document.createElement(namespace + "RangeDetails");
                            rangesCollection.appendChild(rangeDetails);

                            e = document.createElement(namespace + "RangeBeginValue");
                            e.appendChild(document.createTextNode(avt.getBeginValue()));
                            rangeDetails.appendChild(e);

                            e = document.createElement(namespace + "RangeEndValue");
                            e.appendChild(document.createTextNode(avt.getEndValue()));
                            rangeDetails.appendChild(e);

                            e = document.createElement(namespace + "RangeShortDescription");
                            e.appendChild(document.createTextNode(avt.getDescription()));
                            rangeDetails.appendChild(e);
                            rgCounter++;
                        }

                        Element vlCollection = null;
                        Element vlDetails;
                        int vlCounter = 0;
                        if (currDomain.getValueList() != null) {
                            //ValueLists
                            Iterator itVL = currDomain.getValueIterator();
                            while (itVL.hasNext()) {
                                Object key = itVL.next();
                                // The key is the listed value and the map gives its description; a
                                // key missing from the map yields a null description.
                                String value = (String) currDomain.getValueList().getValuesDescriptionMap().get(key);

                                // ValueListsCollection is created on the first entry only; a value
                                // list with no entries adds nothing.
                                if (vlCounter == 0) {
                                    vlCollection = document.createElement(namespace + "ValueListsCollection");
                                    constraintsdetails.appendChild(vlCollection);
                                }

                                vlDetails = document.createElement(namespace + "ValueListDetails");
                                vlCollection.appendChild(vlDetails);

                                e = document.createElement(namespace + "VLValue");
                                e.appendChild(document.createTextNode(key.toString()));
                                vlDetails.appendChild(e);

                                e = document.createElement(namespace + "VLShortDescription");
                                e.appendChild(document.createTextNode(value));
                                vlDetails.appendChild(e);

                                vlCounter++;
                            }
                        }

                        CheckConstraint ccConstraint = currDomain.getCheck();
                        Element ccDetails;
                        Element ccText;
                        Element ccCollection;
                        if (ccConstraint != null) {
                            // Unlike ranges and value lists, this collection is added whenever a
                            // check exists, even if every text below is blank.
                            ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
                            constraintsdetails.appendChild(ccCollection);

                            //Generic Constraint
                            String generic = ccConstraint.getGenericConstraint();
                            // The generic text must be non-null here; whitespace-only text is
                            // skipped.
                            if (!generic.trim().equalsIgnoreCase("")) {
                                ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                ccCollection.appendChild(ccDetails);

                                ccText = document.createElement(namespace + "CheckConstraintText");
                                ccText.appendChild(document.createCDATASection(generic));
                                ccDetails.appendChild(ccText);

                                e = document.createElement(namespace + "DatabaseType");
                                // The generic entry is labeled with this fixed string instead of a
                                // database name.
                                e.appendChild(document.createTextNode("Generic Constraint"));
                                ccDetails.appendChild(e);
                            }

                            //In-RDBMS Constraints                        
                            Object[] types = ccConstraint.getTypes();
                            RDBMSType rdbmsType;
                            String text;
                            // Writes one entry per database type that has non-blank implementation
                            // text; the order follows getTypes().
                            for (int s = 0; s < types.length; s++) {
                                rdbmsType = (RDBMSType) types[s];
                                text = ccConstraint.getImplementationFor(rdbmsType);
                                if (text != null && !text.trim().equalsIgnoreCase("")) {
                                    ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                    ccCollection.appendChild(ccDetails);

                                    ccText = document.createElement(namespace + "CheckConstraintText");
                                    ccText.appendChild(document.createCDATASection(text));
                                    ccDetails.appendChild(ccText);

                                    e = document.createElement(namespace + "DatabaseType");
                                    // A null type still writes its text, with an empty
                                    // DatabaseType.
                                    e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType.getName() : ""));
                                    ccDetails.appendChild(e);
                                }
                            }
                        }
                    }
                }
                
                // The used-in section always comes last in each DomainDetails.
                createUsedInObjectsSection(document, namespace, domainDetails, currDomain);

                domCounter++;
            }
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during domains report generation " + e.getMessage(), e);
            return null;
        }
    }    
        
    /**
     * Reports only the first element of collectionTypes. An empty list throws
     * IndexOutOfBoundsException, which is caught, logged and turned into a null result.
     */
    private Document gatherSingleCollectionTypeData(DesignPart model, StandardReportTemplate reportTemplate, List collectionTypes)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            Element rootElement = (Element) document.createElementNS("http://oracle.com/datamodeler/reports/collectiontype", "osdmSingleCollectionType:CollectionType");
            document.appendChild(rootElement);
            String namespace = "osdmSingleCollectionType:";
            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            
            //Collection Type
            CollectionType collectionType = (CollectionType) collectionTypes.get(0);
            currentObjectsList.add(collectionType);
            
            String dataType;
            Element e;
            
            // Description and notes are appended to the root before the property elements, so they
            // come first in the output.
            createDescriptionAndNotesSection(document, namespace, rootElement, collectionType);
            
            //Properties
                e = document.createElement(namespace + "CTName");
                e.appendChild(document.createTextNode(collectionType.getLongName()));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "EncodedName");
                e.appendChild(document.createTextNode(collectionType.getShortObjectID()));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTType");
                e.appendChild(document.createTextNode(collectionType.getType()));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTMaxElements");
                e.appendChild(document.createTextNode(Integer.valueOf(collectionType.getMaxElement()).toString()));
                rootElement.appendChild(e);


                dataType = "";
                String dataTypeKind = "";
                String domainName = "";
                // The kind code records what the element type is: DOM, LT, DT, ST or CT. Only DOM
                // and LT also fill CTDataType; any other or null type leaves the kind empty too.
                DesignObject dtType = collectionType.getDataType();
                Domain dom;
                LogicalDatatype lt;
                if (dtType instanceof Domain) {
                    dataTypeKind = "DOM";
                    dom = (Domain) dtType;
                    domainName = dom.getName();
                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    // Only these three spellings are removed, anywhere in the name:
                    // "UnknownDomain" becomes "Domain", but "UnKnown" stays.
                    domainName = domainName.replace("Unknown", "");
                    domainName = domainName.replace("unknown", "");
                    domainName = domainName.replace("UNKNOWN", "");
                } else if (dtType instanceof LogicalDatatype) {
                    dataTypeKind = "LT";
                    lt = (LogicalDatatype) dtType;
                    // For a logical type, size, precision and scale come from the collection's
                    // element type, not from the logical type itself.
                    dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                } else if (dtType instanceof DistinctType) {
                    dataTypeKind = "DT";
                } else if (dtType instanceof StructuredType) {
                    dataTypeKind = "ST";
                } else if (dtType instanceof CollectionType) {
                    dataTypeKind = "CT";
                }

                e = document.createElement(namespace + "CTDataType");
                e.appendChild(document.createTextNode(dataType));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTDataTypeKind");
                e.appendChild(document.createTextNode(dataTypeKind));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTDomainName");
                e.appendChild(document.createTextNode(domainName));
                rootElement.appendChild(e);
                
                createUsedInObjectsSection(document, namespace, rootElement, collectionType);
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during single collection type report generation " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Builds the all-collection-types report, using the given list when it is non-empty and every
     * collection type in the design otherwise. Errors return null.
     */
    private Document gatherAllCollectionTypesData(DesignPart model, StandardReportTemplate reportTemplate, List collectionTypes)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            Element rootElement = (Element) document.createElementNS("http://oracle.com/datamodeler/reports/collectiontypes", "osdmAllCollectionTypes:CollectionTypes");
            document.appendChild(rootElement);
            String namespace = "osdmAllCollectionTypes:";
            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            
            // CTCollection is always written, even when there are no collection types.
            Element ctCollection = document.createElement(namespace + "CTCollection");
            rootElement.appendChild(ctCollection);
            //Collection Types
            if(collectionTypes.size() > 0)
                currentObjectsList = collectionTypes;
            else {
                // Appends to currentObjectsList, so any objects already in it are sorted and cast
                // to CollectionType too.
                Iterator it0 = design.getDataTypesDesign().getCollectionTypeSet().iterator();
                while (it0.hasNext()) {
                    currentObjectsList.add(it0.next());
                }
            }
            
            CollectionType collectionType;
            Element ctDetails;
            String dataType;
            Element e;
            Collections.sort(currentObjectsList, new ObjectsComparator());
            Iterator it = currentObjectsList.iterator();
            while (it.hasNext()) {
                collectionType = (CollectionType) it.next();
                ctDetails = document.createElement(namespace + "CTDetails");
                ctCollection.appendChild(ctDetails);
                
                // Description and notes go first in each CTDetails, before the property elements.
                createDescriptionAndNotesSection(document, namespace, ctDetails, collectionType);
                
                //Properties
                e = document.createElement(namespace + "CTName");
                e.appendChild(document.createTextNode(collectionType.getLongName()));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "EncodedName");
                e.appendChild(document.createTextNode(collectionType.getShortObjectID()));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTType");
                e.appendChild(document.createTextNode(collectionType.getType()));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTMaxElements");
                e.appendChild(document.createTextNode(Integer.valueOf(collectionType.getMaxElement()).toString()));
                ctDetails.appendChild(e);


                dataType = "";
                String dataTypeKind = "";
                String domainName = "";
                DesignObject dtType = collectionType.getDataType();
                Domain dom;
                LogicalDatatype lt;
                // Same mapping as the single report: DOM and LT fill CTDataType, DT, ST and CT
                // only set the kind, and anything else leaves all three empty.
                if (dtType instanceof Domain) {
                    dataTypeKind = "DOM";
                    dom = (Domain) dtType;
                    domainName = dom.getName();
                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    // Removes only these three spellings of the word from the domain name.
                    domainName = domainName.replace("Unknown", "");
                    domainName = domainName.replace("unknown", "");
                    domainName = domainName.replace("UNKNOWN", "");
                } else if (dtType instanceof LogicalDatatype) {
                    dataTypeKind = "LT";
                    lt = (LogicalDatatype) dtType;
                    dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                } else if (dtType instanceof DistinctType) {
                    dataTypeKind = "DT";
                } else if (dtType instanceof StructuredType) {
                    dataTypeKind = "ST";
                } else if (dtType instanceof CollectionType) {
                    dataTypeKind = "CT";
                }

                e = document.createElement(namespace + "CTDataType");
                e.appendChild(document.createTextNode(dataType));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTDataTypeKind");
                e.appendChild(document.createTextNode(dataTypeKind));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTDomainName");
                e.appendChild(document.createTextNode(domainName));
                ctDetails.appendChild(e);
                
                createUsedInObjectsSection(document, namespace, ctDetails, collectionType);
            }
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during all collection type report generation " + e.getMessage(), e);
            return null;
        }
    } 
    
    /**
     * Reports only the first element of structuredTypes; an empty list ends in a logged error and
     * a null result.
     */
    private Document gatherSingleStructuredTypeData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            Element rootElement = (Element) document.createElementNS("http://oracle.com/datamodeler/reports/structuredtype", "osdmSingleStructuredType:StructuredType");
            document.appendChild(rootElement);
            String namespace = "osdmSingleStructuredType:";
            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            
            //Structured Type
            StructuredType structuredType = (StructuredType) structuredTypes.get(0);
            
            // Diagrams are generated before the details section, and only when the template or the
            // settings ask for them.
            if (reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports())
                generateDiagrams(model, null);
            
            // The type is recorded in currentObjectsList before its details and usage sections are
            // written.
            currentObjectsList.add(structuredType);
            createSTDetailsSection(document, namespace, rootElement, structuredType);
            
            createUsedInObjectsSection(document, namespace, rootElement, structuredType);
                
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during single structured type report generation " + e.getMessage(), e);
            return null;
        }
    }
}
