package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds XML documents for table reports from the design model, with sections switched on by the
 * report template.
 */
public class ReportsGenerator {
	/**
	 * The caption defaults to empty, so the ReportCaption element is always present even when no
	 * caption is set.
	 */
	private String reportCaption = "";
	private Settings settings;

	private static final Logger LOGGER = new Logger(ReportsGenerator.class);

	/**
	 * Builds the single-table XML report: caption, table details, columns, indexes and constraints,
	 * then foreign-key sections.
	 */
	private Document gatherSingleTableData(DesignPart model, StandardReportTemplate reportTemplate, List tables) {

		Document document = null;

		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			document = builder.newDocument();

			// Only the root is bound to the namespace URI. The children below are made with plain
			// createElement, so they carry the "osdmSingleTable:" prefix only as part of their
			// name.
			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/table",
					"osdmSingleTable:Table");
			document.appendChild(rootElement);

			String namespace = "osdmSingleTable:";

			Element rCaption = document.createElement(namespace + "ReportCaption");
			rCaption.appendChild(document.createTextNode(reportCaption));
			rootElement.appendChild(rCaption);

			Element rCompanyName = document.createElement(namespace + "CompanyName");
			rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
			rootElement.appendChild(rCompanyName);

			// Only the first entry of tables is reported. An empty list throws on get(0), which
			// the catch below turns into a null result.
			Element e = null;

			// TABLE DETAILS
			// Table, object Type, Description Notes, MV Prebuilt Table, MV Query(SQL)

			Table table = (Table)tables.get(0);

			// Table name
			e = document.createElement(namespace + "TableName");
			e.appendChild(document.createTextNode(table.getLongName()));
			rootElement.appendChild(e);

			// Object type name
			e = document.createElement(namespace + "ObjectTypeName");
			// The object type cell is empty when the table is not based on a structured type.
			e.appendChild(document.createTextNode( (table.getBasedOnStructuredType() != null) ? table.getBasedOnStructuredType().getName() : ""));
			rootElement.appendChild(e);

			// Description Notes
			if (reportTemplate.isUseDescriptionInfo()) {
				String description = "";

				// The model comment takes priority, and the RDBMS comment is used only when the
				// model comment is null or empty.
				if(table.getComment() != null && !table.getComment().equals("") )
					description = table.getComment();
				else
					description = table.getCommentInRDBMS();

				if(description != "" && description != null ) {
					Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");

					if(description != "" && description != null) {
						Element descriptionElement = document.createElement(namespace + "Description");
						descriptionElement.appendChild(document.createCDATASection(description));
						descriptionNotesElement.appendChild(descriptionElement);
					}

					rootElement.appendChild(descriptionNotesElement);
				}
			}

			// MV Prebuilt Table
			e = document.createElement(namespace + "MVPrebuilt");
			// Only "Yes" or empty is written, never "No".
			e.appendChild(document.createTextNode(table.isOnPrebuiltTable() ? "Yes" : ""));
			rootElement.appendChild(e);

			// MV Query(SQL)
			if (table.getUserDefinedSQL() != null) {
				e = document.createElement(namespace + "MVQuery");
				e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
				rootElement.appendChild(e);
			}

			// COLUMNS
			// Sequence, Column Name, PK, FK, M, Data Type, Default Value, Security, Description
			if (reportTemplate.isUseTableColumns()) {
				int columnsCounter = 0;
				Element columnsCollection = null;
				Iterator itColumns = Arrays.asList(table.getElements()).iterator();

				while (itColumns.hasNext()) {
					Column column = (Column)itColumns.next();

					// Each collection element is created lazily on its first item, so a table with
					// no columns, indexes or constraints gets no empty collection element.
					if (columnsCounter == 0) {
						columnsCollection = document.createElement(namespace + "ColumnsCollection");
						rootElement.appendChild(columnsCollection);
					}

					Element columnDetails = document.createElement(namespace + "ColumnDetails");
					columnsCollection.appendChild(columnDetails);

					// Sequence
					e = document.createElement(namespace + "Sequence");
					// The sequence is the column's 1-based position in its container, so index 0
					// is written as "1".
					e.appendChild(document.createTextNode((Integer.valueOf(column.getContainer().getIndexOf(column) + 1))
							.toString()));
					columnDetails.appendChild(e);

					// Column Name
					e = document.createElement(namespace + "ColumnName");
					e.appendChild(document.createTextNode(column.getName()));
					columnDetails.appendChild(e);

					// PK
					e = document.createElement(namespace + "PK");
					e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
					columnDetails.appendChild(e);

					// FK
					e = document.createElement(namespace + "FK");

					// A column also counts as a foreign key when it belongs to an unresolved
					// foreign key of this table.
					String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F" : "";
					e.appendChild(document.createTextNode(fk));
					columnDetails.appendChild(e);

					// M (Mandatory)
					e = document.createElement(namespace + "M");
					// "Y" means mandatory, meaning the column does not allow nulls.
					e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
					columnDetails.appendChild(e);

					// Data Type

					String dataType = "";
					String dataTypeKind = "";
					String domainName = "";

					// The data type text depends on getUse(). Case 0 uses the domain's size and
					// precision, 1 the native type, 2 the distinct type, 3 the structured type
					// (kind "RST" for references), and 4 the collection type. Any other value
					// leaves DataType empty apart from the suffixes.
					switch (column.getUse()) {

					case 0: {
						dataTypeKind = "DOM";
						Domain dom = column.getDomain();
						domainName = dom.getName();
						dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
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
					case 4:
						dataTypeKind = "CT";
						dataType = column.getCollectionType().getName();

						break;
					default:
						break;
					}

					e = document.createElement(namespace + "DataType");

					// Suffixes are appended in a fixed order, for example "NUMBER - AI - ID" when
					// both flags are set.
					String ai = column.isAutoIncrementColumn() ? " - AI" : "";
					String id = column.isIdentityColumn() ? " - ID" : "";

					e.appendChild(document.createTextNode(dataType + ai + id));
					columnDetails.appendChild(e);

					// Formula
					e = document.createElement(namespace + "Formula");
					// The formula and default value are joined by a space and trimmed, so when
					// only one of them is set, the cell holds that text alone.
					e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue())
							.trim()));
					columnDetails.appendChild(e);

					// Security
					String security = "";
					String personalInfo = column.isContainsPII() == null ? "" : column.isContainsPII() ? "Y" : "";
					String sensitiveInfo = column.isContainsSensitiveInformation() == null ? "" : column
							.isContainsSensitiveInformation() ? "Y" : "";
					String maskInfo = column.getMaskingType();

					if (maskInfo == null)
						maskInfo = "";

					security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
					// Empty flags leave a run of two slashes, which is collapsed here. For
					// example, "Y//" becomes "Y", "//MASKED" becomes "MASKED", all empty becomes
					// "", and "Y/Y/MASKED" is kept.
					security = security.replace("//", "");

					e = document.createElement(namespace + "Security");
					e.appendChild(document.createTextNode(security));
					columnDetails.appendChild(e);

					// Column Description
					String columnDescription = "";

					// The same priority applies to columns: a non-empty model comment is used
					// first, otherwise the RDBMS comment.
					if (column.getComment() != null && !column.getComment().equals(""))
						columnDescription = column.getComment();
					else
						columnDescription = column.getCommentInRDBMS();

					if (columnDescription != "" && columnDescription != null) {
						Element columnDescriptionElement = document.createElement(namespace + "ColumnDescription");
						columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
						columnDetails.appendChild(columnDescriptionElement);
					}

					columnsCounter++;
				}
			}

			// INDEXES
			// Index Name, Index State, Index Functional, Index Expression, Index Column Name, Index Column Sort
			if (reportTemplate.isUseTableIndexes()) {
				int indesexCounter = 0;
				Map<String, String> usedNames = new HashMap<String, String>();
				Element indesexCollection = null;

				Iterator itIndexes = table.getKeySet().iterator();

				while (itIndexes.hasNext()) {
					Index index = (Index)itIndexes.next();

					// Indexes backing foreign keys are left out of this section.
					if (!index.isFK()) {

						if (indesexCounter == 0) {
							indesexCollection = document.createElement(namespace + "IndexesCollection");
							rootElement.appendChild(indesexCollection);
						}

						Iterator itIdxColumns = null;

						// An expression index has no column elements, so a single placeholder " "
						// stands in as the column name. This yields exactly one detail row, and
						// because col stays null, that row's sort order is " ".
						if ( index.hasIndexExpression() ) {
							List<String> list = new ArrayList<String>();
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

							Element indexdetails = document.createElement(namespace + "IndexDetails");
							indesexCollection.appendChild(indexdetails);

							// to avoid same index name and state appears more times in report
							String state = index.getIndexState();
							// usedNames maps index name to its full state text. The name and state
							// are printed only on the first detail row of an index, and later
							// column rows of the same index get blank cells. For example, a
							// two-column index "IDX_A" gives rows ("IDX_A", "UK", COL1) and ("",
							// "", COL2).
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

							if (!nameUsed)
								usedNames.put(cName, state);

							e = document.createElement(namespace + "IndexName");
							e.appendChild(document.createTextNode(nameUsed ? "" : index.getName()));
							indexdetails.appendChild(e);

							// The comparison above ran on the full state text before it is
							// shortened here, so usedNames always holds the long form. States
							// other than these three are written as blank.
							if (state.equals("Unique Plain Index"))
								state = "UN";
							else if (state.equals("Unique Constraint"))
								state = "UK";
							else if (state.equals("Primary Constraint"))
								state = "PK";
							else
								state = "";

							e = document.createElement(namespace + "IndexState");
							e.appendChild(document.createTextNode(nameUsed ? "" : state));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexFunctional");
							// A non-empty index expression marks the index as functional.
							e.appendChild(document.createTextNode(!"".equalsIgnoreCase(index.getIndexExpression()) ? "Y" : ""));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexSpatial");
							e.appendChild(document.createTextNode( index.isSpatialIndex() ? "Y" : ""));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexExpression");
							e.appendChild(document.createTextNode(index.getIndexExpression()));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexColumnName");
							e.appendChild(document.createTextNode(colName));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexSortOrder");

							if (col != null)
								e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
							else
								e.appendChild(document.createTextNode(" "));

							indexdetails.appendChild(e);
						}

						indesexCounter++;
					}
				}
			}

			// CONSTRAINTS
			// * Table Level Constraints: Name, Rule
			// * Column Level Constraints: Name, AVT, Value List, Check Constraint, Database Type
			if (reportTemplate.isUseTableConstraints()) {
				int constraintsCounter = 0;
				Element constraintsCollection = null;
				Element tableLevelConstraintsCollection = null;

				Iterator itTConstraints = table.getCheckConstraints().iterator();

				while (itTConstraints.hasNext()) {
					TableLevelConstraint tlConstraint = (TableLevelConstraint)itTConstraints.next();

					if (constraintsCounter == 0) {
						constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
						rootElement.appendChild(constraintsCollection);

						tableLevelConstraintsCollection = document.createElement(namespace
								+ "TableLevelConstraintsCollection");
						constraintsCollection.appendChild(tableLevelConstraintsCollection);
					}

					Element constraintDetails = document.createElement(namespace + "TableLevelConstraintDetails");
					tableLevelConstraintsCollection.appendChild(constraintDetails);

					e = document.createElement(namespace + "TLConstraintType");
					// The "Table Level" label appears only on the first table-level row, and
					// following rows leave the type cell blank.
					e.appendChild(document.createTextNode(constraintsCounter == 0 ? "Table Level" : ""));
					constraintDetails.appendChild(e);

					e = document.createElement(namespace + "TLConstraintName");
					e.appendChild(document.createTextNode(tlConstraint.getName()));
					constraintDetails.appendChild(e);

					Element tlConstraintElement = document.createElement(namespace + "TLConstraintRule");
					tlConstraintElement.appendChild(document.createCDATASection(tlConstraint.getRule()));
					constraintDetails.appendChild(tlConstraintElement);

					constraintsCounter++;
				}

				int columnConstraintsCounter = 0;
				Element columnLevelConstraintsCollection = null;
				Iterator columnsIterator = Arrays.asList(table.getElements()).iterator();

				while (columnsIterator.hasNext()) {
					Column column = (Column)columnsIterator.next();

					// Only columns with at least one of allowed ranges, a value list or a check
					// constraint get a column-level entry.
					if ( (column.getAVTs().size() > 0) || (column.getValueList() != null) || (column.getCheck() != null)) {

						if (constraintsCounter == 0) {
							constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
							rootElement.appendChild(constraintsCollection);
						}

						if (columnConstraintsCounter == 0) {
							columnLevelConstraintsCollection = document
							.createElement(namespace + "ColumnLevelConstraintsCollection");
							constraintsCollection.appendChild(columnLevelConstraintsCollection);
						}

						String constraintName = "";
						CheckConstraint ccConstraint = column.getCheck();

						// A named check constraint is appended to the column name, for example
						// "STATUS" with check "CK_STATUS" gives "STATUS / CK_STATUS". An empty
						// constraint name adds nothing.
						if (ccConstraint != null) {
							constraintName = ccConstraint.getName();

							if (!constraintName.equals(""))
								constraintName = " / " + constraintName;
						}

						Element constraintDetails = document.createElement(namespace + "ConstraintDetails");
						columnLevelConstraintsCollection.appendChild(constraintDetails);

						e = document.createElement(namespace + "ContstraintType");
						// Likewise, "Column Level" appears only on the first column-level row.
						e.appendChild(document.createTextNode(columnConstraintsCounter == 0 ? "Column Level" : ""));
						constraintDetails.appendChild(e);

						e = document.createElement(namespace + "ALCConstraintName");
						e.appendChild(document.createTextNode(column.getName() + constraintName));
						constraintDetails.appendChild(e);

						Element rangesCollection = null;
						Iterator itRanges = column.getAVTs().iterator();
						int rgCounter = 0;

						while (itRanges.hasNext()) {
							AVT avt = (AVT)itRanges.next();

							if (rgCounter == 0) {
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
						}

						Element vlCollection = null;
						int vlCounter = 0;

						if (column.getValueList() != null) {
							Iterator itVL = column.getValueIterator();

							while (itVL.hasNext()) {
								Object key = itVL.next();
								// The description is looked up by the same key the value iterator
								// returns, and the key's toString() is written as the value.
								String value = (String)column.getValueList().getValuesDescriptionMap().get(key);

								if (vlCounter == 0) {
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
							}
						}

						if (ccConstraint != null) {
							Element ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
							constraintDetails.appendChild(ccCollection);

							// Generic Constraint
							String generic = ccConstraint.getGenericConstraint();

							// The generic text is written first with the label "Generic
							// Constraint", skipped when blank, followed by each database-specific
							// implementation that is non-blank.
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

							// Database specific
							Object[] types = ccConstraint.getTypes();

							// Each entry of types is cast to RDBMSType. A null entry still gets
							// its implementation looked up and is written with an empty
							// DatabaseType.
							for (int i = 0; i < types.length; i++) {
								RDBMSType rdbmsType = (RDBMSType)types[i];
								String text = ccConstraint.getImplementationFor(rdbmsType);

								if ((text != null) && (!text.trim().equalsIgnoreCase(""))) {
									Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
									ccCollection.appendChild(ccDetails);

									Element ccText = document.createElement(namespace + "CheckConstraintText");
									ccText.appendChild(document.createCDATASection(text));
									ccDetails.appendChild(ccText);

									e = document.createElement(namespace + "DatabaseType");
									e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType
											.getName() : ""));
									ccDetails.appendChild(e);
								}
							}
						}

						columnConstraintsCounter++;
					}
				}
			}

			// FOREIGN KEYS (REFERENCE TO)
			if (reportTemplate.isUseTableFKReferringTo()) {
				processFKeysReferTo(table, document, e, namespace);
			}

			// FOREIGN KEYS (REFERENCED FROM)
			if (reportTemplate.isUseTableFKReferredFrom()) {
				processFKeysReferTo(table, document, e, namespace);
			}
		} catch (ParserConfigurationException e) {
			LOGGER.error("Exception during single table report generation " + e);
		} catch (Exception e) {
			LOGGER.error("Exception during single table report generation " + e.getMessage(), e);
			return null;
		}

		return document;
	}

}
