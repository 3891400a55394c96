/*
 * Makes keys for bind parameter names that compare unquoted names case-insensitively and
 * double-quoted names exactly. of() strips the surrounding quotes from a quoted name and
 * upper-cases an unquoted one into match. equals and hashCode compare the stripped original for
 * quoted keys and match otherwise. So "emp_id" equals "\"EMP_ID\"" but not "\"emp_id\"".
 */
package oracle.dbtools.common.stmt;

import java.util.Objects;

public class ParameterKey {
  private final String match;
  private final transient String original;
  private final boolean quoted;

  private ParameterKey(final boolean quoted, final String original, final String match) {
    this.quoted = quoted;
    this.original = original;
    this.match = match;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    final ParameterKey other = (ParameterKey)obj;
    // Each side picks its own comparison string. Unquoted "emp_id" yields "EMP_ID", and quoted
    // "\"EMP_ID\"" yields "EMP_ID", so the two keys are equal.
    return Objects.equals(quoted ? original : match, other.quoted ? other.original : other.match);

  }

  @Override
  public int hashCode() {
    return Objects.hash(quoted ? original : match);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("ParameterKey [match=");
    builder.append(this.match);
    builder.append(", original=");
    builder.append(this.original);
    builder.append(", quoted=");
    builder.append(this.quoted);
    builder.append("]");
    return builder.toString();
  }

  public static ParameterKey of(final String name) {
    Objects.requireNonNull(name);
    // A lone `"` both starts and ends with a quote, so it counts as quoted, and substring(1, 0)
    // then throws. The name `""` gives an empty original.
    final boolean quoted = name.startsWith("\"") && name.endsWith("\"");
    return of(quoted, name);
  }

  private static ParameterKey of(final boolean quoted, final String name) {
    final String original = quoted ? name.substring(1, name.length() - 1) : name;
    // Quoted names keep their case in match. Only unquoted names are upper-cased.
    final String match = quoted ? original : name.toUpperCase();
    return new ParameterKey(quoted, original, match);
  }

  public String match() {
    return this.match;
  }

  public String original() {
    return this.original;
  }

  public boolean quoted() {
    return this.quoted;
  }
}
