package oracle.schema.analysis.core;
import java.util.ArrayList;
import java.util.Iterator;

public class AutoCubeData {    
	private ArrayList<Integer> constraintColumnsId;

        
	private int[] generateTopParentsList(ArrayList<Integer> baseList)
    {        
        // These arrays are indexed by column id from 1 to nf, and slot 0 stays unused. A value of
        // 0 means "no column".
        int numberOfDecendents[] = new int[nf + 1];
        int tempTopParent[] = new int[nf + 1];
        int topParent[] = new int[nf + 1];
        int count[] = new int[nf + 1];

        Iterator<Integer> it = baseList.iterator();
        while (it.hasNext()) {
            int baseColumnId = it.next();
            tempTopParent[baseColumnId] = getTopParent(baseColumnId);
            numberOfDecendents[baseColumnId] = childColumnCount(tempTopParent[baseColumnId]);
            // Counts how many bases in the list share each top parent.
            count[tempTopParent[baseColumnId]]++;
        }
        it = baseList.iterator();
        while (it.hasNext()) {
            int baseColumnId = it.next();
            int topId = tempTopParent[baseColumnId];
            int bestCommonSize = 0;
            // When several bases share one top parent, only one of them keeps it. Every base in
            // that group has its tempTopParent entry reset to 0, so the group is scanned once.
            if (count[topId] > 1) {
                int bestBaseColumnId = baseColumnId;
                for (int Id = 1; Id <= nf; Id++) {
                    if (tempTopParent[Id] == topId) {
                        int commonSize = AutoCubeBuild.greatestCommonPrefix(headerText.get(topId), headerText.get(Id)).length();
                        if (commonSize > bestCommonSize) {
                            bestCommonSize = commonSize;
                            bestBaseColumnId = baseColumnId;
                        }
                        tempTopParent[Id] = 0;
                    }
                }
                // A count of -1 marks the group as resolved, so a later base from the same group
                // matches neither the "> 1" branch nor the "== 1" branch.
                count[topId] = -1;
                topParent[bestBaseColumnId] = topId;
            } else if (count[topId] == 1) {
                topParent[baseColumnId] = topId;
            }
        }

        it = baseList.iterator();
        while (it.hasNext()) {
            int baseColumnId = it.next();
            int topId = tempTopParent[baseColumnId];
            // A base from a resolved group that was not chosen to keep the shared top parent gets
            // one from the three-argument getTopParent instead.
            if ((count[topId] == -1) && (topParent[baseColumnId] == 0)) {
                topParent[baseColumnId] = getTopParent(baseColumnId, topParent, count);
            }
        }

        return topParent;
    }    
    private void reorderHierarchyAndAttributes(ArrayList<Integer> _hierColumns, ArrayList<Integer> _attrColumns) {
        int maxChildCountId, maxId, bt, origBaseId, origDimId;
        String dimName;
        Iterator<Integer> i;

        if (isHierarchyValid(_hierColumns, _attrColumns)) {
            return;
        }

        ArrayList<Integer> columns, aColumns, gColumns;
        columns = new ArrayList<Integer>();
        aColumns = new ArrayList<Integer>();
        gColumns = new ArrayList<Integer>();
        columns.addAll(_hierColumns);
        columns.addAll(_attrColumns);
        // Safe because isHierarchyValid returns true when both lists are empty, so at least one
        // column is present here.
        dimName = getDimensionName(getDimensionId(columns.get(0)));
        maxId = origDimId = origBaseId = 0;
        if (_hierColumns.size() > 0) {
            origDimId = base[origBaseId = _hierColumns.get(0)];
        }
        if (columns.size() > 1) {
            // With no hierarchy columns this starts at column 0, and uniqCount[0] becomes the
            // value to beat.
            maxId = origBaseId;
            // Move base to the generation, it must be the entity with most unique values
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                if (uniqCount[maxId] < uniqCount[columnId]) {
                    maxId = columnId;
                }
            }
            gColumns.add(maxId);

            // make all other dimensions attributes
            if (!_hierColumns.isEmpty()) {
                maxChildCountId = _hierColumns.get(_hierColumns.size() - 1);
            } else {
                maxChildCountId = _attrColumns.get(0);
            }
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                // A column with more children only wins if its hint refers to this dimension, or
                // if neither it nor the current winner does.
                if ((childColumnCount(columnId, true) > childColumnCount(maxChildCountId, true))
                        && (tableFormatScanner.hint[columnId].getReferenceObjectName().equalsIgnoreCase(dimName)
                        || (!tableFormatScanner.hint[columnId].getReferenceObjectName().equalsIgnoreCase(dimName) && !tableFormatScanner.hint[maxChildCountId].getReferenceObjectName().equalsIgnoreCase(dimName)))) {
                    maxChildCountId = columnId;
                }
            }
            if (maxId != maxChildCountId) {
                gColumns.add(maxChildCountId);
            }
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                if ((maxChildCountId != columnId) && (columnId != maxId)) {
                    if (tableFormatScanner.hint[0].isHardAttributeHint(columnId) || tableFormatScanner.hint[0].isHeaderHintAttribute(columnId) || !isM2O(columnId, maxChildCountId)) {
                        aColumns.add(columnId);
                    } else {
                        gColumns.add(columnId);
                        // Moves the new generation toward the front while it is isO2M with its
                        // predecessor, or isM2M with fewer unique values. It stops at the first
                        // pair that is neither. Here y > 0, so the column can reach index 0.
                        for (int y = gColumns.size() - 1; y > 0; y--) {
                            int c1 = gColumns.get(y - 1);
                            int c2 = gColumns.get(y);
                            if (isO2M(c1, c2)) {
                                swapArr(gColumns, y, (y - 1));
                            } else if (isM2M(c1, c2)) {
                                if (uniqCount[c1] < uniqCount[c2]) {
                                    swapArr(gColumns, y, (y - 1));
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
            // With only two generations nothing is demoted. Walking from the end means a removal
            // at y never shifts the indices still to be visited.
            if (gColumns.size() > 2) {
                for (int y = gColumns.size() - 1; y > 0; y--) {
                    int c1 = gColumns.get(y - 1);
                    int c2 = gColumns.get(y);
                    if (isO2O(c1, c2)) {
                        if (!tableFormatScanner.hint[0].isHardHint(c2)) {
                            aColumns.add(c2);
                            int index = y;
                            gColumns.remove(index);
                        }
                    } else if (isM2M(c1, c2) && y > 1) {
                        int c0 = gColumns.get(y - 2);
                        int colId = c2;
                        int index = y;
                        if (isM2M(c1, c0)) {
                            colId = c1;
                            index = y - 1;
                        }
                        if (!tableFormatScanner.hint[0].isHardHint(colId)
                        && !tableFormatScanner.hint[0].isHeaderHintGeneration(colId)) {
                            aColumns.add(colId);
                            gColumns.remove(index);
                        }
                    }
                }
            }
            // Falls back to the original base. It is first taken out of the attributes so it does
            // not end up in both lists.
            if (gColumns.isEmpty()) {
                bt = aColumns.indexOf(origBaseId);
                if (bt >= 0) {
                    aColumns.remove(bt);
                }
                gColumns.add(origBaseId);
            }
            // A single-level hierarchy takes its first attribute that is not a hard attribute as a
            // second generation. The break right after the removal keeps the iterator from being
            // used on the modified list.
            if (gColumns.size() == 1 && aColumns.size() > 0) {
                i = aColumns.iterator();
                while (i.hasNext()) {
                    int columnId = i.next();
                    if (!tableFormatScanner.hint[0].isHardAttributeHint(columnId)) {
                        gColumns.add(columnId);
                        aColumns.remove(aColumns.indexOf(columnId));
                        break;
                    }
                }
            }
            int baseId = gColumns.get(0);
            // The new base inherits the dimension id of the original base.
            base[baseId] = origDimId;
            // Save result
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                // For attributes, attribute holds the base id. For generations it holds 0. Every
                // column gets baseRef set to the base.
                this.attribute[columnId] = aColumns.contains(columnId) ? baseId : 0;
                this.baseRef[columnId] = baseId;
            }
            // Both lists are refilled in place so the caller sees the new order.
            _hierColumns.clear();
            _hierColumns.addAll(gColumns);
            _attrColumns.clear();
            _attrColumns.addAll(aColumns);

            // fixDimondHierarchy runs twice over the new generations. Every column either pass
            // returns becomes an attribute of the base.
            ArrayList<Integer> removed = fixDimondHierarchy(_hierColumns);
            ArrayList<Integer> removed2 = fixDimondHierarchy(_hierColumns);
            removed.addAll(removed2);

            i = removed.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                this.attribute[columnId] = baseId;
                this.assigned[columnId] = true;
                this.baseRef[columnId] = baseId;
            }
            _attrColumns.addAll(removed);
        }
    }
    private boolean isHierarchyValid(ArrayList<Integer> _hierColumns, ArrayList<Integer> _attrColumns) {
        int colId1, colId2;
        int maxChildCountId;

        colId1 = 0;
        if (_hierColumns.isEmpty() && _attrColumns.isEmpty()) {
            return true;
        } else {
            // Attributes hanging on at most one generation always force a reorder. This also
            // guarantees _hierColumns is not empty from here on, so the get at line 233 cannot
            // fail.
            if ((_hierColumns.size() <= 1) && (_attrColumns.size() > 0)) {
                return false;
            }
        }

        ArrayList<Integer> columns = new ArrayList<Integer>();
        columns.addAll(_hierColumns);
        columns.addAll(_attrColumns);
        if (!_hierColumns.isEmpty()) {
            maxChildCountId = _hierColumns.get(_hierColumns.size() - 1);
        } else {
            maxChildCountId = _attrColumns.get(0);
        }
        Iterator<Integer> i = columns.iterator();
        while (i.hasNext()) {
            int columnId = i.next();
            if (childColumnCount(columnId, true) > childColumnCount(maxChildCountId, true)) {
                maxChildCountId = columnId;
            }
        }
        if (maxChildCountId != _hierColumns.get(_hierColumns.size() - 1)) {
            return false;
        }

        // Generations must not grow in unique values from base upward. Column ids start at 1, so
        // colId1 == 0 marks the first element.
        i = _hierColumns.iterator();
        while (i.hasNext()) {
            colId2 = i.next();
            if (colId1 == 0) {
                colId1 = colId2;
            } else {
                if (uniqCount[colId1] < uniqCount[colId2]) {
                    return false;
                }
                if (isM2O(colId2, colId1)) {
                    return false;
                }
                if (isM2O(maxChildCountId, colId1)) {
                    return false;
                }
                colId1 = colId2;
            }
        }
        if (colId1 == 0) {
            return false;
        }

        // Every attribute is checked against the base, the first generation.
        colId1 = _hierColumns.get(0);
        i = _attrColumns.iterator();
        while (i.hasNext()) {
            colId2 = i.next();
            if (uniqCount[colId1] < uniqCount[colId2]) {
                return false;
            }
            if (isM2O(colId2, colId1)) {
                return false;
            }
        }

        return true;
    }
    private boolean between(int baseColumnId, int columnId, int topParent) {
        return isM2O(columnId, topParent) && isO2M(columnId, baseColumnId);
    }
    private boolean isConstrainsHierarachy()
    {
        // Needs more than two constraint columns, each isM2O to the next one. isConstarain()
        // already accepts two.
        if (constraintColumnsId != null && constraintColumnsId.size() > 2)
        {
            for(int sId = 0; sId < constraintColumnsId.size()-1; sId++)
            {
                int cId1 = constraintColumnsId.get(sId);
                int cId2 = constraintColumnsId.get(sId + 1);
                if (!isM2O(cId1, cId2))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    

    private void sortConstrains() {
        // Bubble sort by uniqCount, largest first. Equal counts keep their order. Example: counts
        // 5, 20, 10 end up as 20, 10, 5.
        if (constraintColumnsId != null && constraintColumnsId.size() > 2) {
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int sId = 0; sId < constraintColumnsId.size() - 1; sId++) {
                    int sUniqCnt = uniqCount[constraintColumnsId.get(sId)];
                    int nUniqCnt = uniqCount[constraintColumnsId.get(sId + 1)];
                    if (sUniqCnt < nUniqCnt) {
                        int tmp = constraintColumnsId.get(sId);
                        constraintColumnsId.set(sId, constraintColumnsId.get(sId + 1));
                        constraintColumnsId.set(sId+1, tmp);
                        changed = true;
                    }
                }
            }
        }
    }     
        
    public boolean isConstarain() {
        return (constraintColumnsId != null && constraintColumnsId.size() > 1);
    }
    public boolean isConstarain(int colId) {
        return isConstarain() && constraintColumnsId.contains(colId);
    }
    

    private void generateBasicDimensions() {
        ArrayList<Integer> bases;
        boolean hasText, attributesFound;
        boolean dimondHierarchy;

        attributesFound = false;
        int cId = 0;
        // Repeats only in ATTRIBS_AS_MULTILEVEL_DIMS mode, and only while the last pass still
        // found attributes.
        do {
            analyzeUpdateOneMany(true);
            analyzeModifyOneMany();
            bases = getBaseColumnList();
            int baseTopParent[] = generateTopParentsList(bases);
            Iterator<Integer> it = bases.iterator();
            attributesFound = false;
            while (it.hasNext()) {
                int baseColumnId = it.next();
                int topParent = getTopParent(baseColumnId, baseTopParent);
                if (this.assigned[baseColumnId]) {
                    continue;
                }
                dimondHierarchy = false;
                // Dimension ids start at 1. dimGenColumns and attr are written with set at dimcnt,
                // so they must already hold a slot at that index.
                dimcnt = dimcnt + 1;
                this.base[baseColumnId] = dimcnt;
                this.dimbase[dimcnt] = baseColumnId;
                this.baseRef[baseColumnId] = baseColumnId;
                this.assigned[baseColumnId] = true;
                hasText = aliasChainHasText(baseColumnId);
                ArrayList<Integer> hierColumns = new ArrayList<Integer>();
                hierColumns.add(baseColumnId);
                // The top parent is marked assigned early so the scan below cannot take it as a
                // middle generation. It is appended last at line 388.
                this.assigned[topParent] = true;
                baseRef[topParent] = baseColumnId;
                if (hasText == false) {
                    hasText = aliasChainHasText(topParent);
                }
                for (int columnId = 1; columnId <= nf; columnId++) {
                    if ((!this.assigned[columnId]) && between(baseColumnId, columnId, topParent) && (!this.ignore[columnId]) && (!this.remove[columnId]) && (((!this.none[columnId]) && ((!this.noChild[columnId]) || isOAVDim()) && ((!this.noParent[columnId]) || isOAVDim())) || tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId)) && !this.tableFormatScanner.hint[0].isHardAttributeHint(columnId)) {
                        if (hasText == false) {
                            hasText = aliasChainHasText(columnId);
                        }
                        hierColumns.add(columnId);
                        this.assigned[columnId] = true;
                        this.baseRef[columnId] = baseColumnId;
                        // Same ordering step as in reorderHierarchyAndAttributes, but y > 1 keeps
                        // the base at index 0 fixed.
                        for (int y = hierColumns.size() - 1; y > 1; y--) {
                            int c1 = hierColumns.get(y - 1);
                            int c2 = hierColumns.get(y);
                            if (isO2M(c1, c2)) {
                                swapArr(hierColumns, y, (y - 1));
                            } else if (isM2M(c1, c2)) {

                                if (uniqCount[c1] < uniqCount[c2]) {
                                    swapArr(hierColumns, y, (y - 1));
                                }
                                dimondHierarchy = true;                                
                            } else {
                                break;
                            }
                        }
                    }
                }
                if (isConstrainsHierarachy())
                {///All must be assigned in this case
                    // The constraint list itself is stored as the hierarchy, so later edits to
                    // either one affect both.
                    hierColumns = constraintColumnsId;
                    fixHeirarchyAssign(hierColumns);
                    topParent = hierColumns.get(hierColumns.size()-1);
                }
                else if (topParent != baseColumnId) {
                    hierColumns.add(topParent);
                }
                dimGenColumns.set(dimcnt, hierColumns);

                if (dimondHierarchy) {
                    fixDimondHierarchy(dimGenColumns.get(dimcnt));
                }

                // Columns isO2M or isO2O to the base become attributes of this dimension, subject
                // to the designation mode and hint filters below.
                for (int columnId = 1; columnId <= nf; columnId++) {
                    if ((isO2M(columnId, baseColumnId) || ((isO2O(baseColumnId, columnId) && !this.none[columnId] && !this.noChild[columnId]) || this.tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId))) && !this.ignore[columnId] && !this.assigned[columnId] && !this.remove[columnId]) {
                        if (((this.tableFormatScanner.hint[0].isIntrinsicHints() == false) || this.tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId)) && (dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_OAV && dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS || !isTypeNumericHinttedAsMeasure(columnId)) && (dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS)) {
                            if (hasText == false) {
                                hasText = aliasChainHasText(columnId);
                            }
                            attr.get(dimcnt).add(columnId);
                            if (attribute[columnId] == 0) {
                                attribute[columnId] = baseColumnId;
                            }
                            assigned[columnId] = true;
                            baseRef[columnId] = baseColumnId;
                            attributesFound = true;
                        }
                    }
                }

                // Verify that dimension is not string based and delete it
                if (hasText == false) {
                    for (int columnId = 1; columnId <= nf; columnId++) {
                        // Do not check attributes which already belong to another hierarchy
                        if (((isO2M(columnId, baseColumnId)) || ((isO2O(baseColumnId, columnId)))) && ((!none[columnId]) && (!noChild[columnId])) && (baseRef[columnId] == baseColumnId) && (!remove[columnId])) {
                            hasText = aliasChainHasText(columnId);
                            if (hasText) {
                                break;
                            }
                        }
                    }
                }
                // A dimension without any text column is dropped. Numeric columns in it become
                // measures, and the rest are released for later dimensions.
                if (hasText) {
                } else {
                    if (isDimWithDimHint(dimcnt) || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM) {
                    } else {
                        Iterator<Integer> i = hierColumns.iterator();
                        while (i.hasNext()) {
                            int columnId = i.next();
                            if (isDBColumnIsOfNumericType(columnId)) {
                                measure[columnId] = true;
                                //As it is numeric - make numeric measure
                                base[columnId] = baseRef[columnId] = 0;
                                moveAliasesToMeasures(columnId);
                                attribute[columnId] = 0;                                
                            } else { // Remove dimension from the list
                                assigned[columnId] = false;
                            }
                        }
                        ArrayList<Integer> attrColumns = attr.get(dimcnt);  
                        i = attrColumns.iterator();
                        while (i.hasNext()) {
                            int columnId = i.next();
                            if (isDBColumnIsOfNumericType(columnId)) {
                                measure[columnId] = true;
                                baseRef[columnId] = 0;
                                moveAliasesToMeasures(columnId);
                                attribute[columnId] = 0;
                            } else { // Remove dimension from the list
                                assigned[columnId] = false;
                            }
                        }                       
                        //Delete dimension and drop the counter
                        dimGenColumns.remove(dimcnt);
                        attr.remove(dimcnt);
                        dimcnt = dimcnt - 1;
                        continue;
                    }
                }
            }
        } while (attributesFound && (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS));
        fillAttributeAndbaseRefArray();

        if (isOAVDim()) {
        }
    }
    private void fixHeirarchyAssign(ArrayList<Integer> hier)
    {
        for(int cId : hier)
        {
            clearColumnAssignment(cId);
            moveColumnToDimension(cId, 1, 0);
        }
    }    
    private void fillAttributeAndbaseRefArray() {
        alternate = new int[nf + 1];
        ArrayList<Integer> A, D;
        int gen = 0;
        for (int dId = 1; dId <= dimcnt; dId++) {
            D = dimGenColumns.get(dId);
            if (D.size() != 0) {
                int baseCol = D.get(0);
                dimbase[dId] = baseCol;
                gen = D.size() - 1;
                A = attr.get(dId);
                // A 0 entry ends the attribute list early.
                for (int j = 0; A.size() > j && A.get(j) != 0; j++) {
                    int dscId = A.get(j);
                    // Searches from the top generation down to the base. The first generation that
                    // is isO2M or isO2O with the attribute becomes its parent.
                    for (int k = gen; k >= 0; k--) {
                        if (isO2M(dscId, D.get(k))
                                || isO2O(dscId, D.get(k))) {
                            // Attribute found, save parent generation
                            attribute[dscId] = D.get(k);
                            baseRef[dscId] = baseCol;
                            break;
                        }
                    }
                }

                //Verify that all attributes are assigned
                for (int j = 0; A.size() > j && A.get(j) != 0; j++) {
                    // An attribute with no parent generation is removed and released. The j--
                    // compensates for the index shift caused by the removal.
                    if (attribute[A.get(j)] == 0) {
                        assigned[A.get(j)] = false;
                        attr.get(dId).remove(j);
                        j--;
                    }
                }

                // Every generation points back to the base, stopping at a 0 entry.
                for (gen = 0; gen < D.size() && D.get(gen) != 0; gen++) {
                    baseRef[D.get(gen)] = baseCol;
                }
            }
        }
    }
    private void verifyAndSwitchLargestColumnToGeneration() {
        for (int dId = 1; dId <= dimcnt; dId++) {
            ArrayList<Integer> dim = dimGenColumns.get(dId);
            Iterator<Integer> i = dim.iterator();
            while (i.hasNext()) {
                int cId = i.next();
                verifyAndSwitchLargestColumnToGeneration(cId);
            }
        }
    }
    private void verifyAndSwitchLargestColumnToGeneration(int columnId) {
        int dimId = getDimensionId(columnId);
        if (dimId != 0) {
            // Runs for generations, and for attributes unless there is exactly one PK column other
            // than this one.
            if (attribute[columnId] == 0 || PKColumnId.length !=1 || columnId == PKColumnId[0]) {
                int baseColumnId = baseRef[columnId];
                if (tableFormatScanner.hint[0].isHardBase(baseColumnId)) {
                } else {
                    // Find the attribute of this column with the most unique values
                    int maxColId = columnId;
                    for (int colId = 1; colId <= nf; colId++) {
                        // Only attributes that point directly at this column are considered. A tie
                        // keeps the current column.
                        if ((attribute[colId] == columnId) && (uniqCount[colId] > uniqCount[maxColId])) {
                            maxColId = colId;
                        }
                    }
                    if (maxColId != columnId) {
                        attribute[columnId] = maxColId;
                        Iterator<Integer> i = attr.get(dimId).iterator();
                        int index = 0;
                        while (i.hasNext()) {
                            int cId = i.next();
                            if (cId == maxColId) {
                                // set does not change the list structure, so the iterator stays
                                // valid.
                                attr.get(dimId).set(index,  columnId);
                                // When the column was the base, the larger attribute takes over
                                // the base role and every baseRef that pointed at the old base.
                                if (base[columnId] != 0) {
                                    // Replace base reference in baseRef
                                    for (int colId = 1; colId <= nf; colId++) {
                                        if (baseRef[colId] == columnId) {
                                            baseRef[colId] = maxColId;
                                        }
                                    }
                                    base[columnId] = 0;
                                    base[maxColId] = dimId;
                                    dimbase[dimId] = maxColId;
                                }
                                attribute[maxColId] = 0;
                            } else {
                                index++;
                            }
                        }
                        i = dimGenColumns.get(dimId).iterator();
                        index = 0;
                        while (i.hasNext()) {
                            int cId = i.next();
                            if (cId == columnId) {                             
                                dimGenColumns.get(dimId).set(index, maxColId);
                                break;
                            }
                            else {
                                index++;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * The numbers passed to the constructor are not stored, so only the constant names and
     * declaration order exist at runtime.
     */
    public static enum DimDesignationMode {
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),       
        DIM_DESIGNATION_MODE_ALL_FLAT(3),        
        DIM_DESIGNATION_MODE_OAV(5),
        DIM_DESIGNATION_MODE_OAV_DIM(6),
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),        
        CONVERT_TO_CSV(4), 
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);
   
        DimDesignationMode(int val) {
        }
    }
    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    public int nf;
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();
    public int[] alternate;
    public int[] attribute;
    public boolean[] measure;
    public boolean[] noChild;
    public boolean[] noParent;
    public boolean[] none;
    public boolean[] ignore;
    public boolean[] remove;
    public boolean[] assigned;
    public int[] base, baseRef, dimbase;
    public int dimcnt = 0;
    public ArrayList<String> headerText;
    public int[] uniqCount;
    public TableFormatScanner tableFormatScanner;  
    /**
     * The default single entry 0 means no primary key column.
     */
    public int[] PKColumnId = {0};
}
