package cdata.jdbc.microsoftplanner;

import PriviRo.fib;
import PriviRo.rfc;
import PriviRo.zfc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MicrosoftPlannerSPResultSet extends zfc implements ResultSet {
  /**
   * Package-private, so only this package can build one; everything else comes from zfc.
   */
  MicrosoftPlannerSPResultSet(fib sp,  rfc conn)
    throws SQLException {
    super(sp,conn);
  }
}
