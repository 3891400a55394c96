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
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CLIReportsGenerator {
    /**
     * hh is the 12-hour clock and the pattern has no AM/PM marker, so 14:05:09 prints as 02:05:09.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
    private Design design;
    private String reportCaption = "";
    private List currentObjectsList;
    private Settings settings;
    private Boolean addTables;
    private Boolean addViews;
    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);

    /**
     * Orders report entries by name. A SearchResultObject is ordered by the name of the object it
     * wraps, which must be a ModelIDObject. Any other type sorts as the empty string, ahead of
     * every non-empty name.
     */
    private class ObjectsComparator implements Comparator {
        @Override
        public int compare(Object one, Object two) {
            String s1 = "";
            String s2 = "";
            if (one instanceof DesignObject) {
                s1 = ((DesignObject) one).getName();
            } else if (one instanceof SearchResultObject) {
                s1 = ((ModelIDObject) ((SearchResultObject) one).getObj()).getName();
            }
            if (two instanceof DesignObject) {
                s2 = ((DesignObject) two).getName();
            } else if (two instanceof SearchResultObject) {
                s2 = ((ModelIDObject) ((SearchResultObject) two).getObj()).getName();
            }
            return s1.compareTo(s2);
        }

    }

    /**
     * Builds the DOM for the tables and views report. Objects come from the given list or, when
     * that list is empty, from every table and view in model. Which sections each object gets
     * follows the template flags. Returns null when any step throws. design and settings must be
     * set beforehand.
     */
    private Document gatherAllTablesAndViewsData(DesignPart model, StandardReportTemplate reportTemplate,
            List tablesAndViews) {

        Document document = null;

        try {

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://reports.example/datamodeler/reports/tablesandviews",
                    "osdmAllTablesAndViews:TablesAndViews");
            document.appendChild(rootElement);

            // Child elements are created without namespace awareness and carry the prefix as part
            // of their plain names. This prefix must stay equal to the one in the root element's
            // qualified name.
            String namespace = "osdmAllTablesAndViews:";

            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);

            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            // Written as the literal "true" or "false".
            usePageBreaks.appendChild(document.createTextNode((settings.isUsePageBreaksInReports()) ? "true" : "false"));
            rootElement.appendChild(usePageBreaks);

            Element e = null;

            // The design and model headers are written only with a model, and design must be set
            // whenever model is non-null. The version date is the time of generation.
            if (model != null) {
                e = document.createElement(namespace + "DesignName");
                e.appendChild(document.createTextNode(design.getName()));
                rootElement.appendChild(e);
                e = document.createElement(namespace + "VersionDate");
                e.appendChild(document.createTextNode(dateFormat.format(new Date())));
                rootElement.appendChild(e);

                String designComment = design.getComment();
                if (designComment != "" && designComment != null) {
                    Element versionCommentElement = document.createElement(namespace + "VersionComment");
                    versionCommentElement.appendChild(document.createCDATASection(designComment));
                    rootElement.appendChild(versionCommentElement);
                }

                e = document.createElement(namespace + "ModelName");
                e.appendChild(document.createTextNode(model.getName()));
                rootElement.appendChild(e);
            }

            Element tablesCollection = document.createElement(namespace + "TablesCollection");
            rootElement.appendChild(tablesCollection);
            Element viewsCollection = document.createElement(namespace + "TablesViewsCollection");
            rootElement.appendChild(viewsCollection);

            List currentObjectsList = new ArrayList();
            // A non-empty tablesAndViews is reported as given, and model is not read for objects.
            // An empty one needs model to be a non-null RelationalDesign; otherwise the cast or
            // call throws and the catch below returns null. tablesAndViews itself must not be
            // null.
            if (tablesAndViews.size() != 0) {
                currentObjectsList = tablesAndViews;
            } else {
                // Create the objects list
                Iterator tableSetIterator = ((RelationalDesign) model).getTableSet().iterator();
                while (tableSetIterator.hasNext()) {
                    currentObjectsList.add(tableSetIterator.next());
                }

                tableSetIterator = ((RelationalDesign) model).getTableViewSet().iterator();
                while (tableSetIterator.hasNext()) {
                    currentObjectsList.add(tableSetIterator.next());
                }
            }
            // When the caller passed a non-empty list, that same list is sorted in place. Ordering
            // uses String.compareTo on names, which is case-sensitive, so "Zeta" sorts before
            // "alpha".
            Collections.sort(currentObjectsList, new ObjectsComparator());

            Iterator it = currentObjectsList.iterator();
            while (it.hasNext()) {
                Object dObj = it.next();
                // addTables and addViews are Boolean objects unboxed here, so they must be set
                // before the call; a null throws once a matching object reaches this test, and the
                // method then returns null. Entries that are neither Table nor TableView,
                // including SearchResultObject wrappers, add nothing to the document.
                if (dObj instanceof Table && addTables) {
                    Table table = (Table) dObj;
                    Element tableDetails = document.createElement(namespace + "TableDetails");

                    tablesCollection.appendChild(tableDetails);

                    e = document.createElement(namespace + "TableName");
                    e.appendChild(document.createTextNode(table.getLongName()));
                    tableDetails.appendChild(e);

                    e = document.createElement(namespace + "EncodedTableName");
                    e.appendChild(document.createTextNode(table.getShortObjectID()));
                    tableDetails.appendChild(e);

                    e = document.createElement(namespace + "ObjectTypeName");
                    // ObjectTypeName is empty for tables not based on a structured type.
                    e.appendChild(document.createTextNode(table.getBasedOnStructuredType() != null ? table
                            .getBasedOnStructuredType().getName() : ""));
                    tableDetails.appendChild(e);

                    String description = "";
                    // The model comment wins. The RDBMS comment is used only when the model
                    // comment is null or empty.
                    if ((table.getComment() != null) && (!table.getComment().equals(""))) {
                        description = table.getComment();
                    } else {
                        description = table.getCommentInRDBMS();
                    }

                    if (description != "" && description != null) {
                        Element descriptionElement = document.createElement(namespace + "Description");
                        descriptionElement.appendChild(document.createCDATASection(description));
                        tableDetails.appendChild(descriptionElement);
                    }

                    e = document.createElement(namespace + "MVPrebuilt");
                    // MVPrebuilt is "Yes" or empty, never "No".
                    e.appendChild(document.createTextNode(table.isOnPrebuiltTable() ? "Yes" : ""));
                    tableDetails.appendChild(e);

                    // MVQuery is omitted entirely when no user SQL is set.
                    if (table.getUserDefinedSQL() != null) {
                        e = document.createElement(namespace + "MVQuery");
                        e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
                        tableDetails.appendChild(e);
                    }

                    if (reportTemplate.isUseTableColumns()) {

                        int columnsCounter = 0;
                        Element columnsCollection = null;

                        for (Iterator itColumns = Arrays.asList(table.getElements()).iterator(); itColumns.hasNext();) {
                            Column column = (Column) itColumns.next();
                            // Collections are created lazily on the first item, so a table with no
                            // columns gets no ColumnsCollection element. The same pattern holds
                            // for indexes, constraints, ranges, value lists and column comments
                            // below.
                            if (columnsCounter == 0) {
                                columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                tableDetails.appendChild(columnsCollection);
                            }

                            Element columnDetails = document.createElement(namespace + "ColumnDetails");
                            columnsCollection.appendChild(columnDetails);

                            e = document.createElement(namespace + "Sequence");
                            // Sequence is the 1-based position in the column container, so the
                            // third column prints "3".
                            e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1)
                                    .toString()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "ColumnName");
                            e.appendChild(document.createTextNode(column.getName()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "PK");
                            e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "FK");
                            // A column that belongs to an FK not yet resolved against this table
                            // is flagged as well.
                            String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F" : "";
                            e.appendChild(document.createTextNode(fk));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "M");
                            // M marks mandatory columns: "Y" when nulls are not allowed, empty
                            // otherwise.
                            e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                            columnDetails.appendChild(e);

                            String dataType = "";
                            String domainName = "";
                            // 0 domain, 1 native type, 2 distinct type, 3 structured type, 4 collection type
                            switch (column.getUse()) {
                            case 0:
                                Domain dom = column.getDomain();
                                domainName = dom.getName();
                                dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                                domainName = domainName.replace("Unknown", "");
                                domainName = domainName.replace("unknown", "");
                                domainName = domainName.replace("UNKNOWN", "");
                                break;
                            case 1:
                                dataType = column.getNativeDataType();
                                break;
                            case 2:
                                dataType = column.getDistinctType().getName();
                                break;
                            case 3:
                                dataType = column.getStructuredType().getName();
                                break;
                            case 4:
                                dataType = column.getCollectionType().getName();
                                break;
                            }

                            // dataType stays empty for any use value outside 0 to 4.
                            e = document.createElement(namespace + "DataType");

                            // The suffixes stack in this order, so a column that is both prints
                            // for example "NUMBER - AI - ID".
                            String ai = column.isAutoIncrementColumn() ? " - AI" : "";
                            String id = column.isIdentityColumn() ? " - ID" : "";

                            e.appendChild(document.createTextNode(dataType + ai + id));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "Formula");
                            // Formula and default are joined by one space and then trimmed, so a
                            // column with only a default of 0 prints "0" with no leading space.
                            e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue()).trim()));
                            columnDetails.appendChild(e);

                            String security = "";
                            String personalInfo = (column.isContainsPII() == null) ? "" : column
                                    .isContainsPII().booleanValue() ? "Y" : "";
                            String sensitiveInfo = (column.isContainsSensitiveInformation() == null) ? "" : column
                                    .isContainsSensitiveInformation().booleanValue() ? "Y" : "";
                            String maskInfo = column.getMaskingType();
                            if (maskInfo == null) {
                                maskInfo = "";
                            }
                            // Each part is empty unless set, and removing the slash pair lets a
                            // column with no flags print nothing. Example: all parts empty gives
                            // "//" and then ""; PII only gives "Y//" and then "Y".
                            security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
                            security = security.replace("//", "");

                            e = document.createElement(namespace + "Security");
                            e.appendChild(document.createTextNode(security));
                            columnDetails.appendChild(e);

                            String columnDescription = "";
                            if ((column.getComment() != null) && (!column.getComment().equals(""))) {
                                columnDescription = column.getComment();
                            } else {
                                columnDescription = column.getCommentInRDBMS();
                            }

                            if (columnDescription != "" && columnDescription != null) {
                                Element columnDescriptionElement = document.createElement(namespace + "ColumnDescription");
                                columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
                                columnDetails.appendChild(columnDescriptionElement);
                            }

                            columnsCounter++;
                        }
                    }

                    if (reportTemplate.isUseTableIndexes()) {

                        int indesexCounter = 0;
                        Map usedNames = new HashMap();
                        Element indesexCollection = null;

                        // The key set also holds FK entries, which are skipped and not counted.
                        for (Iterator itIndexes = table.getKeySet().iterator(); itIndexes.hasNext();) {
                            Index index = (Index) itIndexes.next();

                            if (!index.isFK()) {
                                if (indesexCounter == 0) {
                                    indesexCollection = document.createElement(namespace + "IndexesCollection");
                                    tableDetails.appendChild(indesexCollection);
                                }

                                Iterator itIdxColumns = null;
                                // An expression-based index has no column list, so a single " "
                                // placeholder stands in. That yields exactly one IndexDetails row,
                                // with " " as the column name and as the sort order.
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
                                        col = (Column) obj;
                                        colName = col.getName();
                                    } else {
                                        colName = obj.toString();
                                    }

                                    Element indexdetails = document.createElement(namespace + "IndexDetails");
                                    indesexCollection.appendChild(indexdetails);

                                    String state = index.getIndexState();
                                    // Rows of one multi-column index share its name, so only the
                                    // first row shows the index name and state, and later rows
                                    // leave both blank. usedNames maps name to raw state for the
                                    // current table only, and a hit needs both to match. Example:
                                    // index EMP_IX on columns A and B gives row A with "EMP_IX"
                                    // and row B with "".
                                    boolean nameUsed = false;

                                    String cName = index.getName();
                                    Iterator itNames = usedNames.entrySet().iterator();
                                    while (itNames.hasNext()) {
                                        Map.Entry pair = (Map.Entry) itNames.next();
                                        String name = (String) pair.getKey();
                                        String st = (String) pair.getValue();

                                        if (name.equals(cName) && st.equals(state)) {
                                            nameUsed = true;
                                            break;
                                        }
                                    }
                                    if (!nameUsed) {
                                        usedNames.put(cName, state);
                                    }

                                    e = document.createElement(namespace + "IndexName");
                                    e.appendChild(document.createTextNode(nameUsed ? "" : index.getName()));
                                    indexdetails.appendChild(e);

                                    // The raw state is stored in usedNames above before it is
                                    // shortened here, so the duplicate check compares the full
                                    // state strings. Only these three states map to UN, UK and PK;
                                    // any other state prints as empty.
                                    if (state.equals("Unique Plain Index")) {
                                        state = "UN";
                                    } else if (state.equals("Unique Constraint")) {
                                        state = "UK";
                                    } else if (state.equals("Primary Constraint")) {
                                        state = "PK";
                                    } else {
                                        state = "";
                                    }

                                    e = document.createElement(namespace + "IndexState");
                                    e.appendChild(document.createTextNode(nameUsed ? "" : state));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexFunctional");
                                    e.appendChild(document.createTextNode("".equalsIgnoreCase(index.getIndexExpression()) ? "" : "Y"));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexSpatial");
                                    e.appendChild(document.createTextNode(index.isSpatialIndex() ? "Y" : ""));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexExpression");
                                    e.appendChild(document.createTextNode(index.getIndexExpression()));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexColumnName");
                                    e.appendChild(document.createTextNode(colName));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexSortOrder");
                                    if (col != null) {
                                        e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
                                    } else {
                                        e.appendChild(document.createTextNode(" "));
                                    }
                                    indexdetails.appendChild(e);

                                }
                                // Counted once per index, not per row, so the collection is
                                // created only for the first non-FK index.
                                indesexCounter++;
                            }
                        }
                    }

                    if (reportTemplate.isUseTableConstraints()) {

                        int constraintsCounter = 0;
                        Element constraintsCollection = null;
                        Element tableLevelConstraintsCollection = null;

                        // Table-level check constraints are written first, so when any exist they
                        // create the shared ConstraintsCollection.
                        for (Iterator itTConstraints = table.getCheckConstraints().iterator(); itTConstraints.hasNext();) {
                            TableLevelConstraint tlConstraint = (TableLevelConstraint) itTConstraints.next();

                            if (constraintsCounter == 0) {
                                constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
                                tableDetails.appendChild(constraintsCollection);

                                tableLevelConstraintsCollection = document.createElement(namespace + "TableLevelConstraintsCollection");
                                constraintsCollection.appendChild(tableLevelConstraintsCollection);
                            }

                            Element constraintDetails = document.createElement(namespace + "TableLevelConstraintDetails");
                            tableLevelConstraintsCollection.appendChild(constraintDetails);

                            e = document.createElement(namespace + "TLConstraintType");
                            // The type label is written only on the first row and heads the group
                            // of rows that follow.
                            e.appendChild(document.createTextNode((constraintsCounter == 0) ? "Table Level" : ""));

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

                        for (Iterator columnsIterator = Arrays.asList(table.getElements()).iterator(); columnsIterator.hasNext();) {
                            Column column = (Column) columnsIterator.next();

                            // A column gets a row only when it has ranges, a value list or a check
                            // constraint.
                            if (column.getAVTs().size() > 0 || column.getValueList() != null || column.getCheck() != null) {

                                // constraintsCounter counts only table-level rows, so a non-zero
                                // value means the ConstraintsCollection from that part is reused.
                                if (constraintsCounter == 0) {
                                    constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
                                    tableDetails.appendChild(constraintsCollection);
                                }
                                if (columnConstraintsCounter == 0) {
                                    columnLevelConstraintsCollection = document.createElement(namespace + "ColumnLevelConstraintsCollection");
                                    constraintsCollection.appendChild(columnLevelConstraintsCollection);
                                }

                                String constraintName = "";
                                CheckConstraint ccConstraint = column.getCheck();
                                if (ccConstraint != null) {
                                    constraintName = ccConstraint.getName();
                                    // A named check is appended after the column name. Example:
                                    // column SAL with check CK_SAL prints "SAL / CK_SAL", and an
                                    // unnamed check leaves just "SAL".
                                    if (!constraintName.equals("")) {
                                        constraintName = " / " + constraintName;
                                    }
                                }

                                Element constraintDetails = document.createElement(namespace + "ConstraintDetails");
                                columnLevelConstraintsCollection.appendChild(constraintDetails);

                                e = document.createElement(namespace + "ContstraintType");
                                // As with table-level rows, only the first column row carries the
                                // "Column Level" label.
                                e
                                        .appendChild(document.createTextNode((columnConstraintsCounter == 0) ? "Column Level"
                                                : ""));
                                constraintDetails.appendChild(e);

                                e = document.createElement(namespace + "ALCConstraintName");
                                e.appendChild(document.createTextNode(column.getName() + constraintName));
                                constraintDetails.appendChild(e);

                                Element rangesCollection = null;

                                int rgCounter = 0;
                                // rgCounter advances in the loop header, so it is 0 only for the
                                // first range.
                                for (Iterator itRanges = column.getAVTs().iterator(); itRanges.hasNext(); rgCounter++) {
                                    AVT avt = (AVT) itRanges.next();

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
                                }

                                Element vlCollection = null;
                                int vlCounter = 0;
                                if (column.getValueList() != null) {
                                    Iterator itVL = column.getValueIterator();

                                    while (itVL.hasNext()) {
                                        Object key = itVL.next();
                                        // Each key's description comes from the value list's map,
                                        // and the key itself is printed through toString.
                                        String value = (String) column.getValueList().getValuesDescriptionMap().get(key);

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

                                    // This collection is appended whenever a check constraint
                                    // exists, even when no detail row follows.
                                    Element ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
                                    constraintDetails.appendChild(ccCollection);

                                    String generic = ccConstraint.getGenericConstraint();
                                    // Blank generic text gets no row. Non-blank text is labelled
                                    // "Generic Constraint" in place of a database type.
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

                                    // One row per database type whose implementation text is
                                    // non-blank; types with null or blank text are skipped.
                                    Object[] types = ccConstraint.getTypes();
                                    for (int i = 0; i < types.length; i++) {
                                        RDBMSType rdbmsType = (RDBMSType) types[i];
                                        String text = ccConstraint.getImplementationFor(rdbmsType);

                                        if (text != null && !text.trim().equalsIgnoreCase("")) {

                                            Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                            ccCollection.appendChild(ccDetails);

                                            Element ccText = document.createElement(namespace + "CheckConstraintText");
                                            ccText.appendChild(document.createCDATASection(text));
                                            ccDetails.appendChild(ccText);

                                            e = document.createElement(namespace + "DatabaseType");
                                            e.appendChild(document.createTextNode((rdbmsType != null) ? rdbmsType.getName()
                                                    : ""));
                                            ccDetails.appendChild(e);
                                        }
                                    }

                                }

                                columnConstraintsCounter++;
                            }
                        }
                    }

                    if (reportTemplate.isUseTableFKReferringTo()) {
                        processFKeysReferTo(table, document, tableDetails, namespace);
                    }

                    if (reportTemplate.isUseTableFKReferredFrom()) {
                        processFKeysReferFrom(table, document, tableDetails, namespace);
                    }
                } else {
                    if (dObj instanceof TableView && addViews) {
                        TableView view = (TableView) dObj;
                        Element tableDetails = document.createElement(namespace + "TableViewDetails");

                        viewsCollection.appendChild(tableDetails);

                        e = document.createElement(namespace + "ViewName");
                        e.appendChild(document.createTextNode(view.getLongName()));
                        tableDetails.appendChild(e);

                        e = document.createElement(namespace + "EncodedViewName");
                        e.appendChild(document.createTextNode(view.getShortObjectID()));
                        tableDetails.appendChild(e);

                        // The view's SQL is included only when the setting asks for it.
                        if (settings.isIncludeSelectStatementInViewReport()) {
                            e = document.createElement(namespace + "SelectStatement");
                            e.appendChild(document.createCDATASection(view.getUserDefinedSQL()));
                            tableDetails.appendChild(e);
                        }

                        if (view.isBST()) {
                            e = document.createElement(namespace + "StructuredTypeName");
                            e.appendChild(document.createTextNode(view.getBasedOnStructuredTypeName()));
                            rootElement.appendChild(e);
                        }

                        if (reportTemplate.isUseTableColumns()) {

                            int columnsCounter = 0;
                            Element columnsCollection = null;

                            // View columns are numbered by iteration order starting at 1, not by
                            // container index.
                            int seq = 0;
                            for (Iterator itColumns = Arrays.asList(view.getElements()).iterator(); itColumns.hasNext();) {
                                seq++;
                                ColumnView column = (ColumnView) itColumns.next();

                                if (columnsCounter == 0) {
                                    columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                    tableDetails.appendChild(columnsCollection);
                                }

                                Element columnDetails = document.createElement(namespace + "ColumnDetails");
                                columnsCollection.appendChild(columnDetails);

                                e = document.createElement(namespace + "Sequence");
                                e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "ColumnName");
                                e.appendChild(document.createTextNode(column.getName()));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "PK");
                                e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "FK");
                                String fk = column.isFKElement() || column.isPartOfUnresolvedFK(view) ? "F" : "";
                                e.appendChild(document.createTextNode(fk));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "M");
                                e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "DataType");
                                e.appendChild(document.createTextNode(column.getDataTypeString()));
                                columnDetails.appendChild(e);

                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "PreferredAbbreviation");
                                e.appendChild(document.createTextNode(column.getAbbreviation()));
                                columnDetails.appendChild(e);

                                columnsCounter++;
                            }
                        }

                        if (reportTemplate.isUseTableColumnsComments()) {
                            int columnsCommentsCounter = 0;
                            Element columnsCommentsCollection = null;

                            for (Iterator itColumns = Arrays.asList(view.getElements()).iterator(); itColumns.hasNext();) {
                                ColumnView column = (ColumnView) itColumns.next();

                                String columnDescription = "";

                                if ((column.getComment() != null) && (!column.getComment().equals(""))) {
                                    columnDescription = column.getComment();
                                } else {
                                    columnDescription = column.getCommentInRDBMS();
                                }

                                String columnNotes = column.getNotes();

                                // A comments row is written only when the column has a description
                                // or notes; columns with neither are skipped.
                                if ((columnDescription != null && !columnDescription.equals(""))
                                        || (columnNotes != null && !columnNotes.equals(""))) {

                                    if (columnsCommentsCounter == 0) {
                                        columnsCommentsCollection = document.createElement(namespace + "ColumnsCommentsCollection");
                                        tableDetails.appendChild(columnsCommentsCollection);
                                    }
                                    Element columnCommentsDetails = document.createElement(namespace + "ColumnCommentsDetails");
                                    columnsCommentsCollection.appendChild(columnCommentsDetails);

                                    e = document.createElement(namespace + "ColumnCommentsSequence");
                                    // Numbered by container index plus one, so the number matches
                                    // the column's position even though columns without comments
                                    // get no row.
                                    e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1)
                                            .toString()));
                                    columnCommentsDetails.appendChild(e);

                                    e = document.createElement(namespace + "ColumnCommentsName");
                                    e.appendChild(document.createTextNode(column.getName()));
                                    columnCommentsDetails.appendChild(e);

                                    if (columnDescription != "" && columnDescription != null) {
                                        Element columnDescriptionElement = document.createElement(namespace + "ColumnDescription");
                                        columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
                                        columnCommentsDetails.appendChild(columnDescriptionElement);
                                    }

                                    if (columnNotes != "" && columnNotes != null) {
                                        Element columnNotesElement = document.createElement(namespace + "ColumnNotes");
                                        columnNotesElement.appendChild(document.createCDATASection(columnNotes));
                                        columnCommentsDetails.appendChild(columnNotesElement);
                                    }

                                    columnsCommentsCounter++;
                                }

                            }
                        }

                        if (reportTemplate.isUseTableFKReferringTo()) {
                            processFKeysReferTo(view, document, tableDetails, namespace);
                        }

                        if (reportTemplate.isUseTableFKReferredFrom()) {
                            processFKeysReferFrom(view, document, tableDetails, namespace);
                        }

                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // Only newDocumentBuilder throws this, before document is assigned, so this path also
            // returns null.
            LOGGER.error("Exception during all tables and views report generation " + e);
        } catch (Exception e) {
            // Any other failure drops the partly built document and returns null. The error is
            // logged with its stack trace.
            LOGGER.error("Exception during all tables and views report generation " + e.getMessage(), e);
            return null;
        }

        return document;

    }

}
