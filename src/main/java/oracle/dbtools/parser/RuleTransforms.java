/*
 * Static transforms that rewrite a grammar, held as a mutable Set of RuleTuple, in place: inlining
 * nonterminals that have a single unary or binary rule, removing empty productions, grouping a
 * right-hand-side prefix under a given rule, and renaming interval-style heads. Each rewriting
 * loop gathers its deletions and additions in separate sets and applies them only after iterating,
 * because src cannot be changed while it is being iterated. The static dubiousEmptyProductions set
 * is filled by eliminateEmptyProductions and then consumed and replaced by
 * injectMissingEmptyProductions, so that call must come second. The other methods print rule sets
 * or count productions per head.
 */
package oracle.dbtools.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.arbori.util.Service;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Transformations of grammar rule sets.
 */
public class RuleTransforms {
	/**
	 * Prints one pass's removed rules under "---:" and its added rules under "+++:", but only
	 * while the local debug flag is true.
	 */
	private static void log(final Set<RuleTuple> delete, final Set<RuleTuple> add) {
		boolean debug = true;
		debug = false;
		if (debug) {
			System.out.println("---:");
			RuleTuple.printRules(delete);
			System.out.println("+++:");
			RuleTuple.printRules(add);
			System.out.println();
		}
	}

	/**
	 * Removes all rules with the given head.
	 */
	public static void removeRules(final String head, final Set<RuleTuple> src) {
		// Matches are collected first and removed afterwards, because removing from src while
		// iterating it would fail.
		final Set<RuleTuple> tmp = new TreeSet<RuleTuple>();

		for (final RuleTuple candidate : src) {
			if (head.equals(candidate.head)) {
				tmp.add(candidate);
			}
		}

		src.removeAll(tmp);
	}

	/**
	 * Try to eliminate explicit production rules
	 * <code>A0 ⇒ A1 A2</code>
	 * such that non-terminal <code>A0</code>
	 * ends with ')' or '#' and has no other rules.
	 */
	public static void substituteSingleBinaryProductions(final Set<RuleTuple> src) {
		while (true) {
			final Set<RuleTuple> delete = new TreeSet<RuleTuple>();
			final Set<RuleTuple> add = new TreeSet<RuleTuple>();

			for (final RuleTuple c1 : src) {
				// Candidate heads must end in ')' or '#' and must not contain the "___" separator
				// that intervals2Numbers writes into renamed heads.
				if ((c1.head.endsWith(")") || c1.head.endsWith("#")) && !c1.head.contains("___")) {
					if (c1.rhs.length != 2) {
						continue;
					}

					/**
					 * check if there are other production rules for c1.head
					 */
					boolean ok = true;
					// The head qualifies only if this is its only rule; any second production
					// keeps it.
					for (final RuleTuple c2 : src) {
						if (c1.head.equals(c2.head) && !c1.equals(c2)) {
							ok = false;
							break;
						}
					}
					if (!ok) {
						continue;
					}

					delete.add(c1);

					System.out.println(">>> " + c1.toString());

					for (final RuleTuple c2 : src) {
						// Each occurrence expands one symbol into two, so twice the length is
						// enough; if pos ends equal to the old length, nothing matched. Example:
						// inlining X) ⇒ a b into S ⇒ c X) d gives S ⇒ c a b d, with pos 4 against
						// a length of 3.
						final String[] tmp = new String[c2.rhs.length * 2];
						int pos = 0;
						for (int i = 0; i < c2.rhs.length; i++) {
							if (c2.rhs[i].equals(c1.head)) {
								tmp[pos++] = c1.rhs[0];
								tmp[pos++] = c1.rhs[1];
							} else {
								tmp[pos++] = c2.rhs[i];
							}
						}
						if (pos == c2.rhs.length) {
							continue;
						}

						delete.add(c2);
						final String[] rhs = new String[pos];
						for (int i = 0; i < rhs.length; i++) {
							rhs[i] = tmp[i];
						}
						add.add(new RuleTuple(c2.head, rhs));
					}
					// Only one head is inlined per pass, since src changes before the next scan;
					// the outer loop repeats until a pass deletes nothing.
					break;
				}
			}

			if (delete.size() == 0) {
				break;
			}

			log(delete, add);

			src.removeAll(delete);
			src.addAll(add);
		}
	}

	/**
	 * Try to eliminate explicit production rules
	 * <code>A0 ⇒ A1</code>
	 * such that non-terminal <code>A0</code>
	 * has no other rules.
	 */
	public static void substituteSingleUnaryProductions(final Set<RuleTuple> src) {
		// A grammar with one rule is returned unchanged.
		if (src.size() == 1) {
			return;
		}

		while (true) {
			final Set<RuleTuple> delete = new TreeSet<RuleTuple>();
			final Set<RuleTuple> add = new TreeSet<RuleTuple>();

			for (final RuleTuple c1 : src) {
				if ("javascript".equals(c1.head)) {
					continue;
				}
				if ("javascript".equals(c1.head)) {
					System.out.println("######################## " + c1.toString());
				}

				if (c1.rhs.length != 1 || c1.head.contains("___")) {
					continue;
				}
				// A self-loop A ⇒ A adds nothing and is simply dropped.
				if (c1.rhs[0].equals(c1.head)) {
					delete.add(c1);
					continue;
				}

				/**
				 * check if there are other production rules for c1.head
				 */
				boolean ok = true;
				for (final RuleTuple c2 : src) {
					if (c1.head.equals(c2.head) && !c1.equals(c2)) {
						ok = false;
						break;
					}
				}
				if (!ok) {
					continue;
				}

				delete.add(c1);

				System.out.println(">>> " + c1.toString());

				for (final RuleTuple c2 : src) {
					// Every occurrence of the inlined head is replaced by its single right-hand
					// symbol, so the new rule keeps its length.
					final String[] rhs = new String[c2.rhs.length];
					ok = false;
					for (int i = 0; i < c2.rhs.length; i++) {
						if (c2.rhs[i].equals(c1.head)) {
							rhs[i] = c1.rhs[0];
							ok = true;
						} else {
							rhs[i] = c2.rhs[i];
						}
					}
					if (ok) {
						delete.add(c2);
						add.add(new RuleTuple(c2.head, rhs));
					}
				}
				// As in the binary case, one substitution is made per pass and the scan then
				// restarts.
				break;
			}

			if (delete.size() == 0) {
				break;
			}

			log(delete, add);

			src.removeAll(delete);
			src.addAll(add);
		}
	}

	/**
	 * Heads of eliminated empty productions whose names contain no '['.
	 */
	public static Set<String> dubiousEmptyProductions = new HashSet<String>();

	/**
	 * Repeatedly picks a head with an empty production,
	 * removes that production and adds copies of the rules
	 * referring to the head with its occurrences omitted.
	 * If the head has no other productions,
	 * the referring rules are removed.
	 */
	public static void eliminateEmptyProductions(final Set<RuleTuple> src) {
		while (true) {
			/**
			 * try to find LHS to eliminate
			 */
			final Set<RuleTuple> delete = new TreeSet<RuleTuple>();
			final Set<RuleTuple> add = new TreeSet<RuleTuple>();

			String head = null;

			// The first empty rule in the set's iteration order picks the head for this pass; the
			// empty rule itself is always deleted.
			for (final RuleTuple c1 : src) {
				if (head != null) {
					break;
				}
				if (c1.rhs.length == 0) {
					head = c1.head;
					delete.add(c1);
					if (!head.contains("[")) {
						dubiousEmptyProductions.add(head);
					}
					break;
				}
			}

			if (head == null) {
				break;
			}

			/**
			 * check if there are other than empty productions for head
			 */
			boolean isSingular = true;
			// If the head has only its empty production, it disappears entirely, so rules that
			// mention it are deleted and only their copies without it survive.
			for (final RuleTuple c1 : src) {
				if (c1.rhs.length != 0 && head.equals(c1.head)) {
					isSingular = false;
					break;
				}
			}

			/**
			 * add variants of the rules referring to head
			 * with head omitted
			 */
			for (final RuleTuple c2 : src) {
				int matched = 0;
				for (final String rhs : c2.rhs) {
					if (rhs.equals(head)) {
						matched += 1;
					}
				}
				if (matched == 0) {
					continue;
				}

				if (isSingular) {
					delete.add(c2);
				}

				// Rules using the head more than twice are not handled and stop the transform.
				if (matched > 2) {
					throw new AssertionError("head = " + head + " matched " + c2.toString());
				}

				if (matched == 1) {
					// For one occurrence the symbol is skipped during the copy. Example: S ⇒ a H b
					// gives S ⇒ a b; a rule X ⇒ H gives the empty X ⇒, which a later pass then
					// eliminates in turn.
					final String[] tmp = new String[c2.rhs.length - 1];
					for (int i = 0, j = 0; i < tmp.length; i++, j++) {
						if (c2.rhs[i].equals(head)) {
							j++;
						}
						tmp[i] = c2.rhs[j];
					}

					if (c2.head.equals("expr#")) {
						System.out.println();
					}
					add.add(new RuleTuple(c2.head, tmp));
				}

				// Two occurrences yield three variants: both omitted, first omitted, and second
				// omitted. For S ⇒ a H b H c these are S ⇒ a b c, S ⇒ a b H c and S ⇒ a H b c.
				if (matched == 2) {
					String[] tmp;
					tmp = new String[c2.rhs.length - 2];
					for (int i = 0, j = 0; i < tmp.length; i++, j++) {
						while (c2.rhs[j].equals(head)) {
							j++;
						}
						tmp[i] = c2.rhs[j];
					}
					add.add(new RuleTuple(c2.head, tmp));

					tmp = new String[c2.rhs.length - 1];
					for (int i = 0, j = 0; i < tmp.length; i++, j++) {
						// The test i == j holds only before any symbol has been skipped, so only
						// the first occurrence is dropped.
						if (i == j && c2.rhs[i].equals(head)) {
							j++;
						}
						tmp[i] = c2.rhs[j];
					}
					add.add(new RuleTuple(c2.head, tmp));

					tmp = new String[c2.rhs.length - 1];
					boolean matchedOnce = false;
					for (int i = 0, j = 0; i < tmp.length; i++, j++) {
						if (!matchedOnce && c2.rhs[i].equals(head)) {
							// keep the first occurrence, omit the second
							matchedOnce = true;
						} else if (matchedOnce && c2.rhs[i].equals(head)) {
							j++;
						}
						tmp[i] = c2.rhs[j];
					}
					if (c2.head.equals("expr#")) {
						System.out.println();
					}

					add.add(new RuleTuple(c2.head, tmp));
				}
			}

			if (delete.size() == 0 && add.size() == 0) {
				break;
			}

			log(delete, add);

			// Additions go in before deletions, so a rule that is in both sets ends up absent.
			src.addAll(add);
			src.removeAll(delete);
		}
	}

	/**
	 * For each symbol in {@link #dubiousEmptyProductions},
	 * adds copies of the rules referring to it with the symbol omitted.
	 * Heads of the rules that become empty this way
	 * replace the set of dubious symbols.
	 */
	public static void injectMissingEmptyProductions(final Set<RuleTuple> src) {
		// Heads of rules of the form X ⇒ s, whose copies with s omitted become empty, are
		// collected here to be the next set of dubious symbols.
		final Set<String> heirs = new HashSet<String>();

		for (final String s : RuleTransforms.dubiousEmptyProductions) {
			System.out.println("injecting " + s);

			final Set<RuleTuple> add = new TreeSet<RuleTuple>();
			// The original rules are kept and copies with s omitted are added, unlike
			// eliminateEmptyProductions, which may delete them.
			for (final RuleTuple c2 : src) {
				int matched = 0;
				for (final String rhs : c2.rhs) {
					if (rhs.equals(s)) {
						matched += 1;
					}
				}
				if (matched == 0) {
					continue;
				}
				if (matched > 1) {
					throw new AssertionError("head = " + s + " matched " + c2.toString());
				}

				if (c2.rhs.length == 1) {
					heirs.add(c2.head);
				}

				final String[] tmp = new String[c2.rhs.length - 1];
				for (int i = 0, j = 0; i < tmp.length; i++, j++) {
					if (c2.rhs[i].equals(s)) {
						j++;
					}
					tmp[i] = c2.rhs[j];
				}

				add.add(new RuleTuple(c2.head, tmp));
			}

			System.out.println("++**++:");
			RuleTuple.printRules(add);
			System.out.println();

			// Added rules are visible to later symbols in the same call.
			src.addAll(add);
		}

		// Calling the method again therefore handles the heads one level further up.
		RuleTransforms.dubiousEmptyProductions = heirs;
	}

	public static void printRulesHierachy(final String name, final Set<RuleTuple> rules) {
		System.out.println("-------------Rules Hierachy------------");
		// Rules are filtered by the part of the name before '['; a name without '[' (or starting
		// with it) is matched whole.
		final int prefixEnd = name.indexOf('[');
		final List<RuleTuple> subset = new LinkedList<RuleTuple>();
		for (RuleTuple rule : rules) {
			if (rule.head.startsWith(prefixEnd > 0 ? name.substring(0, prefixEnd) : name)) {
				subset.add(rule);
			}
		}
		printRule(name, subset, 0);

		System.out.println("-------------------------------------");
	}

	private static void printRule(final String name, final List<RuleTuple> subset, final int offset) {
		printRule(name, subset, offset, new HashSet<String>());
	}

	private static void printRule(final String name, final List<RuleTuple> subset, final int offset, final Set<String> path) {
		// The path set holds the symbols on the current branch, so a cyclic rule stops recursing;
		// removing the name on return lets it show up again in sibling branches.
		if (!path.add(name)) {
			return;
		}
		for (RuleTuple rule : subset) {
			if (rule.head.equals(name)) {
				Service.identln(offset, rule.toString());
				for (int i=0; i<rule.rhs.length; i++) {
					printRule(rule.rhs[i], subset, offset+1, path);
				}
			}
		}
		path.remove(name);
	}

	public static void print(final Set<RuleTuple> rules) {
		for (final RuleTuple r : rules) {
			System.out.println(r.toString() + ";");
		}
	}

	public static void printSelectedRules(final String name, final Set<RuleTuple> rules) {
		System.out.println("-------------Rules---------------");
		for (RuleTuple rule : rules) {
			if (rule.toString().contains(name)) {
				System.out.println(rule.toString());
			}
		}
		System.out.println("-------------------------------------");
	}

	/**
	 * Tells if a symbol derives the empty string
	 * in the given rules.
	 */
	public static boolean isEmptyHead(final String head, final Set<RuleTuple> output) {
		boolean ret = RuleTransforms.emptyClosure(output).contains(head);
		return ret;
	}

	/**
	 * Computes by fixed-point iteration the heads that derive the empty string: first heads with
	 * empty rules, then heads whose right-hand symbols all already belong to the set. A symbol
	 * with no rules never enters it, and the loop ends when a pass adds no new head.
	 */
	private static Set<String> emptyClosure(final Set<RuleTuple> output) {
		final Set<String> ret = new HashSet<String>();

		for (final RuleTuple t : output) {
			if (t.rhs.length == 0) {
				ret.add(t.head);
			}
		}
		while (true) {
			final Set<String> increment = new HashSet<String>();

			for (final RuleTuple t : output) {
				boolean add = true;
				for (final String rhs : t.rhs) {
					if (!ret.contains(rhs)) {
						add = false;
						break;
					}
				}
				if (add) {
					increment.add(t.head);
				}
			}

			if (ret.containsAll(increment)) {
				break;
			}

			ret.addAll(increment);
		}
		return ret;
	}

	public static void inject(final RuleTuple[] rules, final Set<RuleTuple> input) {
		final Set<RuleTuple> add = new TreeSet<RuleTuple>();
		final Set<RuleTuple> delete = new TreeSet<RuleTuple>();

		// For each input rule, the first given rule whose right-hand side is a strict prefix of it
		// replaces that prefix with its own head. Example: with P ⇒ a b, the rule S ⇒ a b c
		// becomes S ⇒ P c.
		outerLoop: for (final RuleTuple r : input) {
			for (final RuleTuple r1 : rules) {
				final int rMax = r1.rhs.length;
				if (r.rhs.length > 0 + rMax) {
					int i = 0;
					while (true) {
						if (i >= rMax) {
							delete.add(r);
							final String[] rhs = new String[r.rhs.length - r1.rhs.length + 1];
							rhs[0] = r1.head;
							// The remaining tail starts at r.rhs[rMax] and is copied after the new
							// head at index 0; in the example, k = 1 copies r.rhs[2] = c.
							for (int k = 1; k < +(r.rhs.length - r1.rhs.length + 1); k++) {
								rhs[k] = r.rhs[k + rMax - 1];
							}
							add.add(new RuleTuple(r.head, rhs));
							continue outerLoop;
						}
						if (!r.rhs[i].equals(r1.rhs[i])) {
							break;
						}
						i++;
					}
				}
			}
		}
		// The given rules are added too, so the replacement heads have productions.
		for (final RuleTuple r : rules) {
			input.add(r);
		}
		input.addAll(add);
		input.removeAll(delete);
	}

	/**
	 * Renames every head that holds a '[' and a ')' to its text before the last '[', then "___"
	 * and a counter, then its text after the last ')'.
	 */
	public static void intervals2Numbers(final Set<RuleTuple> ret) {
		final Map<String, String> renaming = new TreeMap<String, String>();

		final String separator = "___";
		for (final RuleTuple r : ret) {
			final int pos = r.head.lastIndexOf("[");
			if (pos < 0) {
				continue;
			}
			final int end = r.head.lastIndexOf(")");
			if (end < 0) {
				continue;
			}

			if (renaming.containsKey(r.head)) {
				continue;
			}

			String prefix = r.head.substring(0, pos);
			String postfix = r.head.substring(end + 1);

			// A '"' or '#' just before the '[' is moved to the end, so "expr#[3,5)" becomes
			// "expr___0#".
			int i = r.head.lastIndexOf("\"");
			if (i + 1 == pos) {
				prefix = r.head.substring(0, pos - 1);
				postfix = postfix + "\"";
			}

			i = r.head.lastIndexOf("#");
			if (i + 1 == pos) {
				prefix = r.head.substring(0, pos - 1);
				postfix = postfix + "#";
			}

			int cnt = 0;

			// The counter is the number of renamings already made with the same prefix and
			// postfix, so two distinct "expr[…)" heads become expr___0 and expr___1 in iteration
			// order.
			for (final String key : renaming.keySet()) {
				final String value = renaming.get(key);

				if (value.startsWith(prefix + "___") && value.endsWith(postfix)) {
					cnt += 1;
				}
			}

			renaming.put(r.head, prefix + separator + cnt + postfix);
		}

		// Every mapping is then applied to every rule through renameSymbols.
		for (final RuleTuple r : ret) {
			for (final String key : renaming.keySet()) {
				r.renameSymbols(key, renaming.get(key));
			}
		}
	}

	/**
	 * Returns up to n heads with the most productions,
	 * mapped to their production counts.
	 */
	public static Map<Integer, Integer> topNbyProductionCounts(final Parser.Tuple[] src, final int n) {
		final Map<Integer, Integer> tmp = new HashMap<Integer, Integer>();

		Integer cnt;
		for (final Parser.Tuple r : src) {
			cnt = tmp.get(r.head);
			if (cnt == null) {
				cnt = 0;
			}
			tmp.put(r.head, cnt += 1);
		}

		final Map<Integer, Integer> topN = new HashMap<Integer, Integer>();

		// Once n heads are held, a new head evicts the held head with the smallest count among
		// those strictly below its own; ties never replace, and with HashMap order the winner
		// among equal counts depends on iteration.
		for (final Integer h : tmp.keySet()) {
			if (topN.size() < n) {
				topN.put(h, tmp.get(h));
				continue;
			}
			Integer delete = null;
			for (final Integer cmp : topN.keySet()) {
				if (tmp.get(cmp) < tmp.get(h)) {
					if (delete != null) {
						if (tmp.get(cmp) < tmp.get(delete)) {
							delete = cmp;
						}
					} else {
						delete = cmp;
					}
				}
			}
			if (delete != null) {
				topN.remove(delete);
				topN.put(h, tmp.get(h));
			}
		}
		return topN;
	}

	/**
	 * Prints the production count of the SQL grammar, then the n heads with the most productions,
	 * with their symbol names and counts.
	 */
	public static void main(final String[] args) {
		final int n = 1;
		final SqlEarley earley = SqlEarley.getInstance();
		System.out.println("production cnt = " + earley.rules.length);

		System.out.println("===================");
		final Map<Integer, Integer> top10 = RuleTransforms.topNbyProductionCounts(earley.rules, n);
		int sum = 0;
		for (final int h : top10.keySet()) {
			System.out.println(h + "=" + earley.allSymbols[h] + ": " + top10.get(h));
			sum += top10.get(h);
		}
		System.out.println("===================");
		System.out.println("aggregate cnt = " + sum);
	}

}
