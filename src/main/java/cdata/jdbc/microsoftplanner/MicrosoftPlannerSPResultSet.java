package cdata.jdbc.microsoftplanner;

import PriviRo.BaseConnection;
import PriviRo.BaseResultSet;
import PriviRo.ScriptRun;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MicrosoftPlannerSPResultSet extends BaseResultSet implements ResultSet {
  /**
   * Package-private, so only this package can build one; everything else comes from BaseResultSet.
   */
  MicrosoftPlannerSPResultSet(ScriptRun sp,  BaseConnection conn)
    throws SQLException {
    super(sp,conn);
  }
}
