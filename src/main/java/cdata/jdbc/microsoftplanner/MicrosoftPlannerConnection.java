/*
 * Connects the JDBC-facing classes of this package to the shared connection code. The constructor
 * wraps the properties in a PlannerConnection. The overrides are the factories through which
 * BaseConnection obtains statements, result sets and result-set metadata.
 */
package cdata.jdbc.microsoftplanner;

import PriviRo.BaseConnection;
import PriviRo.BaseMetaData;
import PriviRo.BaseResultSet;
import PriviRo.PlannerConnection;
import PriviRo.PropertyMap;
import PriviRo.QueryInfo;
import PriviRo.ResultColumn;
import PriviRo.ScriptRun;

import java.sql.SQLException;
import java.sql.Statement;

/** Makes the statements, result sets and metadata whose constructors only this package reaches. */
public class MicrosoftPlannerConnection extends BaseConnection {
  MicrosoftPlannerConnection(PropertyMap properties) {
    // This constructor is package-private, so it is reached through
    // MicrosoftPlannerDriver.newConnection.
    super(new PlannerConnection(properties));
  }

  @Override
  public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
    return new MicrosoftPlannerStatement(this, type, concurrency, holdability);
  }

  @Override
  protected BaseResultSet newResultSet(ScriptRun sp) throws SQLException {
    return new MicrosoftPlannerSPResultSet(sp, this);
  }

  @Override
  protected BaseMetaData newMetaData(ResultColumn[] columns, QueryInfo queryinfo) throws SQLException {
    return new MicrosoftPlannerResultSetMetaData(this, columns, queryinfo);
  }
}
