package oracle.schema.analysis.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Column-indexed arrays use column ids 1..nf, so slot 0 is never a real column. Dimension-indexed
 * lists (dimNames, dimGenColumns, attr, dimbase) use ids 1..dimcnt, and slot 0 stands for the flat
 * dimension of regular columns.
 */
public class AutoCubeData {
    private boolean enforeceIntrinsicHints = true;
    public int                 nf;                   //number of fields
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<>();   //dimensions fields 
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<>();  //attributes fields 
    public int[]               attribute;            //list of fields that define attributes
    public int[]               alias;                //list of fields that define aliases
    public int[]               uda;                  //list of fields that define udas
    public boolean[]           measure;              //list of fields that define measures
    public boolean[]           remove;
    public boolean[]           assigned;
    public int                 dateColumnId =0;
    public String              dateDimString;        // dimension name to be created based on the data column dateColumnId
    public int                 dimcnt = 0;           //counts the number of dimensions
    public int[]               base;                 //dimension id for a base column, 0 otherwise
    public int[]               baseRef;              //base column id of the dimension that contains the field
    public boolean[]           used;
    public int[]               dimbase;              //base column of each dimension
    public ArrayList<String>   headerText;
    public ArrayList<String>   dimNames = new ArrayList<>();
    public ArrayList<String>   colNames = new ArrayList<>();
    public ArrayList<String>   genNames = new ArrayList<>(); //generation name that corresponds to the column ID
    public TableFormatScanner tableFormatScanner=null;
    public AutoCubeBuild autoCubeBuild = null;
    public enum NamingPriority {
        NONE(0),      // Don't change the names
        GENERATIONS(1),   //  Change only the generations names
        DIMENSIONS(2);    //  Change only the dimensions names
        private NamingPriority(int val) {}
    }
    private String dateFormatString;
    private ArrayList<String> dateDimensionLeaves; // this valiable is sent according to hard hint that sets it to the dimension hierarchuy
    private Calendar maxDate;
    private Calendar minDate;
    private NamingPriority namingPriority;
    
    /**
     * expend list of original names to a hierarchy tree based on the date hint
     * @param originalNames
     * @return 
     */
    private ArrayList<String[]> expamdAndFillDateList(ArrayList<String> originalNames) {
         // Builds one hierarchy row per date. With a [time] hint the rows come from the date
         // values found in the data; otherwise there is one row per day from minDate to maxDate.
         ArrayList<String[]> names = new ArrayList<>();
         String hint = tableFormatScanner.hint[this.dateColumnId].getName().toLowerCase();
         // The data's own values become the leaves only when no leaves were set before. A [time]
         // hint then covers only the dates that occur, not every day in the range.
         if (hint!=null && hint.equalsIgnoreCase("[time]") && (dateDimensionLeaves==null || dateDimensionLeaves.isEmpty())
             && originalNames!=null && !originalNames.isEmpty()) {
            dateDimensionLeaves = originalNames; // in case the hint is [time]: send to dateHierarchyTree() the array of the dates that exist in the data in order to expand them 
         }
         // The range is asked for only once. If the analysis has no range yet,
         // findDateRangeIfNeeded computes it, and the two checks below read it again.
         if ((minDate==null || maxDate ==null) && tableFormatScanner.saxExcelAnalysis!=null){
            minDate = tableFormatScanner.saxExcelAnalysis.getMinDate();
            maxDate = tableFormatScanner.saxExcelAnalysis.getMaxDate();
            if (minDate==null || maxDate ==null){
                tableFormatScanner.saxExcelAnalysis.findDateRangeIfNeeded(this.dateColumnId,dateFormatString);
            }
         }
         // minDate must be non-null by this point, since minDate.getTime() below would otherwise
         // throw a NullPointerException.
         if (minDate==null && tableFormatScanner.saxExcelAnalysis!=null){
            minDate = tableFormatScanner.saxExcelAnalysis.getMinDate();
        }
        if (maxDate==null && tableFormatScanner.saxExcelAnalysis!=null){
            maxDate = tableFormatScanner.saxExcelAnalysis.getMaxDate();
        }
        Calendar d = Calendar.getInstance();
        d.setTime(minDate.getTime());
        DateFormat df = new SimpleDateFormat(dateFormatString);
        int stepType = TimeExpandOperations.getMinimalDateStepType(hint);
        int stepAmount = TimeExpandOperations.getMinimalDateStepAmount(hint);
        stepType = Calendar.DAY_OF_MONTH ;// step by day
        stepAmount = 1;// advance one day from min date to max date
        if (dateDimensionLeaves!=null && !dateDimensionLeaves.isEmpty() && hint!=null 
                && hint.equalsIgnoreCase("[time]")){
            // Values that fail to parse with dateFormatString are skipped, so the result can have
            // fewer rows than there are leaves. d is reused for every row.
            for (String baseDate : dateDimensionLeaves) {
                try {
                    d.setTime(df.parse(baseDate));
                } catch (ParseException ex) {
                    continue;
                }
                String[] hier = TimeExpandOperations.dateHierarchyTree(d,hint,baseDate);
                names.add(hier);
            }
        } else {
            // Both ends are included. A three-day range gives three rows, the last for maxDate
            // itself. Because this is a do-while, at least one row is emitted even when minDate is
            // after maxDate.
            do {
                String baseDate = df.format(d.getTime());
                String[] hier = TimeExpandOperations.dateHierarchyTree(d,hint,baseDate);
                names.add(hier);
                d.add(stepType,stepAmount);
            } while (!d.after(maxDate));
        }
        return names;
    }
        
    /**
     * Clear attribute, alias and uda assignments of columns used in dimension hierarchies
     */
    private void cleanUp() {
        // This local array only detects a column listed in two hierarchies. Such a column is
        // logged but still cleared. It has nf+1 slots because column ids start at 1.
        boolean[] used = new boolean[nf+1];
        
        for (ArrayList<Integer> dimens : dimGenColumns) {
            for (Integer cId : dimens) {
                attribute[cId] = 0;
                alias[cId] = 0;
                uda[cId] = 0;
                if (used[cId])
                    AnalysisLogger.log("double assignment " +  cId);
                used[cId] = true;
            }
        }
    }
    
    /**
     * In case there are duplicates between the dimensions names and the generations names, 
     * we must add postfix to each name. 
     */
    private void addPostfixToGenerationsAndDimensionNames() {
        // The pass that runs first gets an empty list, so it only removes duplicates among its own
        // names. The second pass must also avoid every name recorded by the first. With
        // GENERATIONS the generation names are kept and clashing dimension names get "_Dim".
        // Otherwise the dimension names are kept and clashing generation names get "_Gen".
        ArrayList<String> upperGenNames = new ArrayList<>();
        if (namingPriority==NamingPriority.GENERATIONS){
            addPostfixToGenerationsNames(upperGenNames);
            addPostfixToDimensionNames(upperGenNames);
        } else {
            addPostfixToDimensionNames(upperGenNames);
            addPostfixToGenerationsNames(upperGenNames);            
        }
        
    }
    private void addPostfixToGenerationsNames(ArrayList<String> upperGenNames) {
        HashMap<String,Integer> HashGenNames = new HashMap<>();
        // Rebuilt with nf+1 slots so the index matches the column id. Slot 0 and columns that are
        // attributes, aliases or UDAs stay "".
        genNames.clear();
        for (int cId=0;cId<=nf;cId++)
                genNames.add("");
        
        for (int cId=1;cId<=nf;cId++) {
            if (attribute[cId]==0 && alias[cId]==0 && uda[cId]==0) {

                String genName = tableFormatScanner.hint[cId].getObjectName();
                genName = AutoCubeBuild.removeRegularOtlRestrictedChars(genName).trim();
                String origGenName = genName;
                int level = 0;
                // The first clash adds "_Gen", and later clashes add "_Gen1", "_Gen2"… For
                // example, a second "Year" becomes "Year_Gen", and a third becomes "Year_Gen1".
                // The map check is case-sensitive, while the list check ignores case.
                while(HashGenNames.containsKey(genName) || upperGenNames.contains(genName.toUpperCase())) {
                    if (level==0)  
                        genName = origGenName + "_Gen";
                    else
                        genName = origGenName + "_Gen"+ level;
                    level++;
                }
                HashGenNames.put(genName, 0);
                genNames.set(cId,genName);
            }    
        }
        // Every slot is recorded, including the "" slots of non-generation columns.
        for (String genName : genNames) {
            upperGenNames.add(genName.toUpperCase());
        }        
    }
    private void addPostfixToDimensionNames(ArrayList<String> upperGenNames) {
        // Dimension 0 is never renamed here.
        for (int dId=1;dId<=dimcnt;dId++) {
            String dimName = dimNames.get(dId);
            // Empty names are excluded, so the "" entries recorded for non-generation columns
            // never match.
            if (dimName!=null && !dimName.equals("") && upperGenNames.contains(dimName.toUpperCase())) {
                // The base is cut to 25 characters before "_Dim" is added, so the name stays at
                // most 29 characters before any counter.
                if (dimName.length()>25) dimName = dimName.substring(0, 25);
                dimName = dimName + "_Dim";
                int changedDim = dId; // the dimension that will get a new name
                // If another dimension already holds the "_Dim" name, solveDisputeOverDimName
                // picks which of the two gets renamed.
                int dupDId = dimNames.indexOf(dimName);
                if (dupDId>0)
                    changedDim = solveDisputeOverDimName( dId,  dupDId, dimName);
                // When the dimension losing the name is flat, its new name is built from its
                // single column's name instead.
                if (changedDim==dupDId && isFlatDim(dupDId)) {
                    dimName = colNames.get(dimGenColumns.get(dupDId).get(0));
                    dimName = AutoCubeBuild.removeRegularOtlRestrictedChars(dimName);
                    if (dimName.length()>25) dimName = dimName.substring(0, 25);
                    dimName = dimName + "_Dim";
                }
                int cnt = 0;
                String newDimName = dimName;
                // The counter starts at 0. If "Sales_Dim" is taken, the name becomes "Sales_Dim0",
                // then "Sales_Dim1".
                while (dimNames.contains(newDimName) || upperGenNames.contains(newDimName.toUpperCase())) {
                    newDimName = dimName + cnt++;
                }
                dimNames.set(changedDim, newDimName);  
            }
        }
        // Recorded so that the generation pass, when it runs second, avoids every dimension name.
        for (String dimName : dimNames) {
            upperGenNames.add(dimName.toUpperCase());
        }          
    }

    /**
     * Returns the id of the dimension to rename. A flat dimension whose column name starts the
     * disputed name keeps it, and dupDId is checked first. When only dId qualifies, it takes the
     * name here and dupDId is renamed.
     */
    private int solveDisputeOverDimName (int dId, int dupDId, String dimName) {
        boolean matchDId = false;
        boolean matchDupDId = false;
        if (dimGenColumns!=null) {
            if(isFlatDim(dupDId))
                matchDupDId = dimName.startsWith(colNames.get(dimGenColumns.get(dupDId).get(0)));
            if(isFlatDim(dId))
                matchDId = dimName.startsWith(colNames.get(dimGenColumns.get(dId).get(0)));
            if (matchDupDId) {
                return dId;
            }
            else if (matchDId) {
                dimNames.set(dId, dimName);
                return dupDId;
            }
        }
        return dId;
        
    }
    
    /**
     * check if the column can be converted to measure
     * @param colId
     * @return TRUE if the column can be converted to measure
     */
    private boolean canBeConvertedToMeasure(int colId){
        // True when the column refers to nothing or to the flat dimension (dimNames slot 0), or
        // when its header has no dot.
        String refName = tableFormatScanner.hint[0].getReferenceObjectName(colId);
        return (refName==null 
                || refName.equals(dimNames.get(0)) // if this is flat dimension
                || !headerText.get(colId).contains("."));
    }
    /**
     * Convert columns identified as attributes to flat dimensions if the column is 
     * not a valid measure
     */
    private void convertAllAttributesToFlatDimensions() {
        // Hard attributes and columns already marked as measures are left alone. Of the rest,
        // numeric columns with a measure vocabulary hint become measures, and every other
        // attribute becomes its own flat dimension.
        for (int cId=1;cId<=nf;cId++) {
            if ((attribute[cId]!=0)  && !measure[cId] // Attribute not definitely set as measure
                && !tableFormatScanner.hint[0].isHardAttributeHint(cId)) { 
                if (tableFormatScanner.hint[0].getTypeVocabularyHint(cId)==HintType.MEASURE
                        && canBeConvertedToMeasure(cId)
                        && (tableFormatScanner.getColType(cId)==ColumnType.FLOAT
                            || tableFormatScanner.getColType(cId)==ColumnType.INTEGER))
                    addMeasure(cId);
                else 
                    addNewFlatDimension(cId,true);
            }
        }
    }
    
    private void addMeasure(int cId) {
        // attribute is reset after clearColumnAssignment, so it is 0 whatever that call leaves.
        clearColumnAssignment(cId);
        measure[cId] = true;
        assigned[cId] = true;
        used[cId]     = true;
        attribute[cId] = 0;
    }
    
    /**
     * if there are intrinsic hints that are inside a dimension with name that is not in the list of the dimensions,
     * create a dimension with this name for this column. 
     */
    private void createMissingIntrinsicDimensions() {
        if (!tableFormatScanner.hint[0].isIntrinsicHints())
           return;
        for(int cId=1; cId<=nf; cId++){
            if( !measure[cId] && alias[cId] <=0){
                String intrinsicDimeNmae = tableFormatScanner.hint[0].getIntrisicDimensionNmae(cId); 
                if(intrinsicDimeNmae!=null && intrinsicDimeNmae!="") {
                    int dIdNew=0;
                    if(dimNames.size()>0) {
                        // The search includes dimension 0 and ends at dimcnt+1 when nothing
                        // matches. If dimNames is empty, dIdNew stays 0 and no dimension is
                        // created.
                        for(dIdNew=0;dIdNew<=dimcnt;dIdNew++) {
                            if(intrinsicDimeNmae.equalsIgnoreCase(getDimensionName(dIdNew))) {
                                break;
                            }     
                        }                         
                    }
                    if (dIdNew>dimcnt) {
                        int dId = addNewFlatDimension(cId, true); 
                        if(dIdNew<=dimNames.size()+1) {
                            // An id equal to dimcnt is treated as newly added, and its name is
                            // inserted. Any other id has its existing name replaced.
                            if (dId==dimcnt)// new flat dimension
                                dimNames.add(dId,intrinsicDimeNmae);
                            else
                                dimNames.set(dId,intrinsicDimeNmae); 
                        } 
                    }
                }
            }
        }
    }

    /**
     * move all columns that has intrinsic non forced hints to the dimensions of forced columns in the dimension
     */
    private void mergeIntrinsicMixedWithForcedHints() {
        // Needs at least the flat dimension to exist.
        if (dimNames.size()==0)
           return;
        for (int cId=1; cId<=nf; cId++) {
            if (attribute[cId]!=0) // skip attribute columns
                continue;
            int dimId = getDimensionId(cId); // the dimension the column belongs to
            getDimensionName(dimId);
            for(int dId=1; dId<=dimcnt; dId++) { 
                int baseColId = dimbase[dId];

                if (   dId!=dimId                      // if the column is in the same dimension - does nothing
                    && tableFormatScanner.hint[0].isIntrinsicHints(cId,baseColId,false)  // is on in risinsic hint with the dimension
                    && !tableFormatScanner.hint[0].isHardHint(cId))                      // is not forced column
                    moveColumnToDimension(cId, dId, dimId);
            }
        }        
    }
    
    private void mergeIntrinsicDotHints() {
        boolean redo = true;
        // This runs even when the header has no intrinsic hints at all.
        mergeIntrinsicMixedWithForcedHints();
        if (!tableFormatScanner.hint[0].isIntrinsicHints())
           return;
        StringBuilder sbLog = new StringBuilder(" ---> Intrinsic Header");
        for (int colId = 1; colId<=nf; colId++) {
            if (measure[colId]) {
               String intrinsicName = tableFormatScanner.hint[0].getIntrisicDimensionNmae(colId);
               if (intrinsicName != null && !intrinsicName.equals("")){
                   // The measure is demoted to a regular column when it or any column
                   // intrinsically related to it is text.
                   boolean hasText = tableFormatScanner.isColText(colId);
                   // if a measure has intrinsic hints with other and all are number, moved the column to be a regular column
                   for (int cId = 1; cId<=nf; cId++) { 
                        if (tableFormatScanner.hint[0].isIntrinsicHints(cId,colId)) {
                            if (hasText) //if one of the columns is text, 
                                break;  // this column change to be regular column
                            hasText = tableFormatScanner.isColText(cId);
                        }
                   }
                   if (hasText) {
                       measure[colId] = false;
                       assigned[colId] = false;
                   }
               }
            }
        }
       
        createMissingIntrinsicDimensions(); // create dimensions when they are missing but appear in intrinsic hint

        // Each redo restarts the scan from column 1. The loop gives up after more than nf*nf
        // redos, for example after 101 redos when nf is 10.
        int redoCount = 0;
        while (redo) {
            sbLog.append(" ---> Intrinsic redo");
            redo = false;
            for (int colId = 1; colId <= nf; colId++) {
                if (remove[colId])
                   continue;
                int dimId = getDimensionId(colId);
                int baseId = dimbase[dimId];
                for (int cId = 1; cId <= nf; cId++) {
                    int dId = getDimensionId(cId);
                    // Two regular columns (both in dimension 0) are also skipped here.
                    if (dId==dimId || cId==colId)
                        continue; // both columns appear to be in the same dimension

                    if (tableFormatScanner.hint[0].isIntrinsicHints(cId,colId) 
                        && (dimId!=0 || measure[colId]) // if the column is colId is not a regular column 
                        && (  
                            enforeceIntrinsicHints  // all intrinsic relations rely on the intrinsic hints definition
                            || (
                                    measure[colId] && dId!=0  // is measure and other column but not a regular column
                               )
                            // all intrinsic relations are not enforced
                            //   but still changed if the column is one-to-many or many-to-one of the basic hierarchy
                            || isO2M(cId,baseId)
                            || isM2O(cId,baseId)
                            ))
                        {
                        // Read again on each pass, because earlier moves can change the intrinsic
                        // name.
                        String intrinsicName = tableFormatScanner.hint[0].getIntrisicDimensionNmae(cId); // get the name based on the latest execution. the name ccould be changed
                        if (!intrinsicName.equals("") && dimNames.size()>0) {
                           if(intrinsicName.equalsIgnoreCase(getDimensionName(dimId))) {
                               // A regular colId paired with a text cId moves into cId's
                               // dimension, which is renamed "Dim" plus cId, for example "Dim7".
                               // Dimension ids have shifted, so the scan restarts.
                               if (dimId==0 && tableFormatScanner.isColText(cId)){
                                   moveColumnToDimension(colId, dId, dimId);
                                   dimId = dId;
                                   baseId = dimbase[dimId];
                                   dimNames.set(dimId,"Dim"+cId);    
                                   redo = true;
                                   redoCount++;
                                   break;
                               }
                               moveColumnToDimension(cId, dimId, dId); // move colid to Dimid
                           } else if (intrinsicName.equalsIgnoreCase(getDimensionName(dId))) {
                               if (dId==0 && tableFormatScanner.isColText(cId)){ 
                                   // dimId is exist dim, dId - not
                                   moveColumnToDimension(cId, dimId, dId);
                               } else {
                                   moveColumnToDimension(colId, dId, dimId); // move colid to Dimid
                                   dimId = dId;
                                   baseId = dimbase[dimId];
                               }
                            } else {
                                int dIdNew;
                                // check if there is a dimension with this name
                                for(dIdNew=1; dIdNew<=dimcnt; dIdNew++) {
                                    if(intrinsicName.equalsIgnoreCase(getDimensionName(dIdNew))) {
                                        break;
                                    }
                                }                                
                                if (dIdNew<=dimcnt){
                                    moveColumnToDimension(cId, dIdNew, dId); // move colid to new Dimid
                                    moveColumnToDimension(colId, dIdNew, dimId); 
                                 }
                            }
                        }
                    }
                }
                if (redoCount>nf*nf) {
                    sbLog.append("\n Intrinsic redo internal issue - breaking loop");
                    break;
                }
                // Leaves the for loop so the outer while restarts with the updated dimensions.
                if (redo)
                    break;
            }
        }
        AnalysisLogger.log(sbLog.toString());

        //reorder dimensions according to levels names that would point on generations
        //and convert members from attributes to generations
        for (int dimId=1; dimId<=dimcnt; dimId++) {
           // When the level names form a parent-child chain, that chain replaces the hierarchy and
           // all of the dimension's attributes become regular columns. Otherwise the existing
           // hierarchy and attributes are reordered.
           ArrayList<Integer> genList = checkSequenceInLevelNames(dimId);
            // Requires at least one dimension besides dimension 0.
            if (genList != null && genList.size()>0 && dimNames.size()>1) {
                dimGenColumns.set(dimId,genList); // all related colIds to check
                for (int cId : attr.get(dimId)) {
                    attribute[cId]=0; // assign the column is not an attribute      
                }
                attr.set(dimId, new ArrayList<Integer>()); // all cIds are moved to regular
            } else
               reorderHierarchyAndAttributes(dimGenColumns.get(dimId), attr.get(dimId)); 
        }
        
    }
    
    /**
     * check if the level names in the columns of the dimension has incremental name that indicates incremental generation
     * @param dimId
     * @return 
     */
    private ArrayList<Integer> checkSequenceInLevelNames(int dimId) {
        // Keyed by column name, so two columns with the same name keep only the later id.
        Map<String, Integer> levelColumnNames = new TreeMap<>();
        ArrayList<Integer> dim = new ArrayList<>();
        ArrayList<String> sList = new ArrayList<>();
        String common = null;
        for (int cId : Stream.concat(dimGenColumns.get(dimId).stream(), attr.get(dimId).stream()).collect(Collectors.toList())) {
            // Any hard-hinted column in the dimension disables the level-name ordering.
            if (tableFormatScanner.hint[0].isHardHint(cId))
                return null; // level names are not included for hard hints
            String name = getDimensionColName(cId); // recover the column name
            levelColumnNames.put(name, cId); // records the column name with the cId
            if (common==null)
                common = name;
            else {
                common = AutoCubeBuild.greatestCommonPrefix(common, name);
            }
            // Stops as soon as the running common prefix becomes empty. For example, "Level1" and
            // "Level2" share "Level", but "Level1" and "City" share nothing.
            if (common.length()==0)
                return null; // does nothing when there is no common prefix
        }      
        if(levelColumnNames.size()==0)
            return null; // does nothing there are no columns
        for (String name : levelColumnNames.keySet()) {
           sList.add(name);
        }
        Collections.sort(sList);
        int cId = 0;
        boolean reverse = false;
        boolean found = true;
        do {
            for (String colName : sList) {
                int lastCId = cId;
                cId = levelColumnNames.get(colName);
                dim.add(cId);
                // The first column is always accepted. Each following column in name order must be
                // able to be a child of the previous one.
                if (lastCId==0 || canBeParent(lastCId,cId)) // consecutive columns form a parent-child chain
                    continue;
                dim.clear(); // try to reverse the order on the column names
                Collections.reverse(sList);
                reverse = true;
                found   = false;
                break;
            } 
        } while (!found && !reverse);
        if (dim.size()>0) {
            // Reversed so the column whose name sorts last comes first. "Level1", "Level2",
            // "Level3" gives the ids of Level3, Level2, Level1.
            Collections.reverse(dim);
            return dim;
        }
        else
            return null;
    }
    /**
     * checks if the members of the dimension are in one hierarchy with the change of level 
     * this check is relevant to dimension that are suggested from level names. In other cases
     * the hierarchies are already set according to the FK constraints.
     * @param lastCId
     * @param cId
     * @return 
     */
    private boolean canBeParent(int lastCId, int cId) {
        return (isO2M(lastCId,cId) || isO2O(cId,lastCId));
    }
    
    /**
     * check if the columns in the dimension that are checked based on intrinsic
     * hints are relative to each other on hierarchical way
     * @param dimId 
     */
    private boolean areIntrinsicHintsInDimension(int dimId) {
        ArrayList<Integer> dim = new ArrayList<>();
        dim.addAll(dimGenColumns.get(dimId));
        dim.addAll(attr.get(dimId));
        for (int colId1 : dim) {
            for (int colId2 : dim) {
                // Returns on the first distinct pair with intrinsic hints. Both orders of each
                // pair are checked.
                if ( tableFormatScanner.hint[0].isIntrinsicHints(colId1, colId2)
                    && colId1!=colId2)
                    return true;
            }
        }
        return false;
    }
    
    
    //create dimension and fact data. Used when input is defined by hints exclusively
    public void generateHardHintedColumnsDesignation(boolean fromDesignations) throws  Exception{
        setWidthMergeCount(tableFormatScanner.getWidthMergeCount());
        // Hints are created on first use. They must be analyzed, validated and executed in this
        // order before the columns below are read.
        if (tableFormatScanner.hint==null)
            tableFormatScanner.setHeaderHints();
        tableFormatScanner.hint[0].analyzeHeaderHints(tableFormatScanner.getHeaderText(),tableFormatScanner);
        tableFormatScanner.hint[0].validateHeaderHints(this);
        tableFormatScanner.hint[0].executeHeaderHints(this);
        if (tableFormatScanner.areAllHardHints())
            Arrays.fill(alias, 0);
        
        // The first unassigned column with a hard time hint becomes the date column.
        if (dateColumnId <=0) { //Internal hint list might have time columns
            for (int column_id = 1; column_id<=nf; column_id++) {
                if (tableFormatScanner.hint[0].isHardTimeHint(column_id) && !assigned[column_id]) {
                    dateColumnId = column_id;
                    break;
                }
            }
        }
        if (dateColumnId > 0) { //Time hint detected in header
             if (dateDimString == null || dateDimString.isEmpty()) // use the name of the hard hint date dimension
                 dateDimString = tableFormatScanner.hint[0].getName(dateColumnId);
             if (dateFormatString==null || dateFormatString.isEmpty())
                setDateFormatString(tableFormatScanner.getDateFormatString());
            // A "[time]" name keeps the date column but clears the format string. A missing name
            // resets dateColumnId to 0, so no date dimension is built.
            if (dateDimString == null || dateDimString.isEmpty() || dateDimString == null || dateDimString.equalsIgnoreCase("[time]")) {
                if (dateDimString == null || !dateDimString.equalsIgnoreCase("[time]")) {
                    dateColumnId = 0;
                } else {
                    dateFormatString = "";
                }
            } else {
               AnalysisLogger.log("Create Time Dim based on " + dateDimString);
               createDateDimension();
            }
        }
        
        //Define FACT MEASURES (MO)
        // Measures from numeric data
        for (int columnId = 1; columnId<=nf; columnId++) {
            // Hard measure and formula hints count only for numeric columns. Other columns stay
            // unassigned.
            if ( (tableFormatScanner.hint[0].isHardMeasureHint(columnId) || tableFormatScanner.hint[0].isHardFormulaHint(columnId))
                && isDBColumnIsOfNumericType(columnId)) {
                assigned[columnId] = true;
                measure[columnId]  = true;
                attribute[columnId]= 0; // a measure is not an attribute
            }
        }

        // OAV input stops here, with no dimensions, attributes or generated names.
        if (isOAVDim()){
            return;
        }

        // Several columns can name the same base column. The base[] check below builds each
        // dimension only once.
        for (int baseCId = 1; baseCId<=nf; baseCId++) {
            
           int baseColumnId = tableFormatScanner.hint[baseCId].getBaseLevelColumnId();  
           if (baseColumnId<1)
               continue;
           if (base[baseColumnId]>0)// already part of any dimension. check if the column is already  in basic dimension
               continue; 
           if (           !tableFormatScanner.hint[0].isHardDimensionHint(baseColumnId) 
                       && (tableFormatScanner.hint[0].getObjectName(baseColumnId)==null ||
                           tableFormatScanner.hint[0].getObjectName(baseColumnId).equals(""))
             )
                continue; // skip columns that are neither dimension hinted nor named
           if (tableFormatScanner.hint[0].getGenerationNumber(baseColumnId)!=0)
               continue; // does nothing if the column is not the base level of dimension
           if (  assigned[baseColumnId]  // column is assigned to dimension already
             || tableFormatScanner.hint[0].isHardAliasHint(baseColumnId)
             || tableFormatScanner.hint[0].isHardAttributeHint(baseColumnId)) {
               continue; //skip assigned columns, aliases and attributes
           }
           
           // Dimension ids start at 1 because dimcnt is incremented before use.
           dimcnt++;
           base[baseColumnId]  = dimcnt;  // each column in the hierarchy points to the dimension 
           baseRef[baseColumnId]=baseColumnId; // each column in the hierarchy points to the base column of the dimension that contains this column
           dimbase[dimcnt]     = baseColumnId; // the dimension points to its base column
           
           int cId = baseColumnId; // start with base column id
           ArrayList<Integer> hierColumns = new ArrayList<>(); // collect all column ids in the dimension
           ArrayList<Integer> attrColumns = new ArrayList<>(); // collect all columns that depends on baseColumnId column
           
           // Walks up the reference chain from the base column. Alias, attribute and UDA columns
           // referring to each level are attached. Other referrers are left unassigned for the
           // second pass. A repeated column ends the walk to stop a reference cycle.
           do {
              baseRef[cId] = baseColumnId; //dim id that cId is the base column. dimension base that is different from a regular dimension (first level)
              assigned[cId] = true;
              if (hierColumns.contains(cId))  { 
                  AnalysisLogger.log("Recursive definition for column "+cId);
                  break;
              }
              hierColumns.add(cId);
              for (int colId = 1; colId<=nf; colId++) {
                 if (tableFormatScanner.hint[0].getReferenceObjectId(colId)==cId) {
                     if (tableFormatScanner.hint[0].isHardAliasHint(colId))
                         alias[colId] = cId;
                     else if (tableFormatScanner.hint[0].isHardAttributeHint(colId)) {
                         attrColumns .add(colId);
                         attribute[colId] = cId;
                     } else if (tableFormatScanner.hint[0].isHardUDAHint(colId)) {
                         // Stores the referenced column, which equals cId here.
                         uda[colId]= tableFormatScanner.hint[0].getReferenceObjectId(colId);
                     } else {
                         if (tableFormatScanner.hint[0].isHardDimensionHint(colId)) {
                         }
                         continue;
                     }
                     baseRef[colId] = baseColumnId;
                     assigned[colId] = true;
                 }
              }
           } while ((cId=tableFormatScanner.hint[0].getReferenceObjectId(cId))>0);

           dimGenColumns.set(dimcnt, hierColumns); // add all columns that belong to the dimension
           cId = baseColumnId; 
           int round = 0; 
           // Second pass: unassigned dimension-hinted columns that refer to any column of the
           // chain become attributes. The round limit ends the walk after 10001 steps if
           // references form a cycle.
           do {
               for (int colId = 1; colId<=nf; colId++) {
                  // Columns that refer to a column of the hierarchy are added as attributes
               if (tableFormatScanner.hint[0].getReferenceObjectId(colId)==cId
                       && !assigned[colId]
                       && tableFormatScanner.hint[0].isHardDimensionHint(colId)) {
                   if (attrColumns.contains(colId))  {
                       AnalysisLogger.log("Recursive definition for column "+colId);
                       // Leaves only the inner for loop. The walk up the chain continues.
                       break;
                   }
                   attrColumns.add(colId);
                   attribute[colId] = cId;
                   baseRef[colId] = baseColumnId;
                   assigned[colId] = true;
                  }
               }
           } while (round++<=10000 && (cId=tableFormatScanner.hint[0].getReferenceObjectId(cId))>0); // follow down the hierarchy from base level
           attr.set(dimcnt, attrColumns);
           
        }
        addDefinitMeasures();
        // Names are generated only for fully hard-hinted input or when called from designations.
        if (tableFormatScanner.areAllHardHints() || fromDesignations) {
            autoCubeBuild = new AutoCubeBuild(this);
            autoCubeBuild.generateColumnNames();
            tableFormatScanner.hint[0].analyzeHeaderHintsRelations(tableFormatScanner.getHeaderText());
            forceHardHints(autoCubeBuild);
            // Runs after forceHardHints so the duplicate check sees the final names.
            addPostfixToGenerationsAndDimensionNames();
        }
     }    

}
