package cdata.jdbc.microsoftplanner;

import PriviRo.PlannerConnection;
import PriviRo.PropertyMap;
import PriviRo.fib;
import PriviRo.rfc;
import PriviRo.umb;
import PriviRo.vgb;
import PriviRo.yfc;
import PriviRo.zfc;

import java.sql.SQLException;
import java.sql.Statement;

/** Makes the statements, result sets and metadata whose constructors only this package reaches. */
public class MicrosoftPlannerConnection extends rfc {
  MicrosoftPlannerConnection(PropertyMap properties) {
    super(new PlannerConnection(properties));
  }

  @Override
  public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
    return new MicrosoftPlannerStatement(this, type, concurrency, holdability);
  }

  @Override
  protected zfc newResultSet(fib sp) throws SQLException {
    return new MicrosoftPlannerSPResultSet(sp, this);
  }

  @Override
  protected yfc newMetaData(vgb[] columns, umb queryinfo) throws SQLException {
    return new MicrosoftPlannerResultSetMetaData(this, columns, queryinfo);
  }
}
