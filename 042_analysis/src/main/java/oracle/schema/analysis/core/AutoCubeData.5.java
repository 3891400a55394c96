package oracle.schema.analysis.core;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;

/*
 * Contains all data structures and methods to design a cube, this is the holder 
 * of all the businesslogic 
 * 
 */
public class AutoCubeData {
	
	public static enum DimDesignationMode {
		DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2), 
		DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1), 
		DIM_DESIGNATION_MODE_ALL_FLAT(3), 
		DIM_DESIGNATION_MODE_OAV(5),
		DIM_DESIGNATION_MODE_OAV_DIM(6),
		DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
		/**
		 * this is designation mode used to let the calling function know that this table 
		 * was defined for conversion to CSV. this mode does not require any dimensional desingation analysis
		 * 
		 */
		CONVERT_TO_CSV(4),
		DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);
		
		
		DimDesignationMode(int val) {
		}
	}
	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
	public DimDesignationMode origDimDesignationMode=dimDesignationMode;
	public int nf;
	/*
	 * In each Dim the structure is column id , columnid where first column is the (MultiLevelDim or Lowest Level) generation and 
	 * the rest of the columns are antecedent
	 */
	public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>(0);
	public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>(0);
	public int attribute[]; /*column id to  attribute*/
	public int alias[]; /* column referenced*/
	public int wasAlias[]; /* was (OAV) an alias step to attribute */
	public boolean measure[];
	public boolean measureSumDuplicate[];
	public boolean extreme[];
	public boolean ignore[];
	public boolean remove[];
	public boolean assigned[];
	public int dimcnt=0;
	public int base[];    /* column id to dimension id */
	public int baseRef[];    /* the originater of this column */
	public boolean used[];
	public int dimbase[];
    private int columnOffset=0;
    private int o2mCnt[];
    private int m2oCnt[];
    private int o2oCnt[];
    private boolean emptyCells[];
	public ArrayList<String> headerText;
	public int uniqCount[];
	public ArrayList<String> attNames = new ArrayList<String>(0);
	public ArrayList<String> dimNames = new ArrayList<String>(0);
	public ArrayList<String> colNames = new ArrayList<String>(0);
	public ArrayList<String> genNames = new ArrayList<String>(0);
	public HashMap<String,Integer> [] columnsValues;
	private int extremeCount;
	public TableFormatScanner tableFormatScanner;
	public AutoCubeBuild autoCubeBuild;
	private String tableName=null;
	/**
	 * A single entry means a single-column primary key.
	 */
	public int PKColumnId[]= {0};
	private boolean isEssbaseExport=false;
	public long nulCount[];
    private double accuracy;
    private AutoCubeDateDim autoCubeDateDim;
    boolean wasAnalyzedForDateDimAndFailed=false;
    private ColumnDataAttribute[] cda;  // Column Data Attributes

	private boolean doesMeasureExist()
	{
		for (int cId = 1; cId <= nf; cId++) {
			if (measure[cId]) 
				return true;
		}
		return false;
	}
	
	public void setColumnsCounts(HashMap<String,Integer> [] columnsValues)
	{
		// Column ids run 1..nf, so arrays get nf + 1 slots and slot 0 stays unused. columnsValues
		// needs a map for every id in 1..nf.
		this.uniqCount = new int [this.nf + 1];
		this.columnsValues = columnsValues;
		for (int i = 1; i<= this.nf; i++)
			this.uniqCount[i] = columnsValues[i].size();
	}
	
	public String getDimensionName(int dimId) {
		// An id past the end yields an empty name rather than an exception.
		return dimNames.size() > dimId  ? dimNames.get(dimId) : "";
	}
	private String getDimensionNameStrip_Dim(int dimId) {
		String name = getDimensionName(dimId);
		// For example, "Product_Dim" has length 11 and becomes "Product".
		if (name.endsWith("_Dim")) 
			name = name.substring(0, name.length() -4);
		return name;
	}
	/**
	 * An attribute resolves through its target column. If that target is not a dimension base
	 * itself, one further baseRef step is taken. A result of 0 means no dimension.
	 */
	public int getDimensionId(int colId) {
		int baseColId = baseRef[colId];

		if (attribute[colId] != 0) {
			baseColId = attribute[colId];
			if (base[baseColId] == 0)
				baseColId = baseRef[baseColId];
		}
		return base[baseColId];
		
	}
	
	public ArrayList<String> getAttDimensionNames() {
		return attNames;
	}
	
	public String getDimensionColName(int colId) {
		return colNames.size() > colId  ? colNames.get(colId) : "";
	}
	
	public String getDimensionGenName(int colId) {
		return genNames.size() > colId  ? genNames.get(colId) : "";
	}

	
	public int  getColumnOffset() {
		/* use it to start from 1 instead of 0 , starts from 0 line for Excel */
		return this.columnOffset;
	}
	/**
	 * use the setter to start counting columns from 1 not 0.
	 * @param columnOffset
	 */
	public void setColumnOffset(int columnOffset) {
		this.columnOffset=columnOffset;
	}

	private void seto2mCnt(int o2mCnt[]) {
		this.o2mCnt = o2mCnt;
	}

	private void  setm2oCnt(int m2oCnt[]) {
		this.m2oCnt = m2oCnt;
	}

	private void  seto2oCnt(int o2oCnt[]) {
		this.o2oCnt = o2oCnt;
	}
	
	/**
	 * The first pass needs a name prefix of at least three characters plus a one-to-many relation
	 * from the dimension base. The second pass ignores names and skips extreme bases. Column id 0
	 * never matches.
	 */
	public int getMatchingDimId(int columnId) {
		String commonName;
		String columnName;
		int baseColumnId;
		int dimId=0;
		// try name match
		for (dimId = 1; dimId <= this.dimcnt; dimId++) {
			columnName = this.getDimensionColName(columnId);
			commonName = 	AutoCubeBuild.greatestCommonPrefix(columnName,getDimensionName(dimId));
			if (commonName.length() >= 3) {
				baseColumnId = dimbase[dimId];
				if ((columnId != 0 && isO2M(baseColumnId,columnId))){	
					break;
				}
			}
		}	
		// otherwise the first non extreme dim with a one to many relation
		if (dimId > this.dimcnt)
			for (dimId = 1; dimId <= this.dimcnt; dimId++) {
				baseColumnId = dimbase[dimId];
				if ((!extreme[baseColumnId] ) && ( columnId != 0 && isO2M(baseColumnId,columnId))){	
					break;
				}
			}
		
        // dimId ends at dimcnt + 1 when neither loop broke out, which maps to 0.
        return dimId > this.dimcnt ? 0 : dimId;
	}
	
	/**
	 * The old assignment is cleared first so the column never sits in two dimensions.
	 * dimGenColumns must already have a list at dId, since it is not grown here.
	 */
	public int addNewFlatDimension(int colId, boolean relocateDim) {
		
		clearColumnAssignment(colId);
			
		int dId = 0;
		if (relocateDim)
			dId = findEmptyDimId();
		if (dId <= 0) 
			dId = ++dimcnt;
		this.dimGenColumns.get(dId).add(colId);
		this.dimbase[dId] = colId;
		this.base[colId] = dId;
		this.baseRef[colId] = colId;
		this.assigned[colId] = true;
		this.used[colId] = true;
		
		return dId;
	}

	/**
	 * The attributes of dimensions left with no generation columns are handed to the dimension
	 * they now resolve to. They are always removed from the empty one.
	 */
	private void cleanLeftOvers() {
		for (int dimId = 1; dimId <= this.dimcnt; dimId++) {
			if (this.dimGenColumns.get(dimId).size() == 0) {
				while (this.attr.get(dimId).size() > 0) {
					int cId = this.attr.get(dimId).get(0);
					int dId = getDimensionId(cId);
					if ((dId != dimId && !this.attr.get(dId).contains(cId)) || this.dimGenColumns.get(dId).contains(cId))  {
						this.attr.get(dId).add(cId);
					}
					this.attr.get(dimId).remove(0);
				}
			}
		}
		// Aliases are cleared here except where a hard alias hint pins them.
		for (int i = 1; i <= this.nf; i++) 
			if (!this.tableFormatScanner.hint[0].isHardAliasHint(i)) {
					this.alias[i] = 0;
			}
	}
	
	private void setEmptyCells(boolean emptyCells[]) {
		this.emptyCells = emptyCells;
	}
	

	private String PF(int colId) {
		return AutoCubeBuild.PF(colId, false,this);
	}
	
	/**
	 * Returns -2 for extreme columns or when no dimension has a relation. On a tie the lower
	 * dimension id is kept because the test is strict.
	 */
	private int  dimWithMaxRelationsTo(int columnId) {
		int dimId = -2;
		int maxRelationsInDim = 0;
		int relationSCount[] = new int[this.dimcnt + 1]; // # of relations to each dim
		if (!this.extreme[columnId] ) {
			for (int cId = 1; cId <= this.nf; cId++)
				if (cId != columnId && !this.extreme[cId] &&  !this.remove[cId] && (this.isO2M(columnId,cId) || this.isM2O(columnId,cId))) {
					int dId = getDimensionId(cId);
					relationSCount[dId] = relationSCount[dId] + 1;
				}
			for (int dId = 1; dId <= this.dimcnt; dId++) 
				if (relationSCount[dId] > maxRelationsInDim) {
					maxRelationsInDim = relationSCount[dId];
					dimId = dId;
				}
		
		}	
		return dimId;
	}
	
	/**
	 * Returns -1 for empty, unknown or skip-hinted columns, 0 to make it a measure, -2 for no
	 * match, or a positive dimension id. Each rule below applies only while the result is still
	 * -2, so earlier rules win.
	 */
	private int bestMatchedDimensionName(int columnId) {
		int dimId = -2;
		int commonLen = 0;
		int baseId;
		String common;
		if (this.tableFormatScanner.isColEmpty(columnId) || this.tableFormatScanner.isColUnknown(columnId) || this.tableFormatScanner.hint[0].isHeaderHintSkip(columnId))
			dimId = -1;

		// Lower-cased so that prefix matching ignores case.
		String columnName = headerText.get(columnId).toLowerCase();

		if (dimId == -2) {
			if (this.tableFormatScanner.isColNumeric(columnId)) {
				if ((this.extreme[columnId]) && (this.tableFormatScanner.hint[0].isHeaderHintMeasure(columnId)))
					dimId = 0;
			}
			else
				if (this.tableFormatScanner.hint[0].isHeaderHintMeasure(columnId) && HeaderHint.multipleCountHint(columnName)) dimId = 0;
		}
		// try relation match
		int dId = this.dimWithMaxRelationsTo(columnId);
		if (dimId == -2 && dId > 0)
				dimId = dId;
		// try name match
		if (dimId == -2) {
			for (int i = 1; i <= this.dimcnt; i++) {
                baseId = dimbase[i];
				if (isO2M(columnId,baseId) || isM2O(columnId,baseId) || (this.extreme[baseId] && this.uniqCount[baseId] > 1)) {		
				   common = AutoCubeBuild.greatestCommonPrefix(this.dimNames.get(i).toLowerCase(),columnName);
					// Requires a shared prefix longer than two characters. On equal length, the
					// dimension the column already belongs to wins.
					if (common.length() > 2 && (common.length() > commonLen || (common.length() == commonLen && (i == getDimensionId(columnId) ))))
					    {
						commonLen = common.length();
						dimId = i;
					   }
				}
			}
		}

		
		if (dimId==-2 &&this.tableFormatScanner.isColNumeric(columnId) && !this.tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId) && (HeaderHint.multipleCountHint(columnName)  || (this.tableFormatScanner.hint[0].isHeaderHintMeasure(columnId))) )
			dimId = 0;
		// A numeric column with no dimension hint becomes a measure if it shares a prefix of more
		// than two characters with any measure or removed column.
		if (dimId==-2 &&this.tableFormatScanner.isColNumeric(columnId) && !this.tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId)  )	
			for (int cId = 1; cId <= this.nf; cId++) 
				if (this.measure[cId] || this.remove[cId]) {
					common = AutoCubeBuild.greatestCommonPrefix(headerText.get(cId).toLowerCase(),columnName);
					if (common.length() > 2)  {
						dimId = 0;
						return dimId;
					}
				}
			
			return dimId;
	}
	
	
	

	private void convertAliasToAttributeAndDims() {
		// The snapshot is taken before the loop clears alias entries, so the OAV and
		// attribs-as-attribs branches below can still read each column's original alias target
		// after alias[i] has been set to 0.
		this.wasAlias = this.alias.clone();
		for (int i = 1; i <= this.nf; i++) {
			if (this.alias[i] != 0 &&  !this.used[i] && !this.assigned[i] && !this.tableFormatScanner.hint[0].isHardAliasHint(i)) {
			  	int baseAlias = this.alias[i];
		        int baseColumnId = this.baseRef[baseAlias];
		        int dimId = getDimensionId(baseColumnId);
		        if (dimId == 0 && !this.tableFormatScanner.hint[0].isHardMeasureHint(baseAlias)) {
		            this.dimcnt = this.dimcnt + 1;
		            dimId = this.dimcnt;
		            this.dimGenColumns.get(dimId).add(baseColumnId);
		            this.base[baseColumnId] = dimId;
		            this.used[baseColumnId] = true;
		            this.assigned[baseColumnId] = true;
		        }
		        this.baseRef[i] = baseColumnId;
		        this.used[i] = true;
		        this.assigned[i] = true;
		        this.alias[i] = 0;
		   	 	 if (this.baseRef[this.alias[i]] != i) {
		   	 		if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS) {
		   	 		   // Inserting at the base's index places the alias just before its base,
		   	 		   // shifting the base down one level.
		   	 		   int index = this.dimGenColumns.get(dimId).indexOf(baseAlias);
		   	 		   if (index >= 0 && baseAlias != i)
		   	 			   this.dimGenColumns.get(dimId).add(index, i);
		   	 		}
		   	 		else {
		   	 			if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM 
		   	 				|| this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM
		   	 				|| this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS)
		   	 				this.attribute[i] = wasAlias[i];
		   	 			else
		   	 				this.attribute[i] = baseColumnId;
		           	    this.attr.get(dimId).add(i);
		   	 		}
		         }
			}
		}
	}
	
	/**
	 * Names without a dot never count as unrelated. A dotted name is unrelated unless intrinsic
	 * hints tie the two columns.
	 */
	private boolean columnNameUnRelates(int cId1, int cId2){
		String name1 = this.tableFormatScanner.getHeaderText(cId1);
		String name2 = this.tableFormatScanner.getHeaderText(cId2);
		if (!(name1.contains(".")) && !(name2.contains(".")))
			return false;
		else
			return !this.tableFormatScanner.hint[0].isIntrinsicHints(cId1, cId2);	
	}
	
	public void setExtremeCount(int extremeCount) {
		this.extremeCount = extremeCount;
	}
	
	/**
	 * A null scanner or analyzer means re-analysis: the stored scanner and relation counts are
	 * reused, and initAutoCubeData resets state instead.
	 */
	public AutoCubeBuild generateCubeData(Analyze analyzeExcel,TableFormatScanner tableFormatScanner_,boolean createResultFile) throws Exception {
	
		if (tableFormatScanner_!= null ) { // if null then we assume we are doing re Analysis
			this.tableFormatScanner = tableFormatScanner_;
			this.tableFormatScanner.setExcelRowount();
			this.nulCount = this.tableFormatScanner.saxExcelAnalysis.nulCount;
		}
		if (analyzeExcel != null) { // if null then we assume we are doing re Analysis 
			 setExtremeCount(analyzeExcel.getExtremeCount());
			 seto2mCnt(analyzeExcel.geto2mCnt());
			 setm2oCnt(analyzeExcel.getm2oCnt());
			 seto2oCnt(analyzeExcel.geto2oCnt());
			 
		}

		if (tableFormatScanner_ != null) 
			setEmptyCells(this.tableFormatScanner.emptyCells);
         else initAutoCubeData();
        
		this.sortConstrains();

	    boolean OAVDim = this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
		// Essbase export applies only in the OAV dimension modes, to tables whose name starts with
		// AV_ESSBASE_.
		this.isEssbaseExport = this.tableName!=null && OAVDim ? this.tableName.startsWith("AV_ESSBASE_"): false;
		this.generateHardHintedColumnsDesignation(false);
		// Full inference runs only when at least one column lacks a hard hint.
		if (!this.tableFormatScanner.areAllHardHints())
			this.generateCubeData(null);
		if (this.origDimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV)
			ignoreLargeCDcolumns();
		
		//generate generation names
		this.autoCubeBuild.generateColumnNames();
		this.addPostfixToGenerationsAndDimensionNames();
		this.convertFlatMeasureToHierarchyMeasure();
		String errors = this.checkAliases();
		if (!errors.isEmpty()) 
			AnalysisLogger.log(errors);
	
		return autoCubeBuild;

	}
	
    /**
     * With fKColumns null this is a normal analysis. Otherwise non-measure designations are
     * cleared, foreign key columns are set aside during analysis and come back at the end as one
     * flat dimension each.
     */
    public void generateCubeData(ArrayList<String> fKColumns) throws Exception {
		this.clearDesignationsAndRemoveFKColumns(fKColumns);
        
        this.generateBasicDimensions();

        boolean OAVDim = this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
		//make sure all measures are flat measures first
        if (!OAVDim && fKColumns == null)
            this.addMeasures();

        // copy over all Aliases that are not measures
        convertAliasToAttributeAndDims();

        
        if (!OAVDim)
            addFlatDimensions();
         else // if OAVdim then convert extreme aliases to attributes
        	convertExtremeBaseAliasToAttribute();
        
        
        // The builder is created only after basic dimensions, measures and aliases exist. Column
        // names are regenerated after each structural pass because later steps compare names.
        autoCubeBuild = new AutoCubeBuild(this);
        autoCubeBuild.generateColumnNames();
                
        mergeIntrinsicDotHints();
                           
        autoCubeBuild.generateColumnNames();
         
		   if (!OAVDim) {
		    //convert what is left
		    convertAllNumericWithOutDimensionHintsToMeasures(false);
		
		   //empty columns back as measures
		    addEmptyColumnsToMeasureByName();
		   }

		 mergeExtremeColumnsToExistingDimensions();
		  //align dim attributes
		  mergeAttributeHintedFlatDimensionsToExistingExtremeDimensions();
		  //Attach non c/g to c/g by common name in non c/g 
		  mergeNotAssignedColumnsAndCommonPerfixNameFlatDimensionsToExistingExtremeDimensions();
		  
		  assignLeftOvers(autoCubeBuild);
		  autoCubeBuild.generateColumnNames();
		  
		  mergeIntrinsicDotHints();  
		  
		  verifyAndSwitchLargestColumnToGeneration();
		 //Verify closeness of levels as Lineage
		  verifyAndMoveToAttributeSmallDiffLevels();
		  // Only for a single-column key; a longer PKColumnId marks a cluster key.
		  if (OAVDim && this.PKColumnId.length == 1) // don't do this on cluster keys
			setPKBaseOfHierarchy();
		  
		  //left over columns to dims / attribute-dims
		  cleanLeftOvers();

          // If no measure survived, numeric columns are converted again with the flag set.
          if (!this.doesMeasureExist() && !OAVDim)
              convertAllNumericWithOutDimensionHintsToMeasures(true);
		  this.tableFormatScanner.setMeasureSumDuplicate(this.measureSumDuplicate);
		  
		//verify attribute relations and change by generation
		  if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS)
			  convertAllAttributesToFlatDimensions();
		  else if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ALL_FLAT ||
			  this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_OAV) {
			  convertAllToFlatDimensions(); 
		  }
	      verifyAttributeGeneration();
	      
		  if (!OAVDim)
	          convertFlatDimensionsWithCommonMeasurePrefix();
		  
		  if (this.origDimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_OAV) 
			  removeEmptyColumns();
			 
		  if (this.isEssbaseExport)
			  this.resetHierarchyForEssbaseExport();
		  else
		      if (OAVDim)
		          this.mergeAllDimsAsAttributesToOneDim(); // if OAV then move all dims as attributes to the one and only dim
		  
		  // If the date-dimension analysis fails, the date dimension is dropped and the regular
		  // hierarchy is kept.
		  if (this.isOAVDateDim()) { // if its a date oriented Dim
		    autoCubeDateDim = new AutoCubeDateDim(this);
		    autoCubeDateDim.reAnalyzeForDateDim();
		    if (this.wasAnalyzedForDateDimAndFailed) 
		    	autoCubeDateDim = null;
		    AnalysisLogger.log(tableName + " is Date base Dimension: " + headerText);

		  }
	
		  addFKColumnnsDims(fKColumns);	 
		  
	      this.autoCubeBuild.generateColumnNames();

		  this.tableFormatScanner.hint[0].analyzeHeaderHintsRelations(this.tableFormatScanner.getHeaderText());
		  if (!this.isOAVDateDim())
			  setBestGenerationFromAllColumns();
		  forceHardHints(autoCubeBuild);
		  
	      cleanUp();
	      if (!OAVDim && fKColumns != null) // FK columns are measures now, convert them to hierarchy measures
	    	convertFlatMeasureToHierarchyMeasure();  
	      this.cda = this.tableFormatScanner.getColumnDataAttributes();
   	      Analyze.setHEMVwasAliases(this);

   }
	 
	
	public AutoCubeDateDim getAutoCubeDateDim() {
		return this.autoCubeDateDim;
	}

	/**
	 * Walks adjacent levels of each hierarchy. If the lower level has almost as many distinct
	 * values as the level above, it becomes an attribute. For example, with accuracy 0.9, 95
	 * distinct values under a level of 100 gives 0.95 > 0.9, so it is moved. The scan restarts
	 * after every move because the list being iterated has changed.
	 */
	private void verifyAndMoveToAttributeSmallDiffLevels() {
		for (int dId = 1; dId <= this.dimcnt; dId++) {
			ArrayList<Integer> dim = this.dimGenColumns.get(dId);
			boolean redo = false;
			do {
				redo = false;
				int prevCId = -1;
			    for (int cId : dim) 
				     if (prevCId == -1)
				    	prevCId = cId;
				     else {
				    	if (((double)this.uniqCount[cId] / (double)this.uniqCount[prevCId]) > accuracy) { // detail differs little between 2 levels in hierarchy
				    		redo = changeColumnToAttribute(cId);
				    		if (redo)
				    			break;
				    	}
				   		prevCId = cId;
			    }
			 }
			while(redo);	
		}
	}

	/**
	 * The column is attached to the level just above it. If it was the first level, it is attached
	 * to the column that becomes first. The dimension must hold at least one other column, or
	 * get(index) fails.
	 */
	private boolean changeColumnToAttribute(int cId) {
		int dId = this.getDimensionId(cId);
		if (dId <= 0) 
			return false;
		ArrayList<Integer> dim = this.dimGenColumns.get(dId);
		int index = dim.indexOf(cId);			
		dim.remove(index); // remove by index, not by value
		if (index > 0)
			--index;
	    int baseColumnId = dim.get(index);
	    this.attribute[cId] = baseColumnId;
	    this.attr.get(dId).add(cId);
	    return true;

	}
	
	private void addFKColumnnsDims(ArrayList<String> fKColumns) {
		if (fKColumns != null)
		 for (int index = 1; index <= this.nf; index++ ) {
			String colName = this.headerText.get(index);
			if (fKColumns.contains(colName)) {
				this.clearColumnAssignment(index);
				assigned[index] = used[index] = true;
				this.dimcnt = this.dimcnt+1;
				this.dimGenColumns.get(this.dimcnt).add(index);
				this.dimbase[this.dimcnt] = index;
				this.base[index] = this.dimcnt;
				this.baseRef[index] = index;
				this.attribute[index] = 0;
			}
		 }
	}
	/**
	 * dimcnt is reset to 1. Columns that are measures keep their designation.
	 */
	private void clearDesignationsAndRemoveFKColumns(ArrayList<String> fKColumns) {
		//clears non measure designations and marks FK columns as removed
		if (fKColumns != null) {
		 for (int index = 1; index <= this.nf; index++ ) {
			String colName = this.headerText.get(index);
			if (!measure[index])
			 this.clearColumnAssignment(index);
			if (fKColumns.contains(colName)) {
				// Foreign key columns are marked used, ignored and removed so no later step
				// assigns them.
				this.assigned[index] = this.used[index] = true;
				this.ignore[index] = this.remove[index] = true;
			}
		 }
		 this.dimcnt = 1;
		}

	}
	
	private void setBestGenerationFromAllColumns() {
		ArrayList<Integer> dim;
		for (int dId  = 1; dId <= this.dimcnt; dId++) { 
			dim = this.dimGenColumns.get(dId);
			if (dim != null && dim.size() > 0)
				setBestGenerationFromAllColumns(dim);
		
		}
		
	}
	
	/**
	 * For each generation column, every column in the same attribute chain is graded. A column
	 * with a higher grade and at least as many distinct values is moved to the base generation.
	 */
	private void setBestGenerationFromAllColumns(ArrayList<Integer> dim) {
        double grade, bestGrade;
        int bestGenColID;
        long uc;
		for (int genCId : dim) {
			bestGenColID = genCId;
			uc = this.uniqCount[bestGenColID];
			bestGrade = this.gradeColumnIdForGeneration(bestGenColID);
			for (int cId = 1; cId <= this.nf; cId++) {
			 if (getfirstColumnInChain(cId) == getfirstColumnInChain(genCId)) {
				grade = this.gradeColumnIdForGeneration(cId);
				if (bestGrade < grade && uc <= this.uniqCount[cId]) {
					bestGrade = grade;
					bestGenColID = cId;
				}
			 }
			}
			if (genCId != bestGenColID)
				moveColIdToBaseGeneration(bestGenColID, dim);
		}
	}
	
	private int getfirstColumnInChain(int colId) {
		int first = AutoCubeBuild.getfirstColumnInChain(this.attribute, colId);
		// A column with no chain is its own chain root.
		return first <= 0 ? colId : first;
	}

	/**
	 * Follows attribute links from colId until one points at searchColId. The nf counter bounds
	 * the walk if links form a cycle.
	 */
	private boolean isColInAttributeHeirarchy( int colId, int searchColId) {
		AutoCubeBuild.getfirstColumnInChain(this.attribute,searchColId);
		int breakout = this.nf;
		while (colId > 0) {
			if (this.attribute[colId] == searchColId)
				break;
			AutoCubeBuild.getfirstColumnInChain(this.attribute,colId);
		    if (this.attribute[colId] > 0 )
			   colId = this.attribute[colId];
		    if (breakout-- < 0) {
		    	System.out.println("Warning: breakout loop in table:" + this.tableName + " columnId:" + searchColId);
		    	break;
			}
		  }
		return colId > 0 && this.attribute[colId] == searchColId;

	}


}
