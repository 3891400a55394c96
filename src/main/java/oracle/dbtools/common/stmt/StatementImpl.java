/*
 * Holds a built statement's text, type, generated columns and parameters keyed by ParameterKey,
 * together with the mutable Builder that produces it. The Builder accumulates text and parameter
 * declarations. For every type except JDBC, build() scans the text for named binds. It adds binds
 * that were never declared with UnknownParameterType, drops declared parameters the text never
 * references, and then builds the map. Name lookups go through ParameterKey, so unquoted names
 * match regardless of case. modify() turns a statement back into a Builder holding the same text,
 * parameters and generated columns.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.DataType;

class StatementImpl implements Statement {

  StatementImpl(final Log log, final Type type, final String text, final Iterable<String> generatedColumns, final Map<ParameterKey, Parameter> parameters) {
    this.log = log;
    this.type = type;
    this.text = text;
    this.generatedColumns = generatedColumns;
    this.parameters = parameters;
  }

  @Override
  public Iterable<String> generatedColumns() {
    return this.generatedColumns;
  }

  public boolean isEmpty() {
    // Whitespace-only text counts as empty.
    return this.text.toString().trim().length() == 0;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<String> iterator() {
    // Yields each parameter's original spelling, with surrounding quotes stripped, in the map's
    // key order.
    return Iterators.transform(this.parameters.keySet().iterator(), new Transform<ParameterKey, String>() {
      @Override
      public String apply(final ParameterKey key) {
        return key.original();
      }
    });
  }

  @Override
  public Builder modify() {
    // The map is handed over with its existing keys through parameters(Map), so the keys are not
    // rebuilt from names and the values are not normalized again.
    final Builder modified = new Builder(this.log, this.type)
      .append(this.text)
      .parameters(this.parameters)
      .generatedColumns(this.generatedColumns);
    return modified;
  }

  @Override
  public Iterable<Parameter> outbound() {
    // Keeps only parameters whose outbound() is true.
    return Iterables.select(this.parameters.values(), new Selector<Parameter>() {
      @Override
      public Boolean apply(final Parameter x) {
        return x.outbound();
      }
    });
  }

  @Override
  public Parameter parameter(final String name) {
    // Throws on an unknown name. usesParameter(String) is the lookup that returns false instead.
    final Parameter p = _parameter(name);
    if (p == null) {
      throw new IllegalArgumentException("no parameter named: " + name);
    }
    return p;
  }

  @Override
  public String text() {
    return this.text;
  }

  @Override
  public String toString() {
    // Produces text like "[QUERY, <encoded text>, <param>, <param>]", with the parameters in
    // iterator() order.
    return "[" + type + ", " + Statement.encode(this) + ", " + Iterators.join(Iterators.transform(iterator(), new Transform<String, Parameter>() {
      @Override
      public Parameter apply(final String x) {
        return _parameter(x);
      }
    }), ", ") + "]";
  }

  @Override
  public Type type() {
    return this.type;
  }

  @Override
  public boolean usesParameter(final String... names) {
    // parameters are keyed by ParameterKey, so the names are converted before the lookup
    final List<ParameterKey> keys = new ArrayList<ParameterKey>();
    for (final String name : names) {
      // Null names stay null in the key list rather than reaching ParameterKey.of, which rejects
      // null.
      keys.add(name == null ? null : ParameterKey.of(name));
    }
    final boolean uses = Iterables.contains(this.parameters.keySet(), keys);
    return uses;
  }

  @Override
  public boolean usesParameter(final String name) {
    final Parameter p = _parameter(name);
    return p != null;
  }

  private Parameter _parameter(final String name) {
    // ParameterKey.of throws NullPointerException for a null name. A differently cased unquoted
    // name finds the same entry.
    final ParameterKey lookup = ParameterKey.of(name);
    return parameters.get(lookup);
  }

  private final Iterable<String> generatedColumns;

  private final Log log;

  private final Map<ParameterKey, Parameter> parameters;

  private final String text;

  private final Statement.Type type;

  static Builder builder(final Log log, final Type type) {
    return new Builder(log, type);
  }

  static class Builder implements Statement.Builder {

    Builder(final Log log, final Type type) {
      this.log = log;
      this.type = type;
    }

    @Override
    public Builder append(final char c) {
      this.text.append(c);
      return this;
    }

    @Override
    public Builder append(final CharSequence text) {
      if (text != null) {
        this.text.append(text);
      }
      return this;
    }

    @Override
    public Builder append(final CharSequence text, final int start, final int end) {
      // start is inclusive and end exclusive. Unlike append(CharSequence), a null text throws
      // here.
      return append(text.subSequence(start, end));
    }

    @Override
    public Statement build() {
      final String text = this.text.toString();
      ImmutableMap.Builder<ParameterKey, Parameter> parameters = this.parameters;
      if (type() != Type.JDBC) {
        // bind scanning is skipped for JDBC statements
        undeclaredAndUnusedParameters(this.log, text, parameters);
      }
      // parameters.build() runs after the scan, so the statement sees the undeclared parameters
      // that were added and not the unused ones that were removed.
      return new StatementImpl(this.log, this.type, text, this.generatedColumns, parameters.build());
    }

    @Override
    public Builder content(final CharSequence text) {
      // Replaces the whole text. A null argument throws on toString().
      this.text.replace(0, this.text.length(), text.toString());
      return this;
    }

    @Override
    public Builder generatedColumns(final Iterable<String> columns) {
      // Generated columns accumulate across calls, and existing ones are never replaced.
      Iterables.add(this.generatedColumns, columns);
      return this;
    }

    @Override
    public Builder generatedColumns(final String... columns) {
      return generatedColumns(Iterables.<String>iterable(columns));
    }

    @Override
    public Builder parameter(final String name) {
      // Defaults to String type and IN access.
      return parameter(name, String.class);
    }

    @Override
    public Builder parameter(final String name, final Class<?> type) {
      return parameter(name, type, ParameterAccess.IN);
    }

    @Override
    public Builder parameter(final String name, final Class<?> logicaltype, final Class<?> physicaltype) {
      return parameter(name, logicaltype, physicaltype, ParameterAccess.IN);
    }

    @Override
    public Builder parameter(final String name, final Class<?> logicaltype, final Class<?> physicaltype, final ParameterAccess access) {
      final Parameter parameter = StatementParameter.builder()
        .name(name)
        .type(logicaltype, physicaltype)
        .access(access)
        .build();
      return parameter(name, parameter);
    }

    @Override
    public Builder parameter(final String name, final Class<?> type, final ParameterAccess access) {
      final Parameter parameter = StatementParameter.builder()
        .name(name)
        .type(type)
        .access(access)
        .build();
      return parameter(name, parameter);
    }

    @Override
    public Builder parameter(final String name, final DataType datatype) {
      return parameter(name, datatype, ParameterAccess.IN);
    }

    @Override
    public Builder parameter(final String name, final DataType datatype, final ParameterAccess access) {
      final Parameter parameter = StatementParameter.builder()
        .name(name)
        .type(datatype)
        .access(access)
        .build();
      return parameter(name, parameter);
    }

    @Override
    public Builder parameter(final String name, final Parameter parameter) {
      // Keys are made from the name, so quoting and case decide which existing entry a
      // redeclaration lands on.
      final ParameterKey key = ParameterKey.of(name);
      return parameter(key, parameter);
    }

    private Builder undeclared(final ParameterKey key) {
      // The placeholder is named with the key's unquoted original spelling.
      final Parameter undeclared = StatementParameter.builder()
        .name(key.original())
        .type(UnknownParameterType.class)
        .access(ParameterAccess.IN)
        .build();
      return parameter(key, undeclared);
    }

    private Builder parameter(final ParameterKey key, final Parameter parameter) {
      // The map holds only StatementParameter instances. Any other implementation is copied
      // through the StatementParameter builder.
      final Parameter normalized = normalize(parameter);
      this.parameters.add(key, normalized);
      return this;
    }

    @Override
    public Builder parameters(final Iterable<? extends Parameter> parameters) {
      for (final Parameter parameter : parameters) {
        parameter(parameter.name(), parameter);
      }
      return this;
    }

    public Builder parameters(final Map<ParameterKey, Parameter> parameters) {
      // Adds entries exactly as given, without normalizing keys or values.
      this.parameters.add(parameters);
      return this;
    }

    @Override
    public Builder prepend(final CharSequence text) {
      // Null or empty text leaves the buffer untouched.
      if (!NullOrEmpty.nullOrEmpty(text)) {
        this.text.insert(0, text);
      }
      return this;
    }

    @Override
    public String toString() {
      return this.text.toString();
    }

    @Override
    public Type type() {
      return this.type;
    }

    private StatementParameter normalize(final Parameter parameter) {
      if (parameter instanceof StatementParameter) {
        return (StatementParameter)parameter;
      }
      return (StatementParameter)StatementParameter.builder(parameter).build();
    }

    private void undeclaredAndUnusedParameters(final Log log, final String text, final ImmutableMap.Builder<ParameterKey, Parameter> parameters) {
      // The snapshot is used for lookups, while undeclared() adds to the same builder passed in.
      // With declared "A","c" and text "select :a from t where x=:B", A is matched, B is added as
      // undeclared, and C is logged and removed.
      final Map<ParameterKey, Parameter> state = parameters.build();

      // this set is initially all parameters defined and we'll eliminate them as we
      // parse the text. The result will be that the parameters that are left at the end
      // are parameters that are defined but not used.
      final Set<ParameterKey> unused = new HashSet<ParameterKey>(state.keySet());
      final NamedBinds t = new NamedBinds(text);
      for (final String p : t.parameters()) {
        final ParameterKey key = ParameterKey.of(p);
        if (state.containsKey(key)) {
          // seen this parameter before
          unused.remove(key);
        }
        else {
          // don't see this parameter, add it explicitly as a undeclared
          // parameter
          undeclared(key);
        }
      }

      // Checking the level first avoids building the message when FINE is off. `this` prints the
      // builder's current text.
      if (!unused.isEmpty() && log.isLoggable(Level.FINE)) {
        log.fine(this + " declares the following explicit parameters, but does not reference them: " + Iterables.join(unused, ", "));
      }

      // get rid of any unused parameters
      for (final ParameterKey u : unused) {
        // Removal happens after the scan, so every reference in the text is counted first.
        parameters.remove(u);
      }
    }

    static String undoublequote(String identifier) {
      // Requires more than two characters, so `""` is returned unchanged while `"a"` becomes a.
      if (identifier != null
        && identifier.length() > 2
        && identifier.startsWith("\"")
        && identifier.endsWith("\"")) {
        return identifier.substring(1, identifier.length() - 1);
      }
      return identifier;
    }

    private final List<String> generatedColumns = new ArrayList<String>();
    private final Log log;

    /**
     * This one builder receives explicit declarations, undeclared binds and removals during
     * build().
     */
    private final ImmutableMap.Builder<ParameterKey, Parameter> parameters = Immutables.maps().builder();

    private final StringBuilder text = new StringBuilder();

    private final Type type;
  }
}
