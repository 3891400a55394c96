package oracle.dbtools.crest.model.design.constraint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.relational.ConditionSplitter;
import oracle.dbtools.crest.model.design.relational.FKArc;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;

/**
 * A check constraint of a table, over several of its columns.
 */
public class TableLevelConstraint extends DesignObject {

    public static final String TYPE_NAME = "TableLevelConstraint"; //NOT !10n

    private Table table;
    private String rule = "";

    public TableLevelConstraint(DesignPart designPart) {
        super(designPart);
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule == null ? "" : rule;
    }

    /**
     * When the rule says that exactly one of several foreign keys of the table is set (each
     * alternative has the columns of one foreign key IS NOT NULL and those of the others IS
     * NULL), returns the arc over those foreign keys: an existing arc of the table with the same
     * foreign keys, or a new one. Returns null for other rules.
     */
    public FKArc createArcFromConstraint() {
        // A rule with no table, or a table outside a relational design, never gives an arc.
        if (table == null || !(table.getDesignPart() instanceof RelationalDesign)) {
            return null;
        }
        List<FKIndexAssociation> fks = new ArrayList<FKIndexAssociation>();
        // Each top-level OR alternative must name exactly one foreign key.
        for (String alternative : ConditionSplitter.splitTopLevel(ConditionSplitter.stripParentheses(rule.trim()), "OR")) { //NOT !10n
            Set<String> notNull = new HashSet<String>();
            for (String part : ConditionSplitter.splitTopLevel(ConditionSplitter.stripParentheses(alternative.trim()), "AND")) { //NOT !10n
                // Whitespace runs are collapsed and the text is uppercased. For example, "( a  is
                // not null )" becomes "A IS NOT NULL".
                String p = ConditionSplitter.stripParentheses(part.trim()).replaceAll("\\s+", " ").toUpperCase();
                if (p.endsWith(" IS NOT NULL")) {
                    // Twelve is the length of " IS NOT NULL", so what remains is the column name.
                    notNull.add(unquote(p.substring(0, p.length() - 12)));
                } else if (!p.endsWith(" IS NULL")) {
                    return null;
                }
            }
            FKIndexAssociation fk = findForeignKey(notNull);
            // Each alternative must match a different foreign key. An alternative without IS NOT
            // NULL terms matches none.
            if (fk == null || fks.contains(fk)) {
                return null;
            }
            fks.add(fk);
        }
        // A single foreign key does not form an arc.
        if (fks.size() < 2) {
            return null;
        }
        for (FKArc arc : table.getArcs()) {
            // An existing arc over the same foreign keys is reused, so no duplicate arc is made.
            if (arc.getFkeys().size() == fks.size() && arc.getFkeys().containsAll(fks)) {
                return arc;
            }
        }
        FKArc arc = ((RelationalDesign) table.getDesignPart()).createArc();
        table.addArc(arc);
        for (FKIndexAssociation fk : fks) {
            arc.addFkey(fk);
        }
        return arc;
    }

    private FKIndexAssociation findForeignKey(Set<String> columns) {
        for (FKIndexAssociation fk : table.getFKAssociationsList()) {
            Set<String> names = new HashSet<String>();
            for (FKElement col : fk.getColumns()) {
                // Column names are uppercased to match the uppercased rule text.
                names.add(col.getName().toUpperCase());
            }
            // The sets must be equal exactly, so extra or missing columns give no match. A foreign
            // key without columns never matches.
            if (!names.isEmpty() && names.equals(columns)) {
                return fk;
            }
        }
        return null;
    }

    private static String unquote(String name) {
        String n = name.trim();
        // One pair of double quotes is removed. A lone quote character is kept as it is.
        if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")) {
            return n.substring(1, n.length() - 1);
        }
        return n;
    }

    @Override
    public boolean isDesignLevelAccessibleObject() {
        return false;
    }

    @Override
    public void remove() {
        if (table != null) {
            // The constraint is taken off its table before the object itself is removed.
            table.removeCheckConstraint(this);
        }
        super.remove();
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "TC"; //NOT !10n
    }
}
