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
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsGenerator {       
    
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
    private Design design;
    /**
     * The caption starts as "", so the ReportCaption element always gets a text node.
     */
    private String reportCaption = "";
    private Settings settings;
    private Boolean addTables;
    private Boolean addViews;
    
    private static final Logger LOGGER = new Logger(ReportsGenerator.class);
    
    /**
     * Orders design objects by name. Anything that is not a DesignObject compares as "", so it
     * sorts ahead of every non-empty name and ties with other such entries.
     */
    private class ObjectsComparator implements Comparator {
        @Override
        public int compare(Object one, Object two) {
            String s1 = "";
            String s2 = "";
            if (one instanceof DesignObject) {
                s1 = ((DesignObject) one).getName();
            }
            if (two instanceof DesignObject) {
                s2 = ((DesignObject) two).getName();
            }
            return s1.compareTo(s2);
        }
    }
    
    /**
     * Builds the DOM for the tables-and-views report. An empty tablesAndViews means every table
     * and view of model, which must then be a RelationalDesign. A non-empty list is used as given,
     * and model may be null; the design and model header elements are then left out. Any failure
     * is logged and null is returned.
     */
    private Document gatherAllTablesAndViewsData(DesignPart model, StandardReportTemplate reportTemplate, List tablesAndViews) {
        Document document = null;
        try {
            // create document
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tablesandviews", "osdmAllTablesAndViews:TablesAndViews");
            document.appendChild(rootElement);

            // Children are built with createElement and carry the prefix only as literal text in
            // their names, so this string must match the prefix given to the root element above.
            String namespace = "osdmAllTablesAndViews:";
            
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            
            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);
            
            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true" : "false"));
            rootElement.appendChild(usePageBreaks);
            
            Element e = null;
            Iterator descriptionNotesIterator = null;
            
                // The design and model header is written only when a model is given; the design
                // field is read here as well.
                if(model != null){
                e = document.createElement(namespace + "DesignName");
                e.appendChild(document.createTextNode(design.getName()));
                rootElement.appendChild(e);
                
                e = document.createElement(namespace + "VersionDate");
                // The version date is the time this report is generated, not a value stored in the
                // design.
                e.appendChild(document.createTextNode(dateFormat.format(new Date())));
                rootElement.appendChild(e);
                
                 
                String designComment = design.getComment();
                if (designComment != "" && designComment != null) {
                    Element versionCommentElement = document.createElement(namespace + "VersionComment");
                    // CDATA keeps the comment text as written, so characters such as < and & in it
                    // need no escaping.
                    versionCommentElement.appendChild(document.createCDATASection(designComment));
                    rootElement.appendChild(versionCommentElement);
                }
                
                e = document.createElement(namespace + "ModelName");
                e.appendChild(document.createTextNode(model.getName()));
                rootElement.appendChild(e);
            }
            
            // Both collections are always written, even when empty or when tables or views are
            // switched off. Views go under TablesViewsCollection.
            Element tablesCollection = document.createElement(namespace + "TablesCollection");
            rootElement.appendChild(tablesCollection);
            
            Element viewsCollection = document.createElement(namespace + "TablesViewsCollection");
            rootElement.appendChild(viewsCollection);
                        
         
            List currentObjectsList = new ArrayList();
            // An empty list selects the whole model: its tables first, then its views. The sort
            // below then merges them by name.
            if (tablesAndViews.size() != 0) {
                 currentObjectsList = tablesAndViews;
            } else {
                // process all tables and views of the relational model
                Iterator it0 = ((RelationalDesign) model).getTableSet().iterator();
                while (it0.hasNext()) {
                    currentObjectsList.add(it0.next());
                }

                it0 = ((RelationalDesign) model).getTableViewSet().iterator();
                while (it0.hasNext()) {
                    currentObjectsList.add(it0.next());
                }
            }
            
            // Ordering is by name via compareTo, so it is case-sensitive and uppercase names sort
            // before lowercase ones. When the caller passes a non-empty list, that list itself is
            // sorted in place. An unmodifiable list makes the sort throw, and the method then
            // returns null.
            Collections.sort(currentObjectsList, new ObjectsComparator());
            
            Iterator it = currentObjectsList.iterator();

            while (it.hasNext()) {
                Object dObj = it.next();
                // addTables and addViews are unboxed here, so each must be set before this runs. A
                // null one throws once an object of its kind is reached, and the catch then
                // returns null. Objects of neither kind, or of a kind switched off, produce no
                // output.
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
                    e.appendChild(document.createTextNode(table.getBasedOnStructuredType() != null ? table.getBasedOnStructuredType().getName() : ""));
                    tableDetails.appendChild(e);

                    String description = "";
                    // The model comment wins. Only when it is null or empty does the comment held
                    // in the RDBMS take its place.
                    if (table.getComment() != null && !table.getComment().equals("")) {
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
                    // The element is always written; it holds "Yes" only when isOnPrebuiltTable is
                    // true.
                    e.appendChild(document.createTextNode(table.isOnPrebuiltTable()?"Yes":""));
                    tableDetails.appendChild(e);
                    
                    // MVQuery is written only when user-defined SQL exists. It goes into CDATA, so
                    // the SQL text needs no escaping.
                    if(table.getUserDefinedSQL() != null) {
                        e = document.createElement(namespace + "MVQuery");
                        e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
                        tableDetails.appendChild(e);
                    }

                    //
                    // columns - START
                    //

                    if (reportTemplate.isUseTableColumns()) {
                        // The counter only decides whether the ColumnsCollection exists yet. It is
                        // created with the first column, so a table without columns gets no
                        // ColumnsCollection at all.
                        int columnsCounter = 0;
                        Element columnsCollection = null;
                        // Every element of the table is cast to Column; anything else throws, and
                        // the whole report comes back null.
                        Iterator itColumns = Arrays.asList(table.getElements()).iterator();
                        while (itColumns.hasNext()) {
                            Column column = (Column) itColumns.next();

                            // columns container
                            if (columnsCounter == 0) {
                                columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                tableDetails.appendChild(columnsCollection);
                            }

                            Element columnDetails = document.createElement(namespace + "ColumnDetails");
                            columnsCollection.appendChild(columnDetails);
                            
                            e = document.createElement(namespace + "Sequence");
                            // This is the column's 1-based position within its container; index 0
                            // becomes "1".
                            e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1).toString()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "ColumnName");
                            e.appendChild(document.createTextNode(column.getName()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "PK");
                            e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "FK");
                            // A column also counts as a foreign key when it belongs to an
                            // unresolved foreign key of this table.
                            String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F" : "";
                            e.appendChild(document.createTextNode(fk));
                            columnDetails.appendChild(e);
                            
                            e = document.createElement(namespace + "M");
                            // M holds "Y" when nulls are not allowed; nullable columns get an
                            // empty value.
                            e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                            columnDetails.appendChild(e);
                            
                            String dataType = "";
                            String dataTypeKind = "";
                            String domainName = "";
                            // kind of data type the column uses
                            switch (column.getUse()) {
                                case 0:
                                    dataTypeKind = "DOM";
                                    Domain dom = column.getDomain();
                                    domainName = dom.getName();
                                    // The domain is passed with its logical type name to
                                    // getSizePrecisionScale to form the type text.
                                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                                    // Only these three exact casings of "Unknown" are removed,
                                    // wherever they occur in the name; mixed casings such as
                                    // "UNKnown" stay.
                                    domainName = domainName.replace("Unknown", "");
                                    domainName = domainName.replace("unknown", "");
                                    domainName = domainName.replace("UNKNOWN", "");
                                    break;
                                case 1:
                                    dataTypeKind = "LT";
                                    dataType = column.getNativeDataType();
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
                            }
                            

                            e = document.createElement(namespace + "DataType");
                            // Suffixes are appended in this order. "NUMBER" on an identity column
                            // that is not auto-increment becomes "NUMBER - ID", and with both
                            // flags it becomes "NUMBER - AI - ID".
                            String ai = column.isAutoIncrementColumn() ? " - AI" : "";
                            String id = column.isIdentityColumn() ? " - ID" : "";
                            e.appendChild(document.createTextNode(dataType + ai + id));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "Formula");
                            // Formula and default value are joined by a space and then trimmed, so
                            // when one is empty no stray space remains; "" and "0" give "0".
                            e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue()).trim()));
                            columnDetails.appendChild(e);

                            String security = "";

                            // These flags are Boolean objects. Null and false both give "", and
                            // only true gives "Y".
                            String personalInfo = column.isContainsPII() == null ? "" : (column.isContainsPII() ? "Y" : "");
                            String sensitiveInfo = column.isContainsSensitiveInformation() == null ? "" : (column.isContainsSensitiveInformation() ? "Y" : "");
                            String maskInfo = column.getMaskingType();
                            if (maskInfo == null) {
                                maskInfo = "";
                            }
                            // Fields are joined as PII/sensitive/masking and every "//" is then
                            // removed. "Y/Y/FULL" stays as it is, "//FULL" becomes "FULL", and
                            // "//", with all three empty, becomes "".
                            security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
                            security = security.replace("//", "");
                            e = document.createElement(namespace + "Security");
                            e.appendChild(document.createTextNode(security));
                            columnDetails.appendChild(e);

                            String columnDescription = "";
                            // This uses the same fallback as the table description: the model
                            // comment first, then the RDBMS comment when the model comment is null
                            // or empty.
                            if (column.getComment() != null && !column.getComment().equals("")) {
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

                    //
                    // columns - END
                    //
                    //
                    // indexes - START
                    //

                    if (reportTemplate.isUseTableIndexes()) {

                        int indesexCounter = 0;
                        Map usedNames = new HashMap();
                        Element indesexCollection = null;
                        Iterator itIndexes = table.getKeySet().iterator();
                        
                        while (itIndexes.hasNext()) {
                            Index index = (Index) itIndexes.next();
                            // Foreign key indexes are left out. The counter counts written
                            // indexes, not their rows, and the IndexesCollection appears only with
                            // the first of them.
                            if(!index.isFK()){
                           

                                // indexes container
                                if (indesexCounter == 0) {
                                    indesexCollection = document.createElement(namespace + "IndexesCollection");
                                    tableDetails.appendChild(indesexCollection);
                                }

                                Iterator itIdxColumns = null;
                                // An expression index has no column list, so a single " " entry is
                                // used instead and exactly one detail row is written, with " " as
                                // the column name and the sort order.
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

                                    // Only the first row written for an index carries its name and
                                    // state; later rows for the same index (one per further
                                    // column) leave both blank. The map is per table, keyed by
                                    // index name with its state as value, so a name seen again
                                    // with a different state is shown again and replaces the
                                    // stored state. For example, an index IDX_A over columns A and
                                    // B gives "IDX_A"/"UN" and then ""/"".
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

                                    // Index states map to short codes: Unique Plain Index to UN,
                                    // Unique Constraint to UK and Primary Constraint to PK. Every
                                    // other state is written as "".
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
                                    // An index is marked functional when its expression text is
                                    // not empty.
                                    e.appendChild(document.createTextNode(!("".equalsIgnoreCase(index.getIndexExpression())) ? "Y" : ""));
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
                                    // Only a real column has a sort order; the " " entry for an
                                    // expression index gets " ".
                                    if (col != null) {
                                        e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
                                    } else {
                                        e.appendChild(document.createTextNode(" "));
                                    }
                                    indexdetails.appendChild(e);

                                }

                                indesexCounter++;
                            }
                        }
                    }

                    //
                    // indexes - END
                    //
                    //
                    // constraints - START
                    //
                    if (reportTemplate.isUseTableConstraints()) {

                        int constraintsCounter = 0;
                        Element constraintsCollection = null;
                        Element tableLevelConstraintsCollection = null;
                        // Table-level check constraints come first. The ConstraintsCollection and
                        // its TableLevelConstraintsCollection are created together with the first
                        // of them.
                        Iterator itTConstraints = table.getCheckConstraints().iterator();
                        while (itTConstraints.hasNext()) {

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
                            // The "Table Level" label appears only on the first row; later rows
                            // leave it blank.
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
                            Column column = (Column) columnsIterator.next();

                            // A column gets a constraint row when it has at least one range, a
                            // value list or a check constraint.
                            if (column.getAVTs().size() > 0 || column.getValueList() != null || column.getCheck() != null) {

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
                                    // A named check constraint is appended after the column name.
                                    // Column STATUS with check CK_STATUS gives "STATUS /
                                    // CK_STATUS", while an unnamed check adds nothing.
                                    if (!constraintName.equals("")) {
                                        constraintName = " / " + constraintName;
                                    }
                                }

                                Element constraintDetails = document.createElement(namespace + "ConstraintDetails");
                                columnLevelConstraintsCollection.appendChild(constraintDetails);

                                e = document.createElement(namespace + "ContstraintType");
                                // As with table-level rows, "Column Level" appears only on the
                                // first column row.
                                e.appendChild(document.createTextNode(columnConstraintsCounter == 0 ? "Column Level" : ""));
                                constraintDetails.appendChild(e);

                                e = document.createElement(namespace + "ALCConstraintName");
                                e.appendChild(document.createTextNode(column.getName() + constraintName));
                                constraintDetails.appendChild(e);
                                
                                Element rangesCollection = null;
                                Iterator itRanges = column.getAVTs().iterator();
                                int rgCounter = 0;
                                 while (itRanges.hasNext()) {
                                    AVT avt = (AVT) itRanges.next();
                                    
                                    // RangesCollection is created with the first range, so a
                                    // column without ranges gets none.
                                    if(rgCounter == 0) {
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
                                        // The description for each value-list key is looked up in
                                        // the value list's description map.
                                        String value = (String) column.getValueList().getValuesDescriptionMap().get(key);
                                        
                                        if(vlCounter == 0) {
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

                                    // This collection is written whenever a check constraint
                                    // exists, even when none of its texts is filled in and it
                                    // stays empty.
                                    Element ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
                                    constraintDetails.appendChild(ccCollection);

                                    String generic = ccConstraint.getGenericConstraint();

                                    // Non-blank generic text is written first, labelled "Generic
                                    // Constraint". Per-database implementations follow in the
                                    // order getTypes returns them.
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

                                    for (int i = 0; i < types.length; i++) {
                                        RDBMSType rdbmsType = (RDBMSType) types[i];

                                        String text = ccConstraint.getImplementationFor(rdbmsType);

                                        // Database types with a null or blank implementation
                                        // produce no row.
                                        if (text != null && !text.trim().equalsIgnoreCase("")) {
                                            Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                            ccCollection.appendChild(ccDetails);

                                            Element ccText = document.createElement(namespace + "CheckConstraintText");
                                            ccText.appendChild(document.createCDATASection(text));
                                            ccDetails.appendChild(ccText);

                                            e = document.createElement(namespace + "DatabaseType");
                                            // A null type is written with an empty database type
                                            // name.
                                            e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType.getName() : ""));
                                            ccDetails.appendChild(e);
                                        }
                                    }
                                }

                                columnConstraintsCounter++;
                            }

                        }

                    }

                    //
                    // constraints - END
                    //
                    //
                    // FK's (referencing to) - START
                    //
                    
                    if(reportTemplate.isUseTableFKReferringTo()){
                        // The foreign key sections run after columns, indexes and constraints,
                        // each only when the template asks for it. They receive this table's
                        // details element and the same prefix.
                        processFKeysReferTo(table, document, tableDetails, namespace);
                    }
                    
                    //
                    // FK's (referencing to) - END
                    //
                    //
                    // FK's (referred from) - START
                    //
                    if(reportTemplate.isUseTableFKReferredFrom()){
                        processFKeysReferFrom(table, document, tableDetails, namespace);
                    }

                    //
                    // FK's (referred from) - END
                    //
                    
                } else if (dObj instanceof TableView && addViews) {
                    TableView view = (TableView) dObj;

                    Element tableDetails = document.createElement(namespace + "TableViewDetails");
                    viewsCollection.appendChild(tableDetails);

                    e = document.createElement(namespace + "ViewName");
                    e.appendChild(document.createTextNode(view.getLongName()));
                    tableDetails.appendChild(e);

                    e = document.createElement(namespace + "EncodedViewName");
                    e.appendChild(document.createTextNode(view.getShortObjectID()));
                    tableDetails.appendChild(e);

                    //
                    // select statement - START
                    //
                    if (settings.isIncludeSelectStatementInViewReport()) {
                        e = document.createElement(namespace + "SelectStatement");
                        e.appendChild(document.createCDATASection(view.getUserDefinedSQL()));
                        tableDetails.appendChild(e);
                    }
                    //
                    // select statement - END
                    //

                    //
                    // based on structured type - START
                    //
                    if (view.isBST()) {
                        e = document.createElement(namespace + "StructuredTypeName");
                        e.appendChild(document.createTextNode(view.getBasedOnStructuredTypeName()));
                        rootElement.appendChild(e);
                    }
                    //
                    // based on structured type - END
                    //
                    //
                    // columns - START
                    //

                    if (reportTemplate.isUseTableColumns()) {
                        int columnsCounter = 0;
                        Element columnsCollection = null;
                        Iterator itColumns = Arrays.asList(view.getElements()).iterator();
                        // View columns are numbered by this local 1-based counter over
                        // getElements, not by their container position as table columns are.
                        int seq = 0;
                        while (itColumns.hasNext()) {
                            seq++;

                            // Every element of the view is cast to ColumnView; anything else
                            // throws, and the whole report comes back null.
                            ColumnView column = (ColumnView) itColumns.next();

                            // columns container
                            if (columnsCounter == 0) {
                                columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                tableDetails.appendChild(columnsCollection);
                            }

                            Element columnDetails = document.createElement(namespace + "ColumnDetails");
                            columnsCollection.appendChild(columnDetails);

                            // sequence number
                           
                            e = document.createElement(namespace + "Sequence");
                            e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
                            columnDetails.appendChild(e);
                            

                            // column name
                            e = document.createElement(namespace + "ColumnName");
                            e.appendChild(document.createTextNode(column.getName()));
                            columnDetails.appendChild(e);

                            // PK
                            e = document.createElement(namespace + "PK");
                            e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                            columnDetails.appendChild(e);

                            // FK 
                            e = document.createElement(namespace + "FK");
                            String fk = column.isFKElement() || column.isPartOfUnresolvedFK(view) ? "F" : "";
                            e.appendChild(document.createTextNode(fk));
                            columnDetails.appendChild(e);
                            
                            // mandatory 
                            e = document.createElement(namespace + "M");
                            e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                            columnDetails.appendChild(e);
                            

                            // datatype
                            e = document.createElement(namespace + "DataType");
                            e.appendChild(document.createTextNode(column.getDataTypeString()));
                            columnDetails.appendChild(e);
                            columnDetails.appendChild(e);
                                
                            // preferred abbreviation code
                            e = document.createElement(namespace + "PreferredAbbreviation");
                            e.appendChild(document.createTextNode(column.getAbbreviation()));
                            columnDetails.appendChild(e);
                            
                            columnsCounter++;

                        }
                    }
                    //
                    // columns - END
                    //
                    //
                    // columns comments - START
                    //
                    if (reportTemplate.isUseTableColumnsComments()) {
                        int columnsCommentsCounter = 0;
                        Element columnsCommentsCollection = null;
                        Iterator itColumns = Arrays.asList(view.getElements()).iterator();

                        while (itColumns.hasNext()) {
                            ColumnView column = (ColumnView) itColumns.next();

                            String columnDescription = "";
                            if (column.getComment() != null && !column.getComment().equals("")) {
                                columnDescription = column.getComment();
                            } else {
                                columnDescription = column.getCommentInRDBMS();
                            }
                            
                            String columnNotes = column.getNotes();
                            
                            // A comment row is written only when the column has a description or
                            // notes; columns with neither are skipped. The collection appears with
                            // the first row.
                            if((columnDescription != null && !columnDescription.equals("")) || (columnNotes != null && !columnNotes.equals(""))){
                            
                                if(columnsCommentsCounter == 0){
                                    columnsCommentsCollection = document.createElement(namespace + "ColumnsCommentsCollection");
                                    tableDetails.appendChild(columnsCommentsCollection);
                                }

                                Element columnCommentsDetails = document.createElement(namespace + "ColumnCommentsDetails");
                                columnsCommentsCollection.appendChild(columnCommentsDetails);
                                
                                e = document.createElement(namespace + "ColumnCommentsSequence");
                                // Here the number is the 1-based container position, as for table
                                // columns, not the counter used in the view columns section above.
                                e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1).toString()));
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
                    //
                    // columns comments - END
                    //
                    //
                    // FK's (referencing to) - START
                    //
                    if(reportTemplate.isUseTableFKReferringTo()){
                        processFKeysReferTo(view, document, tableDetails, namespace);
                    }
                    
                    //
                    // FK's (referencing to) - END
                    //
                    //
                    // FK's (referred from) - START
                    //
                    if(reportTemplate.isUseTableFKReferredFrom()){
                        processFKeysReferFrom(view, document, tableDetails, namespace);
                    }
                    
                    //
                    // FK's (referred from) - END
                    //
                }
            }
        } catch (ParserConfigurationException e) {
            // A ParserConfigurationException can only come from newDocumentBuilder, before
            // document is assigned, so document is still null and the return below yields null as
            // well.
            LOGGER.error("Exception during all tables and views report generation " + e);
        } catch (Exception e) {
            // Any other failure, including a failed cast or a null unboxing above, discards the
            // partly built document.
            LOGGER.error("Exception during all tables and views report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }
   
}
