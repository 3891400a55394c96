package oracle.dbtools.crest.swingui.wizards.reports;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.logical.Attribute;
import oracle.dbtools.crest.model.design.logical.AttributeView;
import oracle.dbtools.crest.model.design.logical.CandidateKey;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML report elements describing logical entities and views of a Design. Output is
 * controlled by reportTemplate flags and by settings.
 */
public class CLIReportsGenerator {

	private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
	private Design design;
	private StandardReportTemplate reportTemplate;

	/**
	 * Appends the detail elements for one entity or view to baseElement and returns it. Each
	 * optional block is gated by reportTemplate flags, and some also by settings. Any exception is
	 * logged, and baseElement is returned with whatever children were appended before the failure.
	 */
	private Element createEntityDetailsSection(Document document, String namespace, Element baseElement, DesignObject object) {
		try {
			//Entity Details Content Start
			Entity entity = null;
			EntityView entityView = null;
			// From here on, any object that is not an Entity is handled as an EntityView.
			boolean isEntity = false;
			if (object instanceof Entity){
				entity = (Entity)object;
				isEntity = true;
				Element e = document.createElement(namespace + "EntityName");
				e.appendChild(document.createTextNode(entity.getName()));
				baseElement.appendChild(e);
				e = document.createElement(namespace + "EncodedEntityName");
				e.appendChild(document.createTextNode(entity.getShortObjectID()));
				baseElement.appendChild(e);
			}else if (object instanceof EntityView){
				entityView = (EntityView) object;
				isEntity = false;
				Element e = document.createElement(namespace + "ViewName");
				e.appendChild(document.createTextNode(entityView.getLongName()));
				baseElement.appendChild(e);
				e = document.createElement(namespace + "EncodedViewName");
				e.appendChild(document.createTextNode(entityView.getShortObjectID()));
				baseElement.appendChild(e);
			}

			// Written after the name elements, so the diagram suffix follows them in document
			// order.
			createDiagramSuffixElement(document, namespace, baseElement, object);

			if (isEntity){
				Element e = document.createElement(namespace + "Abbreviation");
				e.appendChild(document.createTextNode(entity.getPreferredAbbreviation()));
				baseElement.appendChild(e);

				//NOTE:- Classification Type info not there
				e = document.createElement(namespace + "ClassificationTypeName");
				// Emitted as an empty element so the element is always present for entities.
				e.appendChild(document.createTextNode(""));
				baseElement.appendChild(e);

				e = document.createElement(namespace + "ObjectTypeName");
				e.appendChild(document.createTextNode(entity.getBasedOnStructuredType()!=null ? entity.getBasedOnStructuredType().getName() : ""));
				baseElement.appendChild(e);

				e = document.createElement(namespace + "SuperType");
				e.appendChild(document.createTextNode(entity.getHierarchicalParent()!=null ? entity.getHierarchicalParent().getName() : ""));
				baseElement.appendChild(e);

				e = document.createElement(namespace + "Synonyms");
				e.appendChild(document.createTextNode(entity.getSynonym()));
				baseElement.appendChild(e);
			}else{
				if (entityView.isBST()){
					Element e = document.createElement(namespace + "StructuredTypeName");
					e.appendChild(document.createTextNode(entityView.getBasedOnStructuredType().getName()));
					baseElement.appendChild(e);
				}
				// The view's SQL goes into a CDATA section, so characters such as < and & appear
				// unescaped in the text.
				if (settings.isIncludeSelectStatementInViewReport()){
					Element e = document.createElement(namespace + "SelectStatement");
					e.appendChild(document.createCDATASection(entityView.getUserDefinedSQL()));
					baseElement.appendChild(e);
				}

			}

			//Entity Description, Notes and Properties
			createDescriptionAndNotesSection(document, namespace, baseElement, object);

			// Quantitative info is reported for entities only, never for views.
			if(isEntity && reportTemplate.isUseQuantitativeInfo()){
				//BEGIN - Entity Quantitative Info
				Element quantitativeInfoElement = document.createElement(namespace + "QuantitativeInfoCollection");

				Element e = document.createElement(namespace + "NumberOfAttributes");
				// NumberOfAttributes counts the entity's elements. The row figures below are
				// written as the getters return them.
				e.appendChild(document.createTextNode(Integer.valueOf(entity.getElements().length).toString()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "NumberOfRowsMin");
				e.appendChild(document.createTextNode(entity.getMinVolumes()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "NumberOfRowsMax");
				e.appendChild(document.createTextNode(entity.getMaxVolumes()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "ExpectedNumberOfRows");
				e.appendChild(document.createTextNode(entity.getExpectedVolumes()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "ExpectedGrowth");
				e.appendChild(document.createTextNode(entity.getGrowthPercent()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "GrowthInterval");
				e.appendChild(document.createTextNode(entity.getGrowthType()));
				quantitativeInfoElement.appendChild(e);

				baseElement.appendChild(quantitativeInfoElement);

				//END - Entity Quantitative Info
			}

			// Diagrams are embedded only when both the template and the global settings allow it.
			if (reportTemplate.isUseDiagrams()&&settings.isEmbedDiagramsInReports()){
				//BEGIN [IMAGE] - Diagrams
				this.addDiagramsElement(object, document, namespace, baseElement);
				//END [IMAGE] - Diagrams
			}

			if (isEntity){//Entity
				if (reportTemplate.isUseEntityAttributes()){
					//BEGIN - Entity Element & Attributes Details
					int attrCount = 0;
					Element attributesCollection = null;

					Iterator atrributesIterator = entity.getAttributes().iterator();
					entity.getElements();
					while (atrributesIterator.hasNext()) {//Entity Element & Attributes Details
						Attribute attribute = (Attribute)atrributesIterator.next();

						// Collections here and below are created on their first item, so an entity
						// without attributes produces no empty AttributesCollection element.
						if (attrCount==0){
							attributesCollection = document.createElement(namespace + "AttributesCollection");
							baseElement.appendChild(attributesCollection);
						}

						Element attributeDetails = document.createElement(namespace + "AttributeDetails");
						attributesCollection.appendChild(attributeDetails);

						Element e = document.createElement(namespace + "Sequence");
						// Sequence is the attribute's 1-based index in its container. For example,
						// container index 0 is written as "1".
						e.appendChild(document.createTextNode(Integer.valueOf(attribute.getContainer().getIndexOf(attribute)+1).toString()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeName");
						e.appendChild(document.createTextNode(attribute.getName()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "PK");
						e.appendChild(document.createTextNode(attribute.isPKElement() ? "P" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "FK");
						e.appendChild(document.createTextNode(attribute.isFKElement() ? "F" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "M");
						// "Y" marks a mandatory attribute, meaning one that does not allow nulls.
						e.appendChild(document.createTextNode(attribute.getNullsAllowed() ? "" : "Y"));
						attributeDetails.appendChild(e);

						String dataType = "";
						String dataTypeKind = "";
						String domainName = "";

						// 0 = domain, 1 = logical type, 2 = distinct type, 3 = structured type, 4 = collection type
						switch (attribute.getUse()){
						case 0:
							dataTypeKind = "DOM";
							Domain dom = attribute.getDomain();
							domainName = dom.getName();
							// Any occurrence of "Unknown", "unknown" or "UNKNOWN" is removed from
							// the domain name, including inside longer names. For example,
							// "MyUnknownDom" becomes "MyDom" and "Unknown" becomes "". Other
							// casings are kept.
							dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
							domainName = domainName.replace("Unknown", "");
							domainName = domainName.replace("unknown", "");
							domainName = domainName.replace("UNKNOWN", "");
							break;
						case 1:
							dataTypeKind = "LT";
							dataType = getSizePrecisionScale(attribute, attribute.getLogicalDatatype().getName());
							break;
						case 2:
							dataTypeKind = "DT";
							dataType = attribute.getDistinctType().getName();
							break;
						case 3:
							// A structured type used by reference is marked RST, and held by value
							// it is marked ST.
							if (attribute.isReference()){
								dataTypeKind="RST";
							}else{
								dataTypeKind = "ST";
							}
							dataType = attribute.getStructuredType().getName();
							break;
						case 4:
							dataTypeKind = "CT";
							dataType = attribute.getCollectionType().getName();
							break;
						default:
							break;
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

						e = document.createElement(namespace + "Formula");
						// The formula and the default value are joined with a space and trimmed.
						// For example, an empty formula and a default of "0" give "0", and both
						// empty give "".
						e.appendChild(document.createTextNode((attribute.getFormulaDesc() + " " +attribute.getDefaultValue()).trim()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "PreferredAbbreviation");
						e.appendChild(document.createTextNode(attribute.getPreferredAbbreviation()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeSynonyms");
						e.appendChild(document.createTextNode(attribute.getSynonym()));
						attributeDetails.appendChild(e);

						attrCount++;
					}//Entity Element & Attributes Details
				}

			}else{//View

				if (reportTemplate.isUseEntityAttributes()){

					int attrCount = 0;
					Element attributesCollection = null;

					Iterator atrributesIterator = entityView.getElementsCollection().iterator();
					int seq = 0;
					while (atrributesIterator.hasNext()) {//View Element & Attributes Details
						AttributeView attribute = (AttributeView)atrributesIterator.next();
						// seq is incremented before use, so the first view column is numbered 1.
						seq++;
						if (attrCount==0){
							attributesCollection = document.createElement(namespace + "AttributesCollection");
							baseElement.appendChild(attributesCollection);
						}

						Element attributeDetails = document.createElement(namespace + "AttributeDetails");
						attributesCollection.appendChild(attributeDetails);

						Element e = document.createElement(namespace + "Sequence");
						e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeName");
						e.appendChild(document.createTextNode(attribute.getName()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "PK");
						e.appendChild(document.createTextNode(attribute.isPKElement() ? "P" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "FK");
						e.appendChild(document.createTextNode(attribute.isFKElement() ? "F" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "M");
						e.appendChild(document.createTextNode(attribute.getNullsAllowed() ? "" : "Y"));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "DataType");
						e.appendChild(document.createTextNode(attribute.getDataTypeString()));
						attributeDetails.appendChild(e);

						attrCount++;
					}//View Element & Attributes Details
				}
			}//View

			if (reportTemplate.isUseEntityAttributesComments()){
				int attributeCommentsCounter = 0;
				Element attributesCommentsCollection = null;

				Iterator atrributesIterator;
				if (isEntity){
					List l = entity.getAttributes();
					atrributesIterator = l.iterator();
				}else{
					List l = Arrays.asList(entityView.getElements());
					atrributesIterator = l.iterator();
				}
				while (atrributesIterator.hasNext()) {
					Object o = atrributesIterator.next();
					String sequence = "";
					String cName = "";
					String description = "";
					String notes = "";

					if (o instanceof Attribute){
						Attribute attr = (Attribute) o;
						sequence = Integer.valueOf(attr.getContainer().getIndexOf(attr)+1).toString();
						cName = attr.getName();
						// An empty or null design comment falls back to the comment recorded for
						// the database.
						if (attr.getComment() != null && !attr.getComment().equals("")) {
							description = (attr.getComment());
						} else {
							description = (attr.getCommentInRDBMS());
						}
						notes = attr.getNotes();
					}else if (o instanceof AttributeView){
						AttributeView attr = (AttributeView) o;
						// A view attribute's sequence is its 1-based position in the view's
						// element array. For example, the first element gets "1".
						sequence = Integer.valueOf(Arrays.asList(entityView.getElements()).indexOf(attr)+1).toString();
						cName = attr.getName();
						if (attr.getComment() != null && !attr.getComment().equals("")) {
							description = (attr.getComment());
						} else {
							description = (attr.getCommentInRDBMS());
						}
						notes = attr.getNotes();
					}

					// A comment row is written only when the description or the notes are
					// non-empty. Attributes with neither are skipped entirely.
					if ((description != null && !description.equals("")) || (notes != null && !notes.equals("")) ) {

						if (attributeCommentsCounter==0){
							attributesCommentsCollection = document.createElement(namespace + "AttributesCommentsCollection");
							baseElement.appendChild(attributesCommentsCollection);
						}

						Element attributeCommentsDetails = document.createElement(namespace + "AttributeCommentsDetails");
						attributesCommentsCollection.appendChild(attributeCommentsDetails);

						Element e = document.createElement(namespace + "AttributeCommentsSequence");
						e.appendChild(document.createTextNode(sequence));
						attributeCommentsDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeCommentsName");
						e.appendChild(document.createTextNode(cName));
						attributeCommentsDetails.appendChild(e);

						if (description != "" && description != null) {
							Element columnDescriptionElement = document.createElement(namespace + "AttributeDescription");
							columnDescriptionElement.appendChild(document.createCDATASection(description));

							attributeCommentsDetails.appendChild(columnDescriptionElement);
						}

						if (notes != "" && notes != null) {
							Element attributeNotesElement = document.createElement(namespace + "AttributeNotes");
							attributeNotesElement.appendChild(document.createCDATASection(notes));

							attributeCommentsDetails.appendChild(attributeNotesElement);
						}

						attributeCommentsCounter++;
					}
				}
			}

			if(isEntity){//Constraints & Identifiers Details
				if (reportTemplate.isUseEntityConstraints()){
					//BEGIN - Constraints Details Content
					Element constraintsCollection = null;

					Iterator attributesIterator = entity.getAttributes().iterator();
					int attrCounter = 0;
					while (attributesIterator.hasNext()) {//Constraints Details Content
						Attribute attribute = (Attribute)attributesIterator.next();

						// An attribute gets a constraint row only if it has ranges, a value list
						// or a check constraint. Attributes with none are skipped and do not
						// advance attrCounter.
						if (attribute.getAVTs().size() > 0
								|| attribute.getValueList() != null
								|| attribute.getCheck() != null) {
							if (attrCounter==0){
								constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
								baseElement.appendChild(constraintsCollection);
							}

							// The check name is appended after " / " only when non-empty. For
							// example, "STATUS" with check "CK_STATUS" becomes "STATUS /
							// CK_STATUS", while an unnamed check gives just "STATUS".
							String constraintName = "";
							CheckConstraint ccConstraint = attribute.getCheck();

							if (ccConstraint != null) {
								constraintName = ccConstraint.getName();
								if (!constraintName.equals("")) {
									constraintName = " / " + constraintName;
								}
							}

							Element constraintDetails = document.createElement(namespace + "ConstraintDetails");
							constraintsCollection.appendChild(constraintDetails);

							Element e = document.createElement(namespace + "ContstraintType");
							// "Attribute Level" appears only on the first constraint row. Later
							// rows leave it blank so the type reads as a group heading.
							e.appendChild(document.createTextNode(attrCounter==0 ? "Attribute Level" : ""));
							constraintDetails.appendChild(e);

							e = document.createElement(namespace + "ALCConstraintName");
							e.appendChild(document.createTextNode(attribute.getName() + constraintName));
							constraintDetails.appendChild(e);

							Element rangesCollection = null;
							Iterator itRanges = attribute.getAVTs().iterator();

							int rgCounter = 0;
							while (itRanges.hasNext()) {//Ranges Details Content
								AVT avt = (AVT)itRanges.next();

								if (rgCounter==0){
									rangesCollection = document.createElement(namespace + "RangesCollection");
									constraintDetails.appendChild(rangesCollection);
								}

								Element rangeDetails = document.createElement(namespace + "RangeDetails");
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
							}//Ranges Details Content

							Element vlCollection = null;
							int vlCounter = 0;

							if (attribute.getValueList() != null) {
								Iterator itVL = attribute.getValueIterator();

								while(itVL.hasNext()) {//Value List Details Content
									Object key = itVL.next();
									// Each value's short description is looked up by key in the
									// value list's description map. The key itself is written
									// through toString.
									String value = (String)attribute.getValueList().getValuesDescriptionMap().get(key);

									if (vlCounter==0){
										vlCollection = document.createElement(namespace + "ValueListsCollection");
										constraintDetails.appendChild(vlCollection);
									}

									Element vlDetails = document.createElement(namespace + "ValueListDetails");
									vlCollection.appendChild(vlDetails);

									e = document.createElement(namespace + "VLValue");
									e.appendChild(document.createTextNode(key.toString()));
									vlDetails.appendChild(e);

									e = document.createElement(namespace + "VLShortDescription");
									e.appendChild(document.createTextNode(value));
									vlDetails.appendChild(e);

									vlCounter++;
								}//Value List Details Content
							}

							// A check constraint always gets a CheckConstraintsCollection, even if
							// neither the generic text nor any database-specific text is
							// non-blank. In that case the collection stays empty.
							if (ccConstraint != null) {
								Element ccCollection = null;
								ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
								constraintDetails.appendChild(ccCollection);

								// The generic text comes first, followed by one entry per database
								// type whose implementation is non-null and non-blank.
								String generic = ccConstraint.getGenericConstraint();
								if (!generic.trim().equalsIgnoreCase("")) {
									Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
									ccCollection.appendChild(ccDetails);

									Element ccText = document.createElement(namespace + "CheckConstraintText");
									ccText.appendChild(document.createCDATASection(generic));
									ccDetails.appendChild(ccText);

									e = document.createElement(namespace + "DatabaseType");
									e.appendChild(document.createTextNode("Generic Constraint"));
									ccDetails.appendChild(e);
								}

								Object[] types = ccConstraint.getTypes();
								for (int i = 0; i< types.length; i++){ //Implementations per database type
									RDBMSType rdbmsType = (RDBMSType)types[i];
									String text = ccConstraint.getImplementationFor(rdbmsType);
									if (text != null && !text.trim().equalsIgnoreCase("")){
										Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
										ccCollection.appendChild(ccDetails);

										Element ccText = document.createElement(namespace + "CheckConstraintText");
										ccText.appendChild(document.createCDATASection(text));
										ccDetails.appendChild(ccText);

										e = document.createElement(namespace + "DatabaseType");
										e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType.getName() : ""));
										ccDetails.appendChild(e);
									}
								}

							}

							attrCounter++;
						}
					}//Constraints Details Content
					//END - Constraints Details Content
				}

				if (reportTemplate.isUseEntityIdentifiers()){
					//BEGIN - Identifiers Details Content
					Element identifiersCollection = null;
					Iterator itKeySet = entity.getKeySet().iterator();

					ArrayList usedNames = new ArrayList();
					int idCounter = 0;
					while (itKeySet.hasNext()) {
						// The collection is created on the first key, so a key with no elements
						// still yields an empty IdentifiersCollection.
						if (idCounter==0){
							identifiersCollection = document.createElement(namespace + "IdentifiersCollection");
							baseElement.appendChild(identifiersCollection);
						}

						CandidateKey cc = (CandidateKey)itKeySet.next();
						ContainedObject[] elements = cc.getElements();
						for (int i = 0; i < elements.length; i++) {
							ContainedObject s = elements[i];

							Element identifierDetails = document.createElement(namespace + "IdentifierDetails");
							identifiersCollection.appendChild(identifierDetails);

							// IdentifierName and PrimaryIdentifier are filled only on the first
							// row that carries a given key name. Later elements of the same key,
							// and later keys with an equal name, get blank cells so the report
							// reads as grouped rows.
							boolean nameUsed = false;
							//parse a list of used names
							String cName = cc.getName();
							Iterator itNames = usedNames.iterator();
							while(itNames.hasNext()) {
								String name = (String)itNames.next();
								if (name.equals(cName)){
									nameUsed = true;
									break;
								}
							}

							if (!nameUsed){
								usedNames.add(cName);
							}

							Element e = document.createElement(namespace + "IdentifierName");
							e.appendChild(document.createTextNode(nameUsed ? "" : cc.getName()));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "PrimaryIdentifier");
							// Primary is decided by an exact match of the key state text "Primary
							// Key". Any other state leaves the cell blank.
							e.appendChild(document.createTextNode(nameUsed ? "" : (cc.getKeyState().equals("Primary Key") ? "Y" : "")));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "ElementName");
							e.appendChild(document.createTextNode(s.getName()));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "ElementType");
							// Every identifier element is reported with element type "A".
							e.appendChild(document.createTextNode("A"));
							identifierDetails.appendChild(e);

							//NOTE:- Source Label, Target Label Info is not there
							e = document.createElement(namespace + "SourceLabel");
							// Source and target labels are always written as empty elements.
							e.appendChild(document.createTextNode(""));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "TargetLabel");
							e.appendChild(document.createTextNode(""));
							identifierDetails.appendChild(e);

						}
						idCounter++;
					}//Identifiers Details Content
				}//Identifiers Details Content
			}//Constraints & Identifiers Details

			if(isEntity){
				if (reportTemplate.isUseEntityRelationships()){
					//START - Relationships Details Content
					Element relationshipsCollection = null;
					// Only relations returned by getRelationsTo for this entity are listed.
					Iterator relationshipsIterator = design.getLogicalDesign().getRelationSet().getRelationsTo(entity).iterator();

					int relCounter = 0;
					while (relationshipsIterator.hasNext()) {
						if (relCounter==0){
							relationshipsCollection = document.createElement(namespace + "RelationshipsCollection");
							baseElement.appendChild(relationshipsCollection);
						}

						Relation relation = (Relation)relationshipsIterator.next();

						Element relationshipDetails = document.createElement(namespace + "RelationshipDetails");
						relationshipsCollection.appendChild(relationshipDetails);

						// SourceName always holds the entity at the other end of the relation,
						// compared by identity. When this entity is the source, the target's name
						// is written, and the reverse when it is the target. If it is neither, no
						// SourceName element is added.
						if (entity == relation.getSourceEntity()){
							Element e = document.createElement(namespace + "SourceName");
							e.appendChild(document.createTextNode(relation.getTargetEntity().getName()));
							relationshipDetails.appendChild(e);
						}else if (entity == relation.getTargetEntity()){
							Element e = document.createElement(namespace + "SourceName");
							e.appendChild(document.createTextNode(relation.getSourceEntity().getName()));
							relationshipDetails.appendChild(e);
						}

						Element e = document.createElement(namespace + "SourceRole");
						e.appendChild(document.createTextNode(relation.getNameOnSource() != null ? relation.getNameOnSource() : ""));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "TargetRole");
						e.appendChild(document.createTextNode(relation.getNameOnTarget() != null ? relation.getNameOnTarget() : ""));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "InArc");
						e.appendChild(document.createTextNode(relation.inArc() ? "Y" : ""));
						relationshipDetails.appendChild(e);

						//Cardinality
						String cardinality = "";
						// Cardinality pairs each end's optionality with the opposite end's
						// cardinality: scard is the source lower bound (0 if optional, else 1)
						// plus the target cardinality, and tcard is the reverse. For example, an
						// optional source, a mandatory target, a target cardinality of "*" and a
						// source cardinality of "1" give "0..*:1..1".
						String scard, tcard, repr;

						if (relation.isOptionalSource())
							scard = "0";
						else
							scard = "1";
						repr = relation.getTargetCardinality().toString();
						scard += ".." + repr;

						if (relation.isOptionalTarget())
							tcard = "0";
						else
							tcard = "1";
						repr = relation.getSourceCardinality().toString();
						tcard += ".." + repr;
						cardinality = scard + ":" + tcard;

						e = document.createElement(namespace + "Cardinality");
						e.appendChild(document.createTextNode(cardinality));
						relationshipDetails.appendChild(e);

						String domRoleName = "";
						// A dominant role named "None" is shown as blank. A null role name also
						// leaves the cell blank.
						String dRoleName = relation.getDominantRole().getName();
						if (dRoleName != null) {
							if (dRoleName.equals("None")) {
								domRoleName = "";
							} else {
								domRoleName = dRoleName;
							}
						}

						e = document.createElement(namespace + "DominantRole");
						e.appendChild(document.createTextNode(domRoleName));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "Identifying");
						e.appendChild(document.createTextNode( relation.isIdentifying() ? "Y" : ""));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "Transferable");
						e.appendChild(document.createTextNode(relation.isTransferable() ? "Y" : ""));
						relationshipDetails.appendChild(e);

						relCounter++;
					}
					//END - Relationships Details Content
				}

			}

			return baseElement;
		} catch (Exception e) {
			LOGGER.error("Exception in report generation -- Create Entity Details Section : " + e.getMessage(),e);
		}
		return baseElement;
	}
	/**
	 * Read for the select-statement and diagram-embedding options, so it must be set before report
	 * sections are built.
	 */
	private Settings settings;
}
