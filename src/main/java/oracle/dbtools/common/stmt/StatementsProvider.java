/*
 * Hands out statement builders of CALL, JDBC or QUERY type, each bound to the injected Log.
 * builder(existing) delegates to the statement's own modify(). Only JDBC builders skip bind
 * scanning at build time.
 */
package oracle.dbtools.common.stmt;

import jakarta.inject.Inject;

import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class StatementsProvider implements Statements {

  @Inject
  public StatementsProvider(final Log log) {
    this.log = log;
  }

  @Override
  public Statement.Builder builder(final Statement existing) {
    return existing.modify();
  }

  @Override
  public Statement.Builder call() {
    return StatementImpl.builder(this.log, Statement.Type.CALL);
  }

  @Override
  public Statement.Builder jdbc() {
    return StatementImpl.builder(this.log, Statement.Type.JDBC);
  }

  @Override
  public Statement.Builder query() {
    return StatementImpl.builder(this.log, Statement.Type.QUERY);
  }

  private final Log log;

  public static Statements getInstance() {
    return INSTANCE;
  }

  /**
   * Built eagerly when the class loads, using the global log.
   */
  private static final Statements INSTANCE = new StatementsProvider(GlobalLog.getInstance());
}
