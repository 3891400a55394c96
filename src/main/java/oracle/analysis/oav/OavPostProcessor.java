/*
 * Makes one pass over the analytic view's joins in list order, removing those it cannot keep and
 * grouping the rest by fact and hierarchy source, then rekeys the base level of every hierarchy
 * behind a group of two or more joins. All changes land in place on the OavApex given to the
 * constructor, which processForComposite also returns.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Finishes the joins of a generated analytic view. A dimension joined to the fact table on
 * several columns (a composite key) gets its base level keyed by all those columns. A join whose
 * fact side is not the fact table, or whose dimension side feeds no hierarchy, cannot be
 * expressed by the analytic view and is dropped.
 */
public class OavPostProcessor {
    /**
     * Appended to a join column to name its key attribute: PROD_ID becomes PROD_ID_ATTR.
     */
    private static final String ATTR_SUFFIX = "_ATTR";

    private final OavApex oavApex;

    public OavPostProcessor(OavApex oavApex) {
        this.oavApex = oavApex;
    }

    /**
     * Returns the object untouched when there is no analytic view or join list; otherwise the
     * joins list must allow removal through its iterator.
     */
    public OavApex processForComposite(AutoCubeData autoCubeData) {
        OavApexAnalyticView analyticView = oavApex.getAnalyticViews();
        if (analyticView == null || analyticView.getJoins() == null) {
            return oavApex;
        }
        // Without AutoCubeData or a table name, factTable stays null and every join skips the
        // fact-side check.
        String factTable = autoCubeData == null || autoCubeData.getTableName() == null ? null
            : SQLOperations.removeDoubleQuoteForPrepareStatement(autoCubeData.getTableName());

        // group the joins by fact and dimension table
        Map<String, List<OavApexJoin>> joinsByTables = new LinkedHashMap<>();
        Iterator<OavApexJoin> joins = analyticView.getJoins().iterator();
        while (joins.hasNext()) {
            OavApexJoin join = joins.next();
            String factSource = join.getFactSource();
            // Passes when the fact source equals the fact table or ends in a dot and its name: for
            // SALES, SH.SALES passes and SH.SALES_HIST is dropped; a null fact source passes too.
            if (factTable != null && factSource != null && !factSource.endsWith("." + factTable)
                && !factSource.equals(factTable)) {
                AnalysisLogger.log("OavPostProcessor: join of " + factSource + " to " + join.getHierarchySource()
                    + " does not start at the fact table, dropped");
                joins.remove();
                continue;
            }
            // A null hierarchy source finds no hierarchy, so such a join is dropped here.
            if (findHierarchies(analyticView, join.getHierarchySource()).isEmpty()) {
                AnalysisLogger.log("OavPostProcessor: no hierarchy reads " + join.getHierarchySource() + ", join dropped");
                joins.remove();
                continue;
            }
            // Two joins from SH.SALES to SH.PRODUCTS share the key SH.SALES=SH.PRODUCTS and so one
            // list; LinkedHashMap keeps groups in first-seen order.
            joinsByTables.computeIfAbsent(factSource + "=" + join.getHierarchySource(), k -> new ArrayList<>()).add(join);
        }

        for (List<OavApexJoin> composite : joinsByTables.values()) {
            // A single join leaves its hierarchy as it is.
            if (composite.size() > 1) {
                for (OavApexHierarchy hier : findHierarchies(analyticView, composite.get(0).getHierarchySource())) {
                    keyBaseLevelByColumns(hier, composite);
                }
            }
        }
        return oavApex;
    }

    /**
     * Owner SH and source PRODUCTS match both SH.PRODUCTS and PRODUCTS; a null hierarchy list or
     * source gives an empty list.
     */
    private static List<OavApexHierarchy> findHierarchies(OavApexAnalyticView analyticView, String hierarchySource) {
        List<OavApexHierarchy> found = new ArrayList<>();
        if (analyticView.getHierarchies() == null || hierarchySource == null) {
            return found;
        }
        for (OavApexHierarchy hier : analyticView.getHierarchies()) {
            String source = hier.getOwner() + "." + hier.getSource();
            if (hierarchySource.equals(source) || hierarchySource.equals(hier.getSource())) {
                found.add(hier);
            }
        }
        return found;
    }

    /**
     * Makes every join column of the dimension a key attribute of the base (last) level.
     */
    private static void keyBaseLevelByColumns(OavApexHierarchy hier, List<OavApexJoin> composite) {
        if (hier.getLevelsDetails() == null || hier.getLevelsDetails().getHierLevels() == null
            || hier.getLevelsDetails().getHierLevels().isEmpty()) {
            return;
        }
        List<OavApexHierLevel> levels = hier.getLevelsDetails().getHierLevels();
        // Levels run top first, so the last is the base; missing attribute details become an empty
        // list to add to.
        OavApexHierLevel base = levels.get(levels.size() - 1);
        if (base.getLevelAttrsDetails() == null) {
            base.setLevelAttrsDetails(new OavApexLevelAttrsDetails(null));
        }
        List<OavApexHierLevelAttribute> attributes = base.getLevelAttrsDetails().getHierLevelAttributes();
        List<String> keys = new ArrayList<>();
        for (OavApexJoin join : composite) {
            String column = join.getHierarchyKeyColumn();
            String attrName = column + ATTR_SUFFIX;
            keys.add(attrName);
            // Matched by attrName only, so an attribute already present is reused instead of added
            // twice.
            boolean exists = false;
            for (OavApexHierLevelAttribute attribute : attributes) {
                if (attrName.equals(attribute.getAttrName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The new attribute reads the join column from the hierarchy's own owner and
                // source.
                OavApexHierLevelAttribute attribute = new OavApexHierLevelAttribute();
                attribute.setAttrName(attrName);
                attribute.setOwner(hier.getOwner());
                attribute.setSource(hier.getSource());
                attribute.setSourceColumn(column);
                List<OavApexClassification> classifications = new ArrayList<>();
                for (String name : new String[] { "CAPTION", "DESCRIPTION" }) {
                    OavApexClassification classification = new OavApexClassification();
                    classification.setName(name);
                    classification.setValue(attrName);
                    classifications.add(classification);
                }
                attribute.setClassifications(classifications);
                attributes.add(attribute);
            }
        }
        // Joins on CUST_ID and REGION_ID give the key [CUST_ID_ATTR, REGION_ID_ATTR], in join
        // order.
        base.setLevelKeyAttribute(keys);
    }
}
