package oracle.schema.analysis.core;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Keeps per-column state in arrays indexed by column id from 1 to nf, and per-dimension lists
 * indexed by dimension id from 1 to dimcnt. Dimension 0 holds measures, and 0 in dimbase or
 * baseRef means no column.
 */
public class AutoCubeData {
		// user provided column flags
		  public int[] PKColumnId = {0};

		  /**
		   * The number given to each constant is not stored, so ordinal() does not match it. For
		   * example, CONVERT_TO_CSV is given 4 but has ordinal 6.
		   */
		  static public enum DimDesignationMode {
				 DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
				 DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1), // the default mode if nothing is passed
				 DIM_DESIGNATION_MODE_ALL_FLAT(3),
				 DIM_DESIGNATION_MODE_OAV(5),
				 DIM_DESIGNATION_MODE_OAV_DIM(6),
				 DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
				 CONVERT_TO_CSV( 4 ),
				 DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0); // leave attributes (no dimension designations)

			private DimDesignationMode(int i){}

			}
		// user config flags
		  public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
		
		private static AnalysisLogger LOG = AnalysisLogger.createLogger(AutoCubeData.class);
		public int nf,             // count of data set columns, including PK.
				   dateColumnId = 0 ,
				   dimcnt = 0;// count of dimensions (actually, count of data set columns with "dimension" suppling data besides a measure, including PK).
		public long nr; // count of records
		public int[] attribute, wasAlias, base, baseRef, dimbase, // the id of that dimension's base
				  uniqCount;
		private int[] o2mCnt,m2oCnt, o2oCnt;
		public boolean [] used, measure, // such column was recognized as Measure data column
				extreme, // such column contains Extreme Multi Value(s)
				remove, // skip such column
				assigned; 
		// state and status arrays
		public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
		public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();
		public HashMap<String,Integer> [] columnsValues;
		private ArrayList<String>deletedDimNames = new ArrayList<String>();
		public ArrayList<String> colNames = new ArrayList<String>(),attNames = new ArrayList<String>();
		public ArrayList<String> dimNames = new ArrayList<String>();
		public TableFormatScanner tableFormatScanner;
		private int extremeCount;

		/**
		 * Passing 0 for origDimId makes the method look the dimension up from colId. Both
		 * dimension ids must already have entries in dimGenColumns and attr.
		 */
		public void moveColumnToDimension( int colId, int newDimId, int origDimId ) { // when origDimId is 0, it called at the first time
			if( 0 == origDimId )
				origDimId = getDimensionId( colId );

			int newDimBaseColumnId  = dimbase[newDimId];

				// try to detect the OAV's OBJECT column
			  if( 0 == newDimBaseColumnId && this.isOAVDim() && 1 == PKColumnId.length ) {
				  newDimBaseColumnId = dimbase[newDimId] = PKColumnId[0];
				  // the OBJECT column, that we've just recognized here is always the Level 1, so...
				  if( 0 == dimcnt)
					  dimcnt++;
			  }
			// The column's old assignment is cleared before any new role is set, so it does not
			// hold two roles at once.
			clearColumnAssignment( colId );

			// colId takes over as base when it is more extreme than the current base. The single
			// PK column also takes over when it joins a dimension whose base is extreme.
			if( ( this.isHardExtremeMultiValue( colId ) && !isHardExtremeMultiValue( newDimBaseColumnId ) )
					|| ( isExtremeMultiValue( colId ) && !isExtremeMultiValue( newDimBaseColumnId ) )
					|| ( isExtremeMultiValue( newDimBaseColumnId ) && PKColumnId[0] == colId && 1 == PKColumnId.length ) ) 
			  // well, if the colId is an extreme multi-value column, it deserves being base of newDimId
			{ 
				if( isExtremeMultiValue( colId )) {//either Hard or Soft Extreme Multi-Value
					// swap the base newDimBaseColumnId is not valid colId
					for( int i = 1; i <= nf; i++ )
						if( baseRef[i] == newDimBaseColumnId ) // detected all columns that reference to that old base
							baseRef[i] = colId; // swap with new base(overwrite reference)
					base[newDimBaseColumnId] = 0;
					base[colId] = newDimId;
					baseRef[colId] = colId;
					dimbase[newDimId] = colId;
					// Inserted at index 0 because get(0) of a generation list is always read as
					// the dimension's base.
					dimGenColumns.get(newDimId).add(0, colId); // now colId is the base of newDimId
				}else { // just the reference will suffice
	// the colId will be treated as Attribute
					baseRef[colId] = dimbase[newDimId];
					attribute[colId] = dimbase[newDimId];
					attr.get(newDimId).add( colId );
					attNames.set(colId, getDimensionColName( colId));
				}
				assigned[colId] = true;
				// Adjust dimension node's name by newDimId columns that gave rise to appearance of that Extreme Column	
				// if possible, strip the column's name of this part and assign what is left to the dimension
				// where the Extreme-Value column is base
				String newDimName = getDimensionName(newDimId);	
				// One trailing '.', '_' or ' ' is dropped from the shared prefix. For example,
				// "Cust_" becomes "Cust", which is longer than 3 and replaces the name. "Id_"
				// becomes "Id", so the old name stays.
				String commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, getDimensionName(origDimId) );
				if (!commonName.equals("")) {
					char c = commonName.charAt(commonName.length() - 1);
					if (c == '.' || c == '_' || c == ' ')
						commonName = commonName.substring(0, commonName.length() - 1);
					if (commonName.length() > 3 && !commonName.equals(newDimName))
						dimNames.set(newDimId, commonName);
				}
				
				// The first generation entry of origDimId is removed. Its name moves to
				// deletedDimNames and is blanked, which marks that dimension as emptied.
				if( origDimId != 0 && origDimId != newDimId && dimGenColumns.get(origDimId).contains(colId) ) {
					// origDimId and newDimId cannot be the same, except the first call from outside when origDimId is set to 0
					// extrime value appeared in the origDimId should be the base of this dimension and removed.
					dimGenColumns.get(origDimId).remove( 0 ); 
					deletedDimNames.set(origDimId,dimNames.get(origDimId));
					dimNames.set(origDimId,  "");
					assigned[colId] = true;// to avoid to the attribute of new generation
				}

			} else {
				clearColumnAssignment( colId, origDimId );

				// Skipped columns, and columns already listed in newDimId, fall through without
				// assigned being set.
				if( tableFormatScanner.hint[0].isHeaderHintSkip(colId ) ) // the user wants it be dropped out
					; // do nothing
				else if( dimGenColumns.get(newDimId).contains(colId))
					; // do nothing
				else if( newDimId == 0  ) { // that is measure data column
					measure[colId] = true;
					attribute[colId] = 0;
					assigned[colId] = true;
				} else { // proceed as a generation column in newDimId
					
					// the new Generation Dimension.
					if( tableFormatScanner.hint[0].isHeaderHintGeneration( colId) ) {
						// The generation hint gives the position in the list. With a list of size
						// 2, gen 3 is appended. With gen 1, where the entry at 1 has hint 2, the
						// column is inserted at 1.
						int gen = tableFormatScanner.hint[0].getGenerationNumber(colId );
						if(gen >= dimGenColumns.get(newDimId).size() ) 
							dimGenColumns.get(newDimId).add( colId );
						else { 
							int currentGenColId = dimGenColumns.get(newDimId).get(gen );
							int currentGenHint = tableFormatScanner.hint[0].getGenerationNumber(currentGenColId );
							if (currentGenHint < gen) 
								dimGenColumns.get(newDimId).add( gen, colId );
							else if( currentGenHint == gen && uniqCount[currentGenColId] < uniqCount[colId] ) 
								dimGenColumns.get(newDimId).add( gen, colId );
							else if( currentGenHint > gen && gen < dimGenColumns.get(newDimId).size() ) 
								dimGenColumns.get(newDimId).add( gen, colId ); // insert before the current GEN were encountered.
							else
								dimGenColumns.get(newDimId).add(  colId ); // add to the end of 'dim.GenCols[d]'
						}
						// Each generation column refers to the current head of the list. A gen 0
						// column refers to itself and becomes the base.
						baseRef[colId] = dimGenColumns.get(newDimId).get(0);
						if( 0 == gen ) { // if it is the base
							base[colId] = newDimId;
							dimbase[newDimId] = colId;
							baseRef[colId] = colId; // main reference is on itself
						}
					} else {
						ArrayList<Integer> newDim = dimGenColumns.get(newDimId);
						boolean isAttr = tableFormatScanner.hint[0].isHeaderHintAttribute(colId);
						// -1 is only a placeholder. Because of short-circuit evaluation, it is
						// never used as an index while the list size is not 1.
						int cBaseId = newDim.size() == 1 ? newDim.get(0) : -1;
						if( newDim.size() < 1 && !isAttr )
							newDim.add(colId);
						else if( newDim.size() == 1 && !isAttr &&( this.extreme[cBaseId] || this.extreme[colId] ) ) { //insert to the head of the list(as it becomes the base of the dimension)
							if( uniqCount[cBaseId] < uniqCount[colId] )
								newDim.add( 0, colId );
							else
								newDim.add( colId );
						} else if( newDim.size() < 1 )
							newDim.add( colId );
						else if( uniqCount[ newDim.get(newDim.size() - 1) ] > uniqCount[colId] && areColumnsRelated( newDim.get(newDim.size() - 1), colId ) )
							newDim.add( colId );
						else {// Add as attribute. 
							attribute[colId] = dimbase[newDimId];
							attr.get(newDimId).add(colId);
							// Guards attNames.set against a column id beyond the name list.
							if (colNames != null && colNames.size() > colId)
								attNames.set(colId,  getDimensionColName( colId) );
						}
						baseRef[colId] = dimbase[newDimId]; // is it proper or maybe the source refer to the flat column ?
					} 
					assigned[colId] = true;
				}
			}
		}

		private boolean isExtremeMultiValue(int colId) {
			return( this.isHardExtremeMultiValue( colId ) || isSoftExtremeMultiValue( colId ) );
		}

		public boolean isHardExtremeSingleValue(int colId) {
			return extreme[colId]&& uniqCount[colId] == 1;
		}

		public boolean isSoftExtremeSingleValue(int colId) {
			return extreme[colId]&& uniqCount[colId] == 2;
		}

		/**
		 * A column counts as hard extreme if its one-to-many and one-to-one counts together reach
		 * nf, if its distinct values reach the record count, or if it is the only PK column.
		 */
		public boolean isHardExtremeMultiValue(int colId) { // always consider PK column as such (one column)
			return ( extreme[colId] && (o2mCnt[colId] + o2oCnt[colId] == nf ) )
					|| uniqCount[colId] >= nr || columnsValues[colId].size() >= nr || 
					( 1 == PKColumnId.length &&  PKColumnId[0] == colId ) ;
		}
		
		/**
		 * The 0.999 share means that with nr = 10000, more than 9990 distinct values make an
		 * extreme column soft multi-value.
		 */
		public boolean isSoftExtremeMultiValue(int colId) {
			return  extreme[colId]
					&& (	m2oCnt[colId] + o2oCnt[colId] + extremeCount >= nf 
							|| columnsValues[colId].size() > nr * .999	);
    	}

	/**
	 * Outside the OAV dim modes, numeric dimensions whose extreme columns repeat values are first
	 * turned into measures. Dimensions with text or dimension hints are kept.
	 */
	public void mergeExtremeColumnsToExistingDimensions() { // search for a name that can be partialy matched and can be a part DIM hierarchy
		if( !( dimDesignationMode  == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM )) {
			for( int d0 = 1; d0 <= dimcnt; d0++ ) {
				if( d0 <= 0 || isDimWithTextColumn( d0 ) || isDimWithDimHint( d0 ) )
					continue;
				if( isDimWithExtremeMultiValueWithDuplicates( d0 ) )
					convertDimColumnsToMeasures( d0 );
			}
		}
		// Each free extreme column moves to the first other dimension whose name shares at least 3
		// leading characters with it.
		for ( int i = 1, origDimId, newDimId, inermediateDimId; i <= nf; i++) {
			if(measure[i]  || !extreme[i] || remove[i] )
				continue;
			if(tableFormatScanner.hint[0].isHardHint(i))
				continue;// keep as is;
			origDimId = getDimensionId(i);
			for( newDimId = 1; newDimId <= dimcnt; newDimId++) {
				if( assigned[i] || newDimId == origDimId ) // cid is atached (thru several stages) to another dimension(columnNames like dim child.dim parent) or is a candidate dim in the same diml.
					continue;
				String newDimName = getDimensionName( newDimId );//the dimension name yet can shift
				String commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, origDimId > 0? getDimensionName( origDimId ): getDimensionColName( i) );
				if( commonName.length() >= 3 ) { // a common word
					// First, the very column
					moveColumnToDimension( i, newDimId, origDimId );

					// Second, the origin dimension merge or(and) might be left completely empty - move attributes until the current Dimension is not empty
					for (int deadLock = 0; dimGenColumns.get(origDimId).size() == 0 && attr.get(origDimId).size() > 0 && deadLock++ < 10000;) {
							moveColumnToDimension(attr.get(origDimId).get(0), newDimId, origDimId);
					}
				
					// Third, the origin dimension was empty and the search space is looking for reasonable column names to merge all of them(where before) into the new dimension
					for( int j = 1; j <= nf; j++) {
						// Pulls in single-column dimensions without attributes that share the
						// prefix and have no more distinct values than column i.
						if( measure[j]  || (extreme[j] && !remove[j]) )
							continue;
						inermediateDimId = getDimensionId(j);
						if( inermediateDimId == newDimId ) // cid is atached (thru several stages) to another dimension(columnNames like dim child.dim parent) or is a candidate dim in the same diml.
							continue;
						if( i == j )
							continue;

						commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, getDimensionColName( j ) );
						if( commonName.length() >= 3  && uniqCount[j] <= uniqCount[i] 
							&& dimGenColumns.get(getDimensionId(j)).size() == 1
							&& ( attr.get(getDimensionId(j)) == null || attr.get(getDimensionId(j)).size() == 0)
						) { // a common word

							LOG.debug( "merge column " + j + " with column " + i + " into dim " + newDimId );

							clearColumnAssignment(j, inermediateDimId );
							moveColumnToDimension( j, newDimId, inermediateDimId );
						}
					}
					 // 4. merge those dims that columnNames's can match common word with this extreme multi-value column's columnNames 
					for( int dimId = 1; dimId <= dimcnt; dimId++ ) {
						if( dimGenColumns.get(dimId).size() <= 1 ||  dimId == newDimId )// when the new hierarchy exist
							continue;				
						commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, getDimensionName( dimId ) );
						if( commonName.length() >= 3 ) { // a common word
							mergeDimensionIntoDimension( dimId, newDimId );
						} 
					}
					// Each extreme column is merged into one dimension only.
					break;// the process for a cat column is complete
				}
			}
		}
	}

	/**
	 * The target is the last hard-extreme dimension. A soft one is used only if no hard one comes
	 * before it.
	 */
	private void mergeAttributeHintedFlatDimensionsToExistingExtremeDimensions() {
		int dimId = 0;

		// first, identify extreme dim
		for( int dId = 1; dId <= dimcnt; dId++ ) {
			if( !dimGenColumns.get(dId).isEmpty() ) {
				int baseId = dimbase[dId];
				if( baseId != 0 ) {
					if( isHardExtremeMultiValue( baseId  )) {
						dimId = dId;
					} else if( isSoftExtremeMultiValue( baseId  ) && dimId == 0 )
						dimId = dId;
				}
			}
		}

		if( dimId > 0 ) { // an extreme dimension is already in place.
			for( int d0 = 1; d0 <= dimcnt; d0++ ) {
				if( !dimGenColumns.get(d0).isEmpty() ) {
					int cId = dimbase[d0];
					// Only single-column, attribute-free dimensions whose base has an attribute
					// hint are folded in.
					if( dimGenColumns.get(d0).size() != 1 || !attr.get(d0).isEmpty() || !tableFormatScanner.hint[0].isHeaderHintAttribute(cId) || d0 == dimId )
						continue;
					mergeDimensionIntoDimension( d0, dimId );
				}
			}
		}
	}

	private void mergeNotAssignedColumnsAndCommonPerfixNameFlatDimensionsToExistingExtremeDimensions() {
		ArrayList<Integer>  extremeHardDims = new ArrayList<Integer>(), extremeSoftDims = new ArrayList<Integer>();
		int xDimId = 0;
		for( int dId = 1; dId <= dimcnt; dId++ ) {
			if( !dimGenColumns.get(dId).isEmpty() ) {
				int baseId = dimbase[dId];
				if( baseId != 0 ) {
					if( isHardExtremeMultiValue( baseId  ))
						extremeHardDims.add( dId );
					
					else if( isSoftExtremeMultiValue( baseId  ) ) 
						extremeSoftDims.add( dId );
				}
			}
		}
		if( extremeHardDims.size() > 0 || extremeSoftDims.size() > 0 ) {
			// The target is the last hard-extreme dimension, otherwise the first soft one. If that
			// target holds the date column, the second hard one is used. If there is none, the
			// whole method returns.
			xDimId = extremeHardDims.size() > 0? extremeHardDims.get( extremeHardDims.size()-1 ) : extremeSoftDims.get(0);// quasi-Date or the last Extreme - Assume the last extreme dimension
			// Check if the date dimensions, if the last is not thecolumn is the Date, take the second when exists
			if( xDimId > 0 && !dimGenColumns.get(xDimId).isEmpty() && dimGenColumns.get(xDimId).contains(this.dateColumnId )) 
				if( extremeHardDims.size() > 1 ) 
					xDimId = extremeHardDims.get(1);
				else return;
			// From here the list holds hard dimensions first, then soft ones.
			extremeHardDims.addAll( extremeSoftDims);

			for(int d0 = 1, d1; d0 <= dimcnt; d0++ ) {
				for ( int dimId : extremeHardDims ) {
					if ( dimGenColumns.get(d0).size() == 0 || dimGenColumns.get(d1 = dimId).size() == 0 || d0 == d1)
						continue;
					String newDimName = getDimensionName(dimId), commonName =AutoCubeBuild.greatestCommonPrefix(newDimName, getDimensionName(d0));
					if ( dimGenColumns.get(d0).size() == 1 && attr.get(d0).size() == 0 // there is a single column in the possible dim
							&& commonName.length() >= 3 ) {
						
							// does not check if the dim base == the last dim column levelwize.
							if( this.dateColumnId != dimGenColumns.get(d0).get(0) )
								mergeDimensionIntoDimension( d0, dimId );
						// Stops at the first prefix match, even when the date column prevented the
						// merge.
						break;
					}//skip committed Datetime column
				}
			}
			
			for( int colId = 1; colId <= nf; colId++ ) {
				// && binds tighter than ||, so a removed date column is still placed.
				if ( assigned[colId] || remove[colId] && colId != this.dateColumnId )
					continue;
				for ( int dimId : extremeHardDims ) {
					if ( dimGenColumns.get(dimId).size() == 0)
						continue;
					String newDimName = getDimensionName(dimId);
					String commonName =AutoCubeBuild.greatestCommonPrefix(newDimName, getDimensionColName( colId));
					if (commonName.length() >= 3) {
						moveColumnToDimension( colId, dimId, 0 );
						break;
					}
				}
			}
			
			// if the common name prefixes can be detected between a single Level dimension .1 its base is not the date(?) column
			// for other scenario see: mergeExtremeColumnsToExistingDimensions
			for( int d0 = 1, d1; d0 <= dimcnt; d0++ ) {
				if( !dimGenColumns.get(d0).isEmpty()
						&& !dimGenColumns.get(xDimId).isEmpty() && d0 != (d1= xDimId) && dimGenColumns.get(d0).size() == 1
						&& attr.get(d0).size() == 0 && this.dateColumnId != dimGenColumns.get(d0).get(0) // there is a single column in the possible dim
						&& HeaderHint.nameRelates(getDimensionNameStrip_Dim(d1), getDimensionNameStrip_Dim(d0)) ) { // default rule on symmetric dimension name match
					mergeDimensionIntoDimension( d0, d1 );
				}
			}
			
			// Any column still free that is neither removed nor hinted as a measure goes to the
			// target dimension.
			for( int i = 1; i <= nf; i++ ) {
				if ( assigned[i] || remove[i]
						|| tableFormatScanner.hint[0].getTypeVocabularyHint( i )== HintType.MEASURE )
					continue;
				moveColumnToDimension( i, xDimId, 0 );
			}
		}
	}

	/**
	 * Empties d0 into d1, moving attributes first and generation columns after. In OAV mode the
	 * direction is swapped when the two bases are aliases and d0's base has the base hint.
	 */
	private void mergeDimensionIntoDimension(int d0, int d1) {
		int colId = 0, baseColumnId;
		boolean oavFact = dimDesignationMode.equals(DimDesignationMode.DIM_DESIGNATION_MODE_OAV);
		if (d0 == d1 || oavFact && (dimGenColumns.get(d1) == null | dimGenColumns.get(d1).isEmpty()))
			return;
		if (oavFact) {
			colId = dimGenColumns.get(d0).get(0);
			baseColumnId = dimGenColumns.get(d1).get(0);
			if ((wasAlias[baseColumnId] == colId || wasAlias[colId] == baseColumnId)
					&& tableFormatScanner.hint[0].isVocabularyHeaderHintBase(colId)) { // then we want the one with ID to be
																				// the base !

				int d = d1;
				d1 = d0;
				d0 = d;
			}
		}
		// d1 is to be hosting d0
		for(;attr.get(d0).size() > 0;) {
			colId = attr.get(d0).get(0);
			moveColumnToDimension( colId, d1, d0 );
		}
		// The base is read after the attributes have moved, because those moves can change d1's
		// list.
		baseColumnId = dimGenColumns.get(d1).get(0);// append them to the same dimention
		for(;dimGenColumns.get(d0).size() > 0;) {
			colId = dimGenColumns.get(d0).get(0);
			if (oavFact) {
				// An alias of d1's base is dropped from d0 instead of being moved, so it is not
				// listed twice.
				if (wasAlias[baseColumnId] == colId || wasAlias[colId] == baseColumnId) {
					dimGenColumns.get(d0).remove(0);// drop out
					continue;
				} else
					moveColumnToDimension(colId, d1, d0);
			} else
				moveColumnToDimension(colId, d1, d0);
		}
	}
	
	
	/**
	 * Returns true if any generation or attribute column of the dimension has text in its alias
	 * chain.
	 */
	private boolean isDimWithTextColumn(int d1) {
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		boolean hasText = false;
		for( int colId : hier ) {
			hasText = aliasChainHasText(colId );
			if( hasText )
				break;
		}

		if( !hasText ) {
			attribs = attr.get(d1);
			for( int colId : attribs ) {
				hasText = aliasChainHasText(colId );
				if( hasText )
					break;
			}
		}
		return hasText;
	}

	private boolean isDimWithDimHint(int d1) {
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		boolean hasHint = false;
		for( int i : hier ) {
			hasHint = tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i );
			if( hasHint )
				break;
		}

		if( !hasHint ) {
			attribs = attr.get(d1);
			for( int i : attribs ) {
				hasHint = tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i );
				if( hasHint )
					break;
			}
		}
		if( !hasHint )
			hasHint = hier.size() == 1 && getWidthMergeCount( hier.get(0)) > 0; // check for word width
		return hasHint;
	}
	private boolean isColumnWithExtremeMultiValueNoDuplicates(int colId ) {
		// Many-to-one and one-to-one counts that together reach nf mean the column's values are
		// not repeated.
		return m2oCnt[colId] + o2oCnt[colId] >= nf;
	}
	private boolean isDimWithExtremeMultiValueWithDuplicates(int d1) { //Extreme or hard extreme
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		boolean hasHint = false;
		for( int i : hier ) {
			hasHint = extreme[i] && uniqCount[i] > 1 // exclude single value column
			&& !isColumnWithExtremeMultiValueNoDuplicates( i );
			if( hasHint )
				break;
		}

		if( !hasHint ) {
			attribs = attr.get(d1);
			for( int i : attribs ) {
				hasHint = extreme[i] && uniqCount[i] > 1 && !isColumnWithExtremeMultiValueNoDuplicates( i );
				if( hasHint )
					break;
			}
		}
		return hasHint;
	}
	private void convertDimColumnsToMeasures(int d1) {
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		// Walks backwards so that entries removed from the list during the walk do not shift the
		// ones not yet visited.
		for(int cid, hId = hier.size() - 1; hId >= 0; hId--) {
			cid = hier.get( hId );
			clearColumnAssignment( cid, d1 );
			// Removed or non-numeric columns stay cleared and unassigned.
			if( remove[cid] || !isDBColumnIsOfNumericType( cid ) )
				continue;
			measure[cid] = true;
			// special: if cid was alias to somebody as a source amend that body as a measure too
			moveAliasesToMeasures( cid );
			assigned[cid] = true;
			used[cid] = true;
			attribute[cid] = 0;
			// The measure list of dimension 0 is only added to when it already has entries.
			if( dimGenColumns.get(0).size() > 0 && !dimGenColumns.get(0).contains( cid ) )
				dimGenColumns.get(0).add( cid );
		}
		attribs = attr.get(d1);
		for(int cid, hId = attribs.size() - 1; hId >= 0; hId--) {
			cid = attribs.get( hId );
			clearColumnAssignment( cid, d1 );
			if( remove[cid] || !isDBColumnIsOfNumericType( cid ) )
				continue;
			measure[cid] = true;
			// special: if cid was alias to somebody as a source amend that body as a measure too
			moveAliasesToMeasures( cid );
			assigned[cid] = true;
			used[cid] = true;
			attribute[cid] = 0;
			if( dimGenColumns.get(0).size() > 0 && !dimGenColumns.get(0).contains( cid ) )
				dimGenColumns.get(0).add( cid );
		}
	}

	public void convertAllNumericWithOutDimensionHintsToMeasures( boolean forece ) {
		for ( int d1 = 1; d1 <= dimcnt; d1++ ) {
			if ( isDimWithTextColumn( d1 ) || isDimWithDimHint( d1 ) )
				continue;// do not deal with dims with text values and dims with hints
			convertDimColumnsToMeasures( d1 );
		}
		// The forced pass runs only in OAV modes and only when no measure exists. It ignores
		// dimension hints but still keeps dimensions that have text.
		if( forece && !doesMeasureExist() ) {
			for ( int d1 = 1; d1 <= dimcnt; d1++ ) {
				if ( isDimWithTextColumn( d1 )
						|| !( dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV
								|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM
								|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM ) )
					continue;// only OAV modes, and no dims with text values
				convertDimColumnsToMeasures( d1 );
			}
		}
	}
}
