/*
 * Facts about the SQL being completed, read by SqlCompleter.
 */

/* variables, cursors and parameters declared in PL/SQL */
localVars: [id) decl_id ;

/* the SQL*Plus CONNECT command: its connect string completes from the NET entries */
connect: [command) connect ;

/* tables and views of the FROM clauses and DML targets, with their aliases; a table without
   alias is its own alias */
"table_alias in widest qb":
    [table) query_table_expression & [alias) t_alias & table^ = tr & alias^ = tr & [tr) table_reference
  | [table) query_table_expression & [table) table_reference & alias = table
  | [table) dml_table_expression_clause & [alias) t_alias & table^ = tr & alias^ = tr & [tr) aliased_dml_table_expression_clause
  | [table) dml_table_expression_clause & [table) aliased_dml_table_expression_clause & alias = table
;

/* the name of each function call, last one last: SqlCompleter.lastFunction keeps it for
   completing arguments */
lastFunction: [name) func_name & [call) function_call & name^ = call -> ;
