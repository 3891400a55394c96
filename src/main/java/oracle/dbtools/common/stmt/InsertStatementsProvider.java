/*
 * Builds SQL insert statements on top of a CALL-type statement builder from the injected
 * Statements factory. Each column registered on the per-table builder is declared as a bind
 * parameter and also recorded in order. build() then turns that ordered list into both the column
 * list and the values list. defaultColumns() registers the columns and generated columns listed in
 * DefaultColumns. A static instance wired to the static Statements instance serves callers outside
 * injection.
 */
package oracle.dbtools.common.stmt;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Factory for {@link Statement} builders for insert statements.
 * <p/>
 * This implementation assumes all columns identified with the {@link InsertStatements.Builder#column(String, java.lang.Class)}
 * method are part of the bind signature for the insertion.
 */
@Provides
public class InsertStatementsProvider implements InsertStatements {

  @Inject
  public InsertStatementsProvider(final Statements statements) {
    this.statements = statements;
  }

  @Override
  public Builder builder(String table) {
    // Each call gets a fresh CALL builder, so builders from separate calls share no text or
    // parameters.
    Statement.Builder builder = statements.call();
    return new BuilderImpl(builder, table);
  }

  /**
   * Turns a column name into its named-bind form, so "ID" becomes ":ID". build() uses it for the
   * values list.
   */
  private static final Transform<String, String> AS_BINDS = new Transform<String, String>() {
    @Override
    public String apply(final String x) {
      final StringBuilder bind = new StringBuilder();
      bind.append(":");
      bind.append(x);
      return bind.toString();
    }
  };

  private static class BuilderImpl implements Builder {

    private BuilderImpl(final Statement.Builder builder, final String table) {
      this.builder = builder;
      this.table = table;
    }

    @Override
    public Statement build() {
      final Statement.Builder stmt = builder;
      stmt.append("insert into ");
      stmt.append(table);
      stmt.append(" (");
      // Columns and binds both come from insertedColumns, so they line up position by position:
      // columns "A","B" on table T give "insert into T (A,B) values (:A,:B)".
      stmt.append(Iterables.join(this.insertedColumns, ","));
      stmt.append(") values (");
      stmt.append(Iterables.join(Iterables.transform(this.insertedColumns, AS_BINDS), ","));
      stmt.append(")");
      return stmt.build();
    }

    @Override
    public Builder column(final String name, final Class<?> type) {
      // Declares the bind parameter with its Java type before remembering the name, which keeps
      // the parameter set and the column list in step. A name added twice appears twice in the
      // column list.
      this.builder.parameter(name, type);
      this.insertedColumns.add(name);
      return this;
    }

    @Override
    public Builder defaultColumns() {
      // Default columns are added after any columns already registered, in the order
      // DefaultColumns lists them. Generated columns follow.
      for (Statement.Parameter defaultColumn : DefaultColumns.INSERT_COLUMNS) {
        column(defaultColumn.name(), defaultColumn.type());
      }
      for (String generatedColumn : DefaultColumns.INSERT_GENERATED) {
        generatedColumns(generatedColumn);
      }
      return this;
    }

    @Override
    public Builder generatedColumns(final String... columns) {
      this.builder.generatedColumns(columns);
      return this;
    }

    @Override
    public String toString() {
      return builder.build().toString();
    }

    private final Statement.Builder builder;
    private final List<String> insertedColumns = new ArrayList<String>();
    private final String table;
  }

  private final Statements statements;

  public static InsertStatements getInstance() {
    return INSTANCE;
  }

  /**
   * Built eagerly when the class loads, from the static Statements instance.
   */
  private static final InsertStatements INSTANCE = new InsertStatementsProvider(Statements.getInstance());
}
