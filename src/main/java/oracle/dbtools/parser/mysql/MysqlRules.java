package oracle.dbtools.parser.mysql;

import java.io.IOException;
import java.util.Set;

import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.util.Service;

/**
 * The rules of the MySQL grammar, from mysql.grammar beside this class.
 */
public class MysqlRules {
	public static final String grammarFile = "mysql.grammar";

	public static Set<RuleTuple> getRules() throws IOException {
		// The grammar is read again on every call. Nothing is cached here.
		return Grammar.rules(Service.readFile(MysqlRules.class, grammarFile));
	}
}
