/*
 * Supplies the driver's public JDBC Statement type; all statement behaviour is inherited from
 * BaseStatement.
 */
package cdata.jdbc.microsoftplanner;

import PriviRo.BaseConnection;
import PriviRo.BaseStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class MicrosoftPlannerStatement extends BaseStatement implements Statement {
  public MicrosoftPlannerStatement(BaseConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Passes the fixed value 2 to BaseStatement ahead of the caller's result set type, concurrency
    // and holdability, which go through unchanged.
    super(conn, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }
}
