/*
 * Pulls table names, table.column references and equality joins out of SQL text that nests JSON
 * objects and subqueries, such as a JSON duality view definition. listInTopLevel splits one level
 * of the text at top-level commas and bracket groups, and the two getListFromNestSqlJsonList
 * overloads repeat that split until only leaf tokens and lone bracket markers remain.
 * setListFromNestSqlJsonString walks those tokens once, collecting alias:column pairs inside
 * braces, FROM table aliases and WHERE equalities. Aliases are resolved only after the walk, so
 * the last FROM that binds an alias decides its table everywhere. The three result lists are
 * instance state: each call adds to them and re-sorts them, and the getters hand them out.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NestedSqlJson {
    /**
     * Equality joins as "table.column=table.column" with aliases resolved, with no repeats, sorted
     * after each parse.
     */
    private ArrayList<String> joinList = new ArrayList<>();
    /**
     * Resolved column references as "table.column", with no repeats, sorted after each parse.
     */
    private ArrayList<String> tableDotColumList = new ArrayList<>();
    /**
     * Table names taken from FROM clauses that carry an alias, with no repeats, sorted after each
     * parse.
     */
    private ArrayList<String> tableList = new ArrayList<>();

    /**
     * Splits one nesting level: top-level commas separate tokens, each outermost ()/{} group
     * becomes one token, and quoted text is not split; e.g. "a, b" gives [a, b] and "(x, y)" gives
     * [(, x, y, )].
     */
    private static ArrayList<String> listInTopLevel(String tmp) {

        ArrayList<String> list = new ArrayList<>();
        boolean inDoubleQuote = false;
        boolean inSingleQuote = false;
        int nest = 0;
        int lastComa = 0;
        char lastChar = 0;
        
        // A string of one character or none yields an empty list, so a lone one-letter token
        // vanishes from the flattened output.
        if (tmp.length() <= 1) return list;

        char openChar = tmp.charAt(0);
        char closeChar = tmp.charAt(tmp.length()-1);
        int startPrentesis = 0;
        // Only a matching outer pair is stripped; its two characters are emitted as separate
        // tokens so the caller can track JSON depth.
        boolean wrap = ((openChar == '(' && closeChar == ')') || (openChar == '{' && closeChar == '}'));

        if (wrap) {
            tmp = tmp.substring(1, tmp.length()-1);
            list.add(openChar+"");
        }
        for (int i=0; i<tmp.length(); i++){
            char c = tmp.charAt(i);
            switch (c) {
                case '(':
                case '{':
                    // The start index is set only at depth zero, so it marks where the outermost
                    // group begins, not an inner one.
                    if (!inDoubleQuote && !inSingleQuote && ((nest)==0)) {
                        startPrentesis = i;
                    }
                    nest++;
                    break;
                case ')':
                case '}':
                    if (!inDoubleQuote && !inSingleQuote) {
                        if ((--nest) <= 0 ) {
                            if (nest==0) {
                                // The emitted group runs from its own opening bracket, so text
                                // before it (such as "SELECT JSON") is not part of this token.
                                list.add(tmp.substring(startPrentesis, i+1).toString().trim());
                                startPrentesis = i+1;
                            }
                        }
                    }
                    break;
                case ',':
                    // The case has no break and falls through to default, where a comma matches
                    // neither quote test, so nothing beyond the split happens.
                    if (nest<=0 && !inDoubleQuote && !inSingleQuote) {
                        list.add(tmp.substring(lastComa, i).toString().trim());
                        lastComa = i + 1;
                    }
                default:
                    if (c == '"' && !inSingleQuote) {
                        // A quote preceded by a backslash does not toggle the quote state, so an
                        // escaped quote stays inside its string.
                        if (lastChar != '\\') inDoubleQuote = !inDoubleQuote;
                    }
                    if (c == '\'' && !inDoubleQuote) {
                        if (lastChar != '\\') inSingleQuote = !inSingleQuote;
                    }
            }
            lastChar = c;
        }
        if (lastComa < tmp.length() - 1) {
            // Takes the tail after whichever came last, the last comma or the last closed group;
            // e.g. "SELECT JSON {'a': t.a} FROM tab t" yields "{'a': t.a}" and then "FROM tab t",
            // with the prefix dropped.
            list.add(tmp.substring(Math.max(lastComa,startPrentesis), tmp.length()).toString().trim());
        }
        if (wrap) {
            list.add(closeChar+"");
        }
        return list;
    }

    /**
     * Flattens tokens one level per call: bracket markers pass through and every other token is
     * split again by the String overload, so the output is ordered leaves framed by their bracket
     * markers.
     */
    private static ArrayList<String> getListFromNestSqlJsonList(ArrayList<String> inList) {
        ArrayList<String> outList = new ArrayList<>();
        for (String str : inList) {

            // keep single bracket tokens ( { ) } as they are
            if (str.length()==1 && "{}()".contains(str)) {
                outList.add(str); continue;
            }

            // go deep one level per recurse
            outList.addAll(getListFromNestSqlJsonList(str)); 
        }
        return outList;
    }

    private static ArrayList<String> getListFromNestSqlJsonList(String str) {
        ArrayList<String> inList = listInTopLevel(str);
        // The recursion stops once a split hands back exactly the input as its only element; a
        // token that splits to nothing contributes no leaves.
        if (inList.size()==1 && inList.get(0).equals(str)) return inList;
        ArrayList<String> res =  getListFromNestSqlJsonList(inList);
        return res;
    }

    public void setListFromNestSqlJsonString(String str) {
        ArrayList<String> tokenList = getListFromNestSqlJsonList(str);

        HashMap<String,String> tableColumnAlias = new HashMap<>();
        ArrayList<String> colAliasTableAliasColList = new ArrayList<>();
        ArrayList<String> joinWithTableAliasList = new ArrayList<>();
        HashMap<String,String> tableAliasMap = new HashMap<>();

        // Depth counts open braces, so inJson stays true inside the braces of nested subqueries
        // and turns false only when the outermost brace closes.
        boolean inJson = false;
        int jsonDepth = 0;

        for (String vrb : tokenList) {
            if (vrb.equals("{")) {
                jsonDepth++;
                inJson = true; continue;
            }
            if (vrb.equals("}")) {
                inJson = --jsonDepth > 0;
                continue;
            }

            // collect alias:column pairs inside the JSON braces
            if (inJson) {
                // Only leaf pairs are kept; the key keeps its quotes, e.g. "'sales':   s.sales" is
                // stored as "'sales':s.sales".
                if (!vrb.contains("{") && vrb.contains(":")) {
                    int loc = vrb.indexOf(":");
                    String colAlias = vrb.substring(0, loc).trim();
                    String colTableAliasDotcolName = vrb.substring(loc+1).trim();
                    vrb = colAlias + ":" + colTableAliasDotcolName;
                    colAliasTableAliasColList.add(vrb);
                    continue;
                }
            }

            // parse FROM and WHERE clauses, including those of subqueries inside the JSON braces
            String lcvrb = vrb.toLowerCase().replaceAll("\\s", " ");
            int withLoc = lcvrb.indexOf(" with ");
            int whereLoc = lcvrb.indexOf(" where ");
            // The table part ends at " with " if present, otherwise at " where ", otherwise at the
            // end of the token.
            int ndx = withLoc;
            if (ndx < 0) {
                ndx = whereLoc;
            }
            if (ndx < 0) {
                ndx = vrb.length();
            }

            if (lcvrb.startsWith("from ") && ndx > 5) {
                // E.g. "FROM time_dim t with update WHERE s.day_id = t.day_id" gives "time_dim t",
                // which is split into table time_dim and alias t.
                String tableNameAlias = vrb.substring(5, ndx).trim();
                int loc = tableNameAlias.indexOf(" ");
                // A FROM without a space after the table name has no alias, and its table is not
                // recorded.
                if (loc > 0) {
                    String tableName = tableNameAlias.substring(0, loc).trim();
                    String alias = tableNameAlias.substring(loc+1).trim();

                    if (tableAliasMap.containsKey(alias) && !tableAliasMap.get(alias).equals(tableName)) {
                        System.out.println("table(" + tableName + ") alias " + alias + " already exists for table " + tableAliasMap.get(alias));
                    }
                    // A reused alias is reported and then overwritten; since columns are resolved
                    // after the walk, every column using that alias maps to the later table.
                    tableAliasMap.put(alias, tableName);

                    if (!tableList.contains(tableName)) tableList.add(tableName);
                }
            }

            if (whereLoc > 0) {
                // Adding 6 lands on the space after "where", which trim removes; the check above
                // needs text before " where ".
                String whereStr = vrb.substring(whereLoc + 6).trim();

                String [] whereArray = whereStr.split("=");
                String leftOp = whereArray[0].trim();
                String rightOp = null;

                // Chains conditions across AND: "a.x = b.x AND b.y = c.y" splits into "a.x", "b.x
                // AND b.y", "c.y", giving a.x=b.x and then b.y=c.y.
                for (int i=1; i<whereArray.length; i++) {
                    String tmp = rightOp = whereArray[i].trim();
                    int nextLoc = tmp.toLowerCase().replaceAll("\\s", " ").indexOf(" and ");
                    if (nextLoc > 0) {
                        joinWithTableAliasList.add(leftOp + "=" + tmp.substring(0, nextLoc).trim());
                        leftOp = tmp.substring(nextLoc+5).trim();
                    } else {
                        joinWithTableAliasList.add(leftOp + "=" + rightOp);
                    }
                }
            }
        }
        // translate table aliases in the collected columns to table names
        for (String vrb : colAliasTableAliasColList) {
            int loc = vrb.indexOf(":");
            String colAlias = vrb.substring(0, loc).trim();
            String colTableAliasDotcolName = vrb.substring(loc+1).trim();

            String tableDotColumn = translateAliasToTableInColumn(tableAliasMap, colTableAliasDotcolName);
            // A key already bound to a different column is reported and its new column is not
            // listed, yet the map still takes the new value.
            if (tableColumnAlias.containsKey(colAlias) && !tableColumnAlias.get(colAlias).equals(tableDotColumn)) {
                System.out.println("alias(" + colAlias + ") already in use " + tableColumnAlias.get(colAlias));
            } else {
                if (!tableDotColumList.contains(tableDotColumn)) {
                    tableDotColumList.add(tableDotColumn);
                }
            }

            tableColumnAlias.put(colAlias, tableDotColumn);
        }

        // E.g. "s.day_id=t.day_id" with s bound to units_fact_50k and t to time_dim becomes
        // "units_fact_50k.day_id=time_dim.day_id".
        for (String vrb : joinWithTableAliasList) {
            int loc = vrb.indexOf("=");
            String leftOp =  vrb.substring(0, loc).trim();
            String rightOp =  vrb.substring(loc+1).trim();
            // A side without a '.' is a literal, so the condition joins nothing.
            if (leftOp.indexOf('.') < 0 || rightOp.indexOf('.') < 0) continue;
            String join = translateAliasToTableInColumn(tableAliasMap, leftOp)+ "=" + translateAliasToTableInColumn(tableAliasMap, rightOp);
            if (!joinList.contains(join)) {
                joinList.add(join);
            }
        }

        // Natural String order, so sorting is case-sensitive.
        Collections.sort(tableList);
        Collections.sort(tableDotColumList);
        Collections.sort(joinList);
    }

    /**
     * Turns "t.day_id" into "time_dim.day_id" using the alias map. A value without a '.' is returned as it is.
     * An alias missing from the map gives the text "null" as the table part.
     */
    private static String translateAliasToTableInColumn(HashMap<String, String> tableAliasMap, String tableAliasDotColumnName) {
        int dotLoc = tableAliasDotColumnName.indexOf(".");
        if (dotLoc < 0) return tableAliasDotColumnName;
        String tableAlias = tableAliasDotColumnName.substring(0, dotLoc).trim();
        String tableName = tableAliasMap.get(tableAlias);
        // The substring starts at the dot, so the dot is kept between table name and column.
        return tableName + tableAliasDotColumnName.substring(dotLoc).trim();
    }

    /**
     * Returns the field itself, so a caller's changes alter this object's results and later parses
     * add to what the caller holds.
     */
    public ArrayList<String> getJoinList() {
        return joinList;
    }

    public ArrayList<String> getTableDotColumList() {
        return tableDotColumList;
    }

    public ArrayList<String> getTableList() {
        return tableList;
    }
      
    public static void main(String[] args) {
 
        String t1 = "(1,{2,3},(4,\"5,\\\"6\"),7)";

        String t2 = "select a from b";

		String t3 = "(SELECT JSON {'buyer_name': b.buyer_name, 'buyer_id': b.buyer_id} FROM buyer_dim b with update WHERE p.buyer = b.buyer_name)";

		String t4 = "CREATE OR REPLACE JSON RELATIONAL DUALITY VIEW SPSNOWFLAKE_DV AS SELECT JSON {'sales':           s.sales,              'units':    \ts.units,              'date':            s.day_id,              'time':                (SELECT JSON {'day_id':                  \tt.day_id,                              'month':\t\t        \tt.month_id, \t\t\t     'month_time_span':\t\t\tt.month_time_span, \t\t\t     'month_end_date':\t\t\tt.month_end_date,                              'calendar_quarter':\t\tt.calendar_quarter_id, \t\t\t     'calendar_quarter_time_span':      t.calendar_quarter_time_span,                              'calendar_quarter_end_date':       t.calendar_quarter_end_date,                              'calendar_year':           \tt.calendar_year_id, \t\t\t     'calendar_year_time_span':\t\tt.calendar_year_time_span, \t\t\t     'calendar_year_end_date':\t\tt.calendar_year_end_date}                 FROM time_dim t with update                 WHERE s.day_id = t.day_id), \t     'channel':\t\ts.channel_id, \t     'channel_hier': \t        (SELECT JSON {'channel_id':                      ch.channel_id,                               'channel_name':                    ch.channel_name, \t\t\t      'channel_type':\t\t\t ch.channel_type,                               'class': \t\t                 ch.class_name, \t\t\t      'class_type':\t\t\t ch.class_type}                 FROM channel_dim ch with update                 WHERE s.channel_id = ch.channel_id), \t     'product':\t\ts.item_id, \t     'product_hier': \t        (SELECT JSON {'item_id':    p.item_id,              \t\t      'item':       p.item_name, \t\t\t      'subtype':    p.subtype_name, \t\t\t      'type':\t    p.type_name,              \t\t      'category':   p.category_name,              \t\t      'department': p.department_name,              \t\t      'vendor':                \t\t\t(SELECT JSON {'vendor_id':       v.vendor_id,                                               'vendor_name':     v.vendor_name,                                               'category_name':   v.vendor_category_name}                 \t\tFROM vendor_dim v with update                 \t\tWHERE p.vendor_id = v.vendor_id),               \t\t      'buyer':                \t\t\t(SELECT JSON {'buyer_name':     b.buyer_name,                              \t\t      'buyer_id':       b.buyer_id}                 \t\tFROM buyer_dim b with update                 \t\tWHERE p.buyer = b.buyer_name)} \t\tFROM product_dim p with update \t\tWHERE s.item_id = p.item_id), \t     'customer':\ts.customer_id, \t     'customer_hier':                 (SELECT JSON {'customer_id':\t\tcu.customer_id,                               'customer_name':\t\tcu.customer_name,                               'city':\t\t\tcu.city_name,                               'state_province':\t\tcu.state_province_name,                               'country':\t\tcu.country_name,                               'region':\t\t\tcu.region_name,                               'customer_src':                                 (SELECT JSON {'customer_src_id':     \tcs.customer_src_id,                                               'customer_src_name':   \tcs.customer_src_name,                                               'customer_src_country':\tcs.customer_src_country_name}                                 FROM customer_src_dim cs with update                                 WHERE cu.customer_src_id = cs.customer_src_id),                               'age':                                 (SELECT JSON {'age_id':    a.age_id,                                               'age_name':  a.age_name}                                 FROM age_dim a with update                                 WHERE cu.age_id = a.age_id),                               'years_customer':                                 (SELECT JSON {'years_customer_id':    yc.years_customer_id,                                               'years_customer_name':  yc.years_customer_name}                                 FROM years_customer_dim yc with update                                 WHERE cu.years_customer_id = yc.years_customer_id),                               'household_size':                                 (SELECT JSON {'household_size_id':    h.household_size_id,                                               'household_size_name':  h.household_size_name}                                 FROM household_size_dim h with update                                 WHERE cu.household_size_id = h.household_size_id),                               'marital_status':                                 (SELECT JSON {'marital_status_id':    m.marital_status_id,                                               'marital_status_name':  m.marital_status_name}                                 FROM marital_status_dim m with update                                 WHERE cu.marital_status_id = m.marital_status_id),                               'occupation':                                 (SELECT JSON {'occupation_id':    o.occupation_id,                                               'occupation_name':  o.occupation_name}                                 FROM occupation_dim o with update                                 WHERE cu.occupation_id = o.occupation_id),                               'income':                                 (SELECT JSON {'income_id':    i.income_id,                                               'income_name':  i.income_name}                                 FROM income_dim i with update                                 WHERE cu.income_id = i.income_id) \t\t\t     }                 FROM customer_dim cu with update                 WHERE s.customer_id = cu.customer_id), \t     'sales_category':\ts.sales_category_id,              'sales_category_name':                 (SELECT JSON {'sales_category_id':                      sc.sales_category_id,                               'sales_category_name':                    sc.sales_category_name}                 FROM sales_category_dim sc with update                 WHERE s.sales_category_id = sc.sales_category_id), \t     'shipper':\t\ts.shipper_id, \t     'shipper_info':                 (SELECT JSON {'shipper_id':                      sh.shipper_id,                               'shipper_name':                    sh.shipper_name, \t\t\t      'shipper_phone':\t\t\t sh.shipper_phone}                 FROM shipper_dim sh with update                 WHERE s.shipper_id = sh.shipper_id), \t     'payment_type':\ts.payment_type_id, \t     'payment_type_name':                 (SELECT JSON {'payment_type_id':              \t pt.payment_type_id,                               'payment_type_name':               pt.payment_type_name}                 FROM payment_type_dim pt with update                 WHERE s.payment_type_id = pt.payment_type_id) \t    } FROM units_fact_50k s with insert update delete; ";

                System.out.println("setListFromNestSqlJsonList:" + t4 + "->");
                NestedSqlJson c = new NestedSqlJson();
                // The outermost "FROM units_fact_50k s with insert update delete;" binds s, so
                // every s.column in the nested JSON resolves to units_fact_50k.
                c.setListFromNestSqlJsonString(t4);

                System.out.println("\ntableList:\n");
                for (String s : c.tableList) {
                    System.out.println(s);
                }

                System.out.println("\ntableColumnAlias:\n");

                for (String s : c.tableDotColumList) {
                    System.out.println(s);
                }

                System.out.println("\njoinList:");

                for (String s : c.joinList) {
                    System.out.println(s);
                }
    } 
 }
