package cdata.jdbc.microsoftplanner;

import PriviRo.agc;
import PriviRo.rfc;

import java.sql.SQLException;
import java.sql.Statement;

public class MicrosoftPlannerStatement extends agc implements Statement {
  public MicrosoftPlannerStatement(rfc conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // The second argument is always 2 here; callers set only type, concurrency and holdability.
    super(conn, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }
}
