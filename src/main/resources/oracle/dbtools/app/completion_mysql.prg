/*
 * Facts about the MySQL statement being completed, read by SqlCompleter.
 */

/* variables declared in compound statements */
localVars: [id) uid & [decl) declareVariable & id < decl ;

/* tables of the FROM clauses and DML targets, with their aliases; a table without alias is its
   own alias */
"table_alias in widest qb":
    [table) tableName & [alias) uid & table^ = item & alias^ = item & [item) tableSourceItem
  | [table) tableName & [table) tableSourceItem & alias = table
;

/* the name of each function call, last one last */
lastFunction: [name) fullId & [call) functionCall & name^ = call -> ;
